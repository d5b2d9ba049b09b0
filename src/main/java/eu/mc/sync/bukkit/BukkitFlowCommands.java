package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Mirrors the mod's flow commands onto the Bukkit command map, registered
 * under the {@code mcsync} fallback prefix.
 *
 * <p>The wanted set is reconciled on the server thread: commands that are gone
 * or changed shape are removed, new ones are added, and online players are
 * asked to refresh their command lists where the server supports it.
 */
final class BukkitFlowCommands {
    /** The chat line a successful flow command is answered with. */
    private static final String ACCEPTED = "§9[MC-Sync] §7Command sent.";
    private final JavaPlugin plugin;
    private final McSyncCommon common;
    /**
     * registered and shapes share the same keys; add and remove keep them in step.
     */
    private final Map<String, Command> registered = new LinkedHashMap<String, Command>();
    private final Map<String, FlowCommandInfo> shapes = new LinkedHashMap<String, FlowCommandInfo>();

    BukkitFlowCommands(JavaPlugin plugin, McSyncCommon common) {
        this.plugin = plugin;
        this.common = common;
    }

    /** Registers {@code wanted} on the server thread, reconciling the live map. */
    boolean apply(final List<FlowCommandInfo> wanted) {
        try {
            ServerThread.run(this.plugin, new Runnable() {
                @Override
                public void run() {
                    applyOnMainThread(wanted);
                }
            });
            return true;
        } catch (RuntimeException e) {
            // Scheduling failed; report it to the caller.
            return false;
        }
    }

    private void applyOnMainThread(List<FlowCommandInfo> wanted) {
        CommandMap map = commandMap();
        if (map == null) {
            this.plugin.getLogger().warning("MC-Sync: Could not access the server command map. Flow commands are disabled.");
            return;
        }
        Map<String, FlowCommandInfo> byName = new LinkedHashMap<String, FlowCommandInfo>();
        for (FlowCommandInfo command : wanted) {
            // When names repeat, the last entry wins.
            byName.put(command.getName(), command);
        }
        // Iterates over a copy because remove mutates registered.
        for (String name : new ArrayList<String>(this.registered.keySet())) {
            boolean gone = !byName.containsKey(name);
            // A command whose shape changed is removed without being retired. Because its name has
            // left registered, the loop below adds it again with the new info.
            if (gone || !byName.get(name).equals(this.shapes.get(name))) {
                remove(map, name, gone);
            }
        }
        for (FlowCommandInfo command : byName.values()) {
            if (!this.registered.containsKey(command.getName())) {
                add(map, command);
            }
        }
        refreshClients();
    }

    private void add(CommandMap map, FlowCommandInfo info) {
        Command command = new FlowCommand(info);
        // The "mcsync" fallback prefix gives the command an "mcsync:" label as well, which forget
        // also clears.
        map.register("mcsync", command);
        this.registered.put(info.getName(), command);
        this.shapes.put(info.getName(), info);
    }

    private void remove(CommandMap map, String name, boolean forGood) {
        Command command = this.registered.remove(name);
        this.shapes.remove(name);
        if (command == null) {
            return;
        }
        // Only commands that are gone are retired; a replaced one is not.
        if (forGood) {
            // Silence the instance for good, in case it stays reachable in the map.
            ((FlowCommand) command).retire();
        }
        // Failures here are ignored so forget still runs and the local tables stay cleared.
        try {
            command.unregister(map);
        } catch (RuntimeException e) {
            // swallow
        }
        forget(map, name, command);
    }

    /**
     * Drops {@code name} from the command map's known-command table - removing only
     * an entry that is still ours, so another plugin's command of the same name is
     * never touched.
     */
    private void forget(CommandMap map, String name, Command ours) {
        try {
            Field field = knownCommandsField(map.getClass());
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            Map<String, Command> known = (Map<String, Command>) field.get(map);
            // The identity comparison leaves alone an entry that now belongs to another plugin.
            if (known.get(name) == ours) {
                known.remove(name);
            }
            if (known.get("mcsync:" + name) == ours) {
                known.remove("mcsync:" + name);
            }
        } catch (Exception e) {
            // best-effort
        }
    }

