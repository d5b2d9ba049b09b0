/*
 * Stand-in programs for running and testing MC-Sync here, where neither a Minecraft server nor the
 * Discord API bot can be had. Not part of the plugin and not the real products.
 */
package eu.mc.sync.standin;

import eu.mc.sync.standin.bot.StandInBot;
import eu.mc.sync.standin.server.StandInServer;

import java.util.Arrays;

/**
 * Starts one of the stand-ins: {@code server [folder] [--luckperms]} or {@code bot <port> <token>}.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        if (args.length > 0 && "server".equals(args[0])) {
            StandInServer.main(rest);
        } else if (args.length > 0 && "bot".equals(args[0])) {
            StandInBot.main(rest);
        } else {
            System.err.println("Usage: java -jar mcsync-stubs.jar server [folder] [--luckperms]");
            System.err.println("       java -jar mcsync-stubs.jar bot <port> <token>");
            System.exit(2);
        }
    }
}
