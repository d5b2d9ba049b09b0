/* Stand-in for a Minecraft server with the Bukkit API, for running and testing MC-Sync here; not the real server. */
package eu.mc.sync.standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Keeps the plugins' event handlers and hands fired events to them, in the order they were registered.
 */
final class EventBus implements PluginManager {

    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

    EventBus(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<Method>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.isAnnotationPresent(EventHandler.class) && parameters.length == 1
                && Event.class.isAssignableFrom(parameters[0])) {
                method.setAccessible(true);
                this.handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** Calls every handler whose parameter takes the event; a failing handler is logged. */
    void callEvent(Event event) {
        for (Handler handler : this.handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                this.server.logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                    + " to " + handler.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One listener method. */
    private static final class Handler {

        final Plugin plugin;
        final Listener listener;
        final Method method;

        Handler(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
        }
    }
}
