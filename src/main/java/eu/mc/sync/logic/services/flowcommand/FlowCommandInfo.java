package eu.mc.sync.logic.services.flowcommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One flow command the bot offers on this server: its name, a help text and
 * its arguments. Two commands are equal when all of that is equal.
 */
public final class FlowCommandInfo {

    private final String name;
    private final String help;
    private final List<Arg> args;

    public FlowCommandInfo(String name, String help, List<Arg> args) {
        this.name = name;
        this.help = help == null ? "" : help;
        this.args = args == null ? Collections.<Arg>emptyList()
                : Collections.unmodifiableList(new ArrayList<Arg>(args));
    }

    /** A command known by its name only, without help text or arguments. */
    public static FlowCommandInfo plain(String name) {
        return new FlowCommandInfo(name, "", null);
    }

    public String getName() {
        return name;
    }

    public String getHelp() {
        return help;
    }

    public List<Arg> getArgs() {
        return args;
    }

    /** The usage line, e.g. {@code /name <player> [reason]}: required arguments in {@code <>}, optional ones in {@code []}. */
    public String usage() {
        StringBuilder usage = new StringBuilder("/").append(name);
        for (Arg arg : args) {
            usage.append(' ').append(arg.isRequired() ? '<' : '[').append(arg.getName())
                    .append(arg.isRequired() ? '>' : ']');
        }
        return usage.toString();
    }

    /** The number of required arguments. */
    public int requiredCount() {
        int count = 0;
        for (Arg arg : args) {
            if (arg.isRequired()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FlowCommandInfo)) {
            return false;
        }
        FlowCommandInfo that = (FlowCommandInfo) other;
        return Objects.equals(name, that.name) && help.equals(that.help) && args.equals(that.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, help, args);
    }

    /** One argument of a flow command: its name, its type (e.g. {@code player}, {@code bool}), a help text and whether it is required. */
    public static final class Arg {
        private final String name;
        private final String type;
        private final String help;
        private final boolean required;

        public Arg(String name, String type, String help, boolean required) {
            this.name = name;
            this.type = type;
            this.help = help;
            this.required = required;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isRequired() {
            return required;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Arg)) {
                return false;
            }
            Arg that = (Arg) other;
            return required == that.required && Objects.equals(name, that.name)
                    && Objects.equals(type, that.type) && Objects.equals(help, that.help);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type, help, required);
        }
    }
}
