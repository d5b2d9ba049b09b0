package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.status.PerformanceSample;

import java.lang.reflect.Method;

import org.bukkit.Server;
import org.bukkit.World;

/**
 * Reads the Bukkit server's performance figures and the loaded world counts
 * into {@link PerformanceSample}, keeping the reflection and the
 * Folia-sensitive reads out of the platform adapter.
 *
 * <p>Folia regions run independently, so neither a global TPS nor a world-wide
 * count is meaningful there: TPS and mspt are not read and
 * {@link #countsWorlds()} is false. The JVM figures are always recorded.
 */
final class BukkitPerformance {
    /**
     * Resolved once at class load. They are null when Server does not declare them, and invoke
     * then reports nothing.
     */
    private static final Method GET_TPS = lookup("getTPS");
    private static final Method GET_AVERAGE_TICK_TIME = lookup("getAverageTickTime");

    private BukkitPerformance() {}

    /** A fresh sample: JVM always, TPS/mspt where available and not on Folia. */
    static PerformanceSample of(Server server) {
        PerformanceSample sample = PerformanceSample.ofJvm();
        // On Folia, or without a server, only the JVM figures are filled in.
        if (server == null || ServerThread.isFolia()) {
            return sample;
        }
        Double tps = firstTps(server);
        if (tps != null) {
            sample.tps(tps);
        }
        Double mspt = averageTickTime(server);
        if (mspt != null) {
            sample.mspt(mspt);
        }
        return sample;
    }

    /** Whether the loaded chunk and entity counts are meaningful here. */
    static boolean countsWorlds() {
        return !ServerThread.isFolia();
    }

    /** The loaded chunk and entity totals across every world. */
    static int[] worlds(Server server) {
        int chunks = 0;
        int entities = 0;
        if (server != null) {
            for (World world : server.getWorlds()) {
                // Null worlds are skipped rather than failing the whole count.
                if (world == null) {
                    continue;
                }
                chunks += world.getLoadedChunks().length;
                entities += world.getEntities().size();
            }
        }
        // Index 0 holds chunks and index 1 holds entities; with no server both are 0.
        return new int[]{chunks, entities};
    }

    /** The first reported TPS average, or null when the server does not report it. */
    private static Double firstTps(Server server) {
        Object result = invoke(GET_TPS, server);
        if (!(result instanceof double[])) {
            return null;
        }
        double[] averages = (double[]) result;
        // Only the first average is used; an empty array counts as not reported.
        return averages.length == 0 ? null : averages[0];
    }

    /** The average tick time in milliseconds, or null when not reported. */
    private static Double averageTickTime(Server server) {
        Object result = invoke(GET_AVERAGE_TICK_TIME, server);
        return result instanceof Number ? ((Number) result).doubleValue() : null;
    }

    private static Object invoke(Method method, Server server) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(server);
        } catch (Exception e) {
            // A failing call is treated the same as a missing figure.
            return null;
        }
    }

    /** The given no-arg {@code Server} member, or null when it is absent. */
    private static Method lookup(String name) {
        try {
            return Server.class.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
