package eu.mc.sync.logic.services.command;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test builds a CommandPolicy from the mode and allow-list strings it would read from the
 * config, then checks which command lines pass.
 */
class CommandPolicyTest {

    @Test
    void eachModeAllowsItsCommands() {
        CommandPolicy off = new CommandPolicy("off", "say");
        assertFalse(off.allows("whitelist add Zoe"));
        assertFalse(off.allows("say hi"));
        assertEquals("Commands from Discord are disabled (commands.mode: off).", off.rejectionReason("say hi"));

        // A null or unknown mode falls back to whitelist mode, and in that mode the allow list
        // ("say") is ignored.
        for (String mode : new String[] {"whitelist", null, "bogus"}) {
            CommandPolicy whitelist = new CommandPolicy(mode, "say");
            assertEquals("whitelist", whitelist.getMode());
            assertTrue(whitelist.allows("whitelist add Zoe"));
            assertFalse(whitelist.allows("say hi"));
        }
        CommandPolicy whitelist = new CommandPolicy("whitelist", "");
        // Before matching, a leading slash, surrounding spaces, a "minecraft:" prefix and letter
        // case are all dropped.
        assertTrue(whitelist.allows("/whitelist add Zoe"));
        assertTrue(whitelist.allows("  minecraft:whitelist remove Zoe"));
        assertTrue(whitelist.allows("WhiteList LIST"));
        assertFalse(whitelist.allows("op Zoe"));
        assertFalse(whitelist.allows(""));
        // A bare namespace leaves an empty command name, and an empty name is refused.
        assertFalse(whitelist.allows("minecraft:"));
        // The reason names the command after normalising, so "//Minecraft:OP" is reported as 'op'.
        assertEquals("Command 'op' is not allowed (commands.mode: whitelist).",
                whitelist.rejectionReason("//Minecraft:OP Zoe"));

        // The mode is read case-insensitively, and entries are split at commas with spaces
        // trimmed.
        CommandPolicy allow = new CommandPolicy("ALLOW", "say, kick");
        assertTrue(allow.allows("say hello world"));
        assertTrue(allow.allows("/minecraft:KICK Steve"));
        // Allow mode still admits the whitelist commands on top of its own list.
        assertTrue(allow.allows("whitelist list"));
        assertFalse(allow.allows("op Zoe"));
        // Entries match whole words, so "say" does not admit "sayx".
        assertFalse(allow.allows("sayx hi"));
        assertEquals("Command 'op' is not allowed (commands.mode: allow).", allow.rejectionReason("op Zoe"));

        CommandPolicy all = new CommandPolicy("all", "");
        assertTrue(all.allows("op Zoe"));
        assertTrue(all.couldAllow("stop"));
    }

    @Test
    void patternsMatchWordForWord() {
        // A one-word entry such as "say" admits any arguments, but a longer entry must match word
        // for word, with "*" standing for exactly one word.
        CommandPolicy allow = new CommandPolicy("allow", "gamemode creative *");
        assertTrue(allow.allows("gamemode creative Steve"));
        assertTrue(allow.allows("/GameMode Creative Steve"));
        assertFalse(allow.allows("gamemode creative"));
        assertFalse(allow.allows("gamemode creative Steve Alex"));
        assertFalse(allow.allows("gamemode survival Steve"));
        assertFalse(allow.allows("whitelist add Zoe Alex"));
        assertFalse(allow.allows("whitelist"));
    }

    @Test
    void couldAllowReadsTheLiteralStartOfAUsage() {
        CommandPolicy whitelist = new CommandPolicy("whitelist", "");
        assertTrue(whitelist.couldAllow("/whitelist add <player>"));
        assertTrue(whitelist.couldAllow("whitelist (add|list|remove)"));
        assertTrue(whitelist.couldAllow("minecraft:whitelist"));
        // Here the literal words run past every whitelist pattern ("whitelist list" has no third
        // word), so the answer is false.
        assertFalse(whitelist.couldAllow("whitelist list all"));
        assertFalse(whitelist.couldAllow("whitelist on"));
        assertFalse(whitelist.couldAllow("op <player>"));
        // A usage with no literal first word can never be allowed.
        assertFalse(whitelist.couldAllow("<command> [args]"));
        assertFalse(new CommandPolicy("off", "").couldAllow("whitelist list"));

        CommandPolicy allow = new CommandPolicy("allow", "say,gamemode creative *");
        assertTrue(allow.couldAllow("say <message>"));
        assertTrue(allow.couldAllow("say hello there"));
        assertTrue(allow.couldAllow("gamemode creative {player}"));
        // "gamemode" alone may still lead to "gamemode creative *", but "survival" rules that
        // pattern out.
        assertTrue(allow.couldAllow("gamemode [mode]"));
        assertFalse(allow.couldAllow("gamemode survival <player>"));
        assertFalse(allow.couldAllow("op <player>"));
    }
}
