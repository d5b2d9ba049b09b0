package eu.mc.sync.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Puts work onto the server thread without naming an API that one server
 * kind lacks.
 *
 * <p>The region schedulers are looked up reflectively at load time, so the
 * same class loads on Bukkit, Paper and Folia. Regions are detected from
 * {@code RegionizedServer}.</p>
 */
final class ServerThread {

    /**
     * Field initialisers run in text order. Each lookup below needs the one before it, so their
     * order must stay.
     */
    private static final boolean REGIONISED = detectRegions();

    private static final Method GLOBAL_SCHEDULER = lookup(Server.class, "getGlobalRegionScheduler");

    /**
     * execute is looked up on the declared return type of getGlobalRegionScheduler.
     */
    private static final Method GLOBAL_EXECUTE = GLOBAL_SCHEDULER == null
        ? null
        : lookup(GLOBAL_SCHEDULER.getReturnType(), "execute", Plugin.class, Runnable.class);

    private static final Method ENTITY_SCHEDULER = lookup(Entity.class, "getScheduler");

    private static final Method ENTITY_RUN = ENTITY_SCHEDULER == null
        ? null
        : lookup(ENTITY_SCHEDULER.getReturnType(), "run", Plugin.class, Consumer.class, Runnable.class);

    private ServerThread() {
    }

    /** True when the server runs regions instead of one main thread. */
    static boolean isFolia() {
        return REGIONISED;
    }

    /**
     * Runs a task on the server thread: the global region on a regionised
     * server, otherwise the main scheduler.
     */
    static void run(Plugin plugin, Runnable task) {
        // Without a reachable global region, the task goes to the Bukkit scheduler instead.
        if (REGIONISED && runOnGlobalRegion(plugin, task)) {
            return;
        }

        // The task runs on a later tick, never inline.
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    /**
     * Runs a task next to the given entity.
     *
     * <p>On a regionised server that is the region owning the entity. Otherwise,
     * or when that region cannot be reached, the task runs right away on the
     * calling thread.</p>
     */
    static void runFor(Plugin plugin, Entity entity, Runnable task) {
        if (REGIONISED && runOnOwningRegion(plugin, entity, task)) {
            return;
        }

        // Runs inline on the calling thread, so a caller outside regions must already be on the
        // right thread.
        task.run();
    }

    static boolean runOnGlobalRegion(Plugin plugin, Runnable task) {
        if (GLOBAL_SCHEDULER == null || GLOBAL_EXECUTE == null) {
            return false;
        }

        Object scheduler = schedulerOf(GLOBAL_SCHEDULER, plugin.getServer());

        if (scheduler == null) {
            return false;
        }

        try {
            // An exception from execute itself is rethrown unwrapped by unchecked.
            GLOBAL_EXECUTE.invoke(scheduler, plugin, task);

            return true;
        } catch (InvocationTargetException failed) {
            throw unchecked(failed.getCause());
        } catch (IllegalAccessException impossible) {
            // The method is public, and the class is public. Nothing to
            // recover here.
            return false;
        }
    }

    static boolean runOnOwningRegion(Plugin plugin, Entity entity, Runnable task) {
        if (ENTITY_SCHEDULER == null || ENTITY_RUN == null) {
            return false;
        }

        Object scheduler = schedulerOf(ENTITY_SCHEDULER, entity);

        if (scheduler == null) {
            return false;
        }

        // The entity scheduler hands over a task handle, which is ignored.
        Consumer<Object> wrapped = new Consumer<Object>() {

            @Override
            public void accept(Object scheduledTask) {
                task.run();
            }
        };

        try {
            // No retired callback: the task is dropped if the entity is removed first.
            ENTITY_RUN.invoke(scheduler, plugin, wrapped, null);

            return true;
        } catch (InvocationTargetException failed) {
            throw unchecked(failed.getCause());
        } catch (IllegalAccessException impossible) {
            return false;
        }
    }

    private static Object schedulerOf(Method getter, Object owner) {
        try {
            return getter.invoke(owner);
        } catch (ReflectiveOperationException failed) {
            // Any failure of the getter gives null, and the caller falls back.
            return null;
        }
    }

    private static boolean detectRegions() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");

            return true;
        } catch (ClassNotFoundException ordinaryServer) {
            return false;
        }
    }

    private static Method lookup(Class<?> type, String name, Class<?>... parameters) {
        try {
            return type.getMethod(name, parameters);
        } catch (NoSuchMethodException absent) {
            return null;
        }
    }

    /**
     * Errors are thrown as they are, runtime exceptions returned as they are, and checked ones
     * wrapped.
     */
    private static RuntimeException unchecked(Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }

        if (cause instanceof Error) {
            throw (Error) cause;
        }

        return new IllegalStateException(cause);
    }
}
