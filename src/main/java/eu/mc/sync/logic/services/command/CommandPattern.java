package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One allowed command, e.g. {@code whitelist add *}, where {@code *} stands for
 * exactly one word.
 *
 * <p>A pattern that is a single command name ({@code say}) allows that command
 * with any arguments; a longer pattern needs exactly its words. Words compare
 * like {@link CommandPolicy#baseCommand(String)}: leading slashes and the
 * namespace of the first word are ignored, and so is case.
 */
public final class CommandPattern {

    private static final String ANY = "*";

    private final String text;
    private final List<String> words;

    private CommandPattern(String text, List<String> words) {
        this.text = text;
        this.words = words;
    }

    /** @return the pattern, or {@code null} for a blank value */
    public static CommandPattern parse(String value) {
        List<String> words = words(value);
        if (words.isEmpty()) {
            return null;
        }
        return new CommandPattern(value.trim(), Collections.unmodifiableList(words));
    }

    /** Returns true when the command (from the bot) is one this pattern allows. */
    public boolean matches(String command) {
        List<String> given = words(command);
        if (given.isEmpty()) {
            return false;
        }
        if (isCommandName()) {
            return fits(words.get(0), given.get(0));
        }
        return given.size() == words.size() && couldPrecede(given);
    }

    /**
     * Returns true when the words could be the start of a command this pattern
     * matches.
     */
    public boolean couldPrecede(List<String> start) {
        if (start.isEmpty()) {
            return false;
        }
        if (isCommandName()) {
            return fits(words.get(0), start.get(0));
        }
        if (start.size() > words.size()) {
            return false;
        }
        for (int i = 0; i < start.size(); i++) {
            if (!fits(words.get(i), start.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The literal leading words of a usage string, e.g. {@code whitelist, add}
     * for {@code /whitelist add <player>}: up to the first placeholder such as
     * {@code <x>}, {@code [x]}, {@code (x)}, {@code {x}} or {@code a|b}.
     */
    public static List<String> usageWords(String usage) {
        List<String> literal = new ArrayList<String>();
        for (String word : words(usage)) {
            if ("<[({".indexOf(word.charAt(0)) >= 0 || word.indexOf('|') >= 0) {
                break;
            }
            literal.add(word);
        }
        return literal;
    }

    private boolean isCommandName() {
        return words.size() == 1 && !ANY.equals(words.get(0));
    }

    private static boolean fits(String patternWord, String word) {
        return ANY.equals(patternWord) || patternWord.equals(word);
    }

    /** The lower-case words, without leading slashes and without the namespace of the first word. */
    private static List<String> words(String value) {
        List<String> words = new ArrayList<String>();
        if (value == null) {
            return words;
        }
        String trimmed = value.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }
        if (trimmed.isEmpty()) {
            return words;
        }
        for (String word : trimmed.split("\\s+")) {
            words.add(word.toLowerCase(Locale.ROOT));
        }
        String first = words.get(0);
        words.set(0, first.substring(first.lastIndexOf(':') + 1));
        // A bare namespace names no command, as in CommandPolicy#baseCommand.
        return words.get(0).isEmpty() ? new ArrayList<String>() : words;
    }

    @Override
    public String toString() {
        return text;
    }
}