    private static Field knownCommandsField(Class<?> type) {
        Class<?> current = type;
        while (current != null) {
            try {
                // The field may be declared on a superclass of the runtime map class, so the
                // lookup walks upward.
                return current.getDeclaredField("knownCommands");
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private CommandMap commandMap() {
        try {
            // Reflection keeps this working when the Server type does not declare getCommandMap.
            Method method = Bukkit.getServer().getClass().getMethod("getCommandMap");
            Object map = method.invoke(Bukkit.getServer());
            if (map instanceof CommandMap) {
                return (CommandMap) map;
            }
        } catch (Exception e) {
            // fall through to the plugin-manager field
        }
        try {
            Object manager = Bukkit.getServer().getPluginManager();
            Field field = manager.getClass().getDeclaredField("commandMap");
            field.setAccessible(true);
            Object map = field.get(manager);
            return map instanceof CommandMap ? (CommandMap) map : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void refreshClients() {
        final Method update;
        try {
            // Looked up on every reconcile. Where the method is absent, clients are not told to
            // refresh.
            update = Player.class.getMethod("updateCommands");
        } catch (NoSuchMethodException e) {
            return; // Servers without Player#updateCommands cannot push a refresh.
        }
        for (final Player player : Bukkit.getOnlinePlayers()) {
            // Each refresh is scheduled separately for its own player.
            ServerThread.runFor(this.plugin, player, new Runnable() {
                @Override
                public void run() {
                    try {
                        update.invoke(player);
                    } catch (Exception e) {
                        // best-effort
                    }
                }
            });
        }
    }

    /**
     * One registered flow command. It forwards the invocation to the common and
     * answers in chat, and tab-completes {@code player} and {@code bool}
     * arguments.
     */
    private final class FlowCommand extends Command {
        private final FlowCommandInfo info;
        /** Cleared when the command is removed, so a dead handler never forwards. */
        private volatile boolean active = true;

        private FlowCommand(FlowCommandInfo info) {
            super(info.getName());
            this.info = info;
            setDescription(info.getHelp());
            setUsage(info.usage());
        }

        /** Permanently silences this instance (its command was removed). */
        void retire() {
            this.active = false;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (!this.active) {
                sender.sendMessage("§9[MC-Sync] §7This command no longer exists.");
                return true;
            }
            if (args.length < this.info.requiredCount()) {
                sender.sendMessage("§9[MC-Sync] §7Usage: §f" + this.info.usage());
                return true;
            }
            // Arguments are joined with single spaces; no arguments give an empty string.
            String arguments = args.length == 0 ? "" : String.join(" ", args);
            // The command name is always sent lower-cased.
            BukkitFlowCommands.this.common.onFlowCommand(sender.getName(), getName().toLowerCase(Locale.ROOT), arguments);
            sender.sendMessage(ACCEPTED);
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            List<String> suggestions = new ArrayList<String>();
            // The last argument is the one being typed. An empty args array gives -1, and
            // positions beyond the declared arguments give nothing.
            int position = args.length - 1;
            if (!this.active || position < 0 || position >= this.info.getArgs().size()) {
                return suggestions;
            }
            // Matching ignores case, but player suggestions keep their real spelling.
            String typed = args[position].toLowerCase(Locale.ROOT);
            String type = this.info.getArgs().get(position).getType();
            if ("player".equals(type)) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                        suggestions.add(player.getName());
                    }
                }
            } else if ("bool".equals(type)) {
                for (String value : new String[]{"true", "false"}) {
                    if (value.startsWith(typed)) {
                        suggestions.add(value);
                    }
                }
            }
            return suggestions;
        }
    }

}
