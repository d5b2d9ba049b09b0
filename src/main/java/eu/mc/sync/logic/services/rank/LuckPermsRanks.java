package eu.mc.sync.logic.services.rank;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;

/**
 * Reports player rank changes when LuckPerms is installed.
 *
 * Reacts on recalculation of a player's permission data. Only the player name and the inherited
 * group names are reported.
 *
 * LuckPerms is referenced through its api only, and nothing api-specific is touched until it is
 * known the api is present.
 */
public final class LuckPermsRanks {

    private static final String MARKER = "net.luckperms.api.LuckPerms";
    /**
     * Last reported groups per player, keyed by the lowercased name. It is static, so it is shared
     * by every attach.
     */
    private static final Map<String, List<String>> LAST = new ConcurrentHashMap<>();

    // The LuckPerms api may not be ready on the first try, so attaching is repeated a few times.
    private static final int ATTACH_ATTEMPTS = 6;
    /**
     * The first retry comes 10 seconds after the failed first try. With 6 retries every 10
     * seconds, the last try is about a minute in, for 7 tries in all.
     */
    private static final int ATTACH_RETRY_SECONDS = 10;

    private LuckPermsRanks() {}

    /**
     * Starts reporting rank changes, gives up silently when LuckPerms is not installed.
     * The callback receives the player's name and the group names.
     */
    public static void attach(PlatformAdapter platform, BiConsumer<String, List<String>> onChange) {
        // Checked first, so the LuckPerms classes used by tryAttach are only touched once the api
        // is known to be on the classpath.
        if (!isPresent()) {
            return;
        }
        if (tryAttach(platform, onChange)) {
            return;
        }
        retryLater(platform, onChange);
    }

    private static boolean tryAttach(PlatformAdapter platform, BiConsumer<String, List<String>> onChange) {
        try {
            EventBus events = LuckPermsProvider.get().getEventBus();
            events.subscribe(UserDataRecalculateEvent.class, event -> report(event.getUser(), onChange));
            if (platform.getDevMode()) {
                platform.logInfo("LuckPerms found, syncing ranks to Discord.");
            }
            // True means "stop trying", not only success. The severe-failure branch returns true
            // as well.
            return true;
        } catch (IllegalStateException notReadyYet) {
            // The api is there but not loaded yet. A retry can still succeed.
            return false;
        } catch (RuntimeException | LinkageError e) {
            // Any other failure ends the attempts.
            platform.logSevere("Could not hook into LuckPerms, rank sync disabled: " + e);
            // Returning true stops the retries, because another try would fail the same way.
            return true;
        }
    }

    private static void retryLater(PlatformAdapter platform, BiConsumer<String, List<String>> onChange) {
        // A separate daemon thread, so waiting does not block anything else.
        ScheduledExecutorService retries = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mcsync-luckperms-attach");
                thread.setDaemon(true);
                return thread;
            }
        });
        AtomicInteger left = new AtomicInteger(ATTACH_ATTEMPTS);
        retries.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The counter only goes down after a failed try. Shutting down from inside the
                // task cancels all later runs.
                if (tryAttach(platform, onChange) || left.decrementAndGet() <= 0) {
                    retries.shutdown();
                }
            }
        }, ATTACH_RETRY_SECONDS, ATTACH_RETRY_SECONDS, TimeUnit.SECONDS);
    }

    /** True when the LuckPerms api is on the classpath. */
    public static boolean isPresent() {
        try {
            Class.forName(MARKER);
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    /** Drops the remembered groups for a player, so their next change is reported fresh. */
    public static void forget(String playerName) {
        if (playerName != null) {
            // Lowercased with Locale.ROOT to match the key form used in report().
            LAST.remove(playerName.toLowerCase(Locale.ROOT));
        }
    }

    /** Only acts when the group list changed; sending identical ones again would be noise. */
    static void report(User user, BiConsumer<String, List<String>> onChange) {
        String name = user.getUsername();
        if (name == null || name.isEmpty()) {
            return;
        }
        List<String> groups = groupsOf(user);
        // The new groups are stored before comparing, so the map always holds the latest. A
        // player's first event has no previous value and is always reported, even with no groups.
        List<String> previous = LAST.put(name.toLowerCase(Locale.ROOT), groups);
        if (groups.equals(previous)) {
            return;
        }
        onChange.accept(name, groups);
    }

    /** The inherited group names, lowercase and sorted so equal sets compare equal. */
    static List<String> groupsOf(User user) {
        List<String> groups = new ArrayList<>();
        // Group names are lowercased so a change in case alone is not reported as a rank change.
        user.getNodes(NodeType.INHERITANCE).forEach(node -> {
            String group = node.getGroupName();
            if (group != null && !group.isEmpty()) {
                groups.add(group.toLowerCase(Locale.ROOT));
            }
        });
        Collections.sort(groups);
        return groups;
    }
}
