/* Stand-in for the LuckPerms plugin, for running and testing MC-Sync here; not the real LuckPerms. */
package eu.mc.sync.standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * Registers a {@link LuckPerms} with the real API's {@link LuckPermsProvider}; setting a user's groups fires
 * {@link UserDataRecalculateEvent} to the subscribers. What it hands out are proxies that answer only
 * {@code getEventBus}, {@code subscribe(Class, Consumer)}, {@code getUser}, {@code getUsername},
 * {@code getNodes} and {@code getGroupName}.
 */
public final class StandInLuckPerms {

    private final Logger logger;
    /** The event type each subscribed consumer wants, in the order they subscribed. */
    private final List<Map.Entry<Class<?>, Consumer<Object>>> subscribers =
        new CopyOnWriteArrayList<Map.Entry<Class<?>, Consumer<Object>>>();

    private StandInLuckPerms(Logger logger) {
        this.logger = logger;
    }

    /** Makes the stand-in and registers it with {@link LuckPermsProvider}. */
    @SuppressWarnings("unchecked")
    public static StandInLuckPerms register(Logger logger) {
        StandInLuckPerms standIn = new StandInLuckPerms(logger);
        EventBus bus = proxy(EventBus.class, (self, method, args) -> {
            // Only the two-argument subscribe works here; the form that also takes a plugin
            // throws, unlike LuckPerms, which accepts it.
            if (!"subscribe".equals(method.getName()) || args.length != 2) {
                return unsupported(method);
            }
            standIn.subscribers.add(new SimpleEntry<Class<?>, Consumer<Object>>((Class<?>) args[0],
                (Consumer<Object>) args[1]));
            // Any call on this subscription throws, including close(), so a consumer is never
            // removed; in LuckPerms, close() stops it.
            return proxy(EventSubscription.class, (subscription, call, callArgs) -> unsupported(call));
        });
        LuckPerms api = proxy(LuckPerms.class, (self, method, args) ->
            "getEventBus".equals(method.getName()) ? bus : unsupported(method));
        provider("register", api);
        logger.info("[LuckPerms] Stand-in LuckPerms registered");
        return standIn;
    }

    /** Takes the stand-in away from {@link LuckPermsProvider}. */
    public void unregister() {
        provider("unregister");
    }

    /** Gives the user these groups and fires {@link UserDataRecalculateEvent} to the subscribers. */
    public void setGroups(String username, List<String> groups) {
        List<InheritanceNode> nodes = new ArrayList<InheritanceNode>();
        for (String group : groups) {
            nodes.add(proxy(InheritanceNode.class, (self, method, args) ->
                "getGroupName".equals(method.getName()) ? group : unsupported(method)));
        }
        User user = proxy(User.class, (self, method, args) -> {
            if ("getNodes".equals(method.getName()) && args.length == 1) {
                return args[0] == NodeType.INHERITANCE ? nodes : Collections.emptyList();
            }
            return "getUsername".equals(method.getName()) ? username : unsupported(method);
        });
        UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, (self, method, args) ->
            "getUser".equals(method.getName()) ? user : unsupported(method));
        for (Map.Entry<Class<?>, Consumer<Object>> subscriber : this.subscribers) {
            if (subscriber.getKey().isInstance(event)) {
                try {
                    subscriber.getValue().accept(event);
                } catch (RuntimeException e) {
                    this.logger.log(Level.WARNING, "[LuckPerms] Unable to pass event UserDataRecalculateEvent", e);
                }
            }
        }
    }

    private static void provider(String method, Object... args) {
        try {
            Method call = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(method)
                : LuckPermsProvider.class.getDeclaredMethod(method, LuckPerms.class);
            call.setAccessible(true);
            call.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not " + method + " the LuckPerms stand-in", e);
        }
    }

    /** A proxy of the interface: Object's methods work, the rest is asked of {@code answers}. */
    private static <T> T proxy(Class<T> type, InvocationHandler answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
            if (method.getDeclaringClass() != Object.class) {
                return answers.invoke(self, method, args);
            }
            if ("equals".equals(method.getName())) {
                return self == args[0];
            }
            return "hashCode".equals(method.getName()) ? System.identityHashCode(self) : "StandIn" + type.getSimpleName();
        }));
    }

    private static Object unsupported(Method method) {
        throw new UnsupportedOperationException("Not in the LuckPerms stand-in: " + method);
    }
}
