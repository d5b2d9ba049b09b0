package eu.mc.sync.logic.services.console;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Copies the server's console lines into a {@link ConsoleBuffer} by hooking an
 * appender into the Log4j2 root logger.
 *
 * <p>Log4j2 is reached <em>reflectively</em> and the appender is a
 * {@link Proxy}, so no Log4j2 class is linked here; without Log4j2 core,
 * {@link #attach()} simply fails.
 */
final class ConsoleTap {

    static final String APPENDER_NAME = "MC-Sync-LiveConsole";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final ConsoleBuffer buffer;
    private Object rootLogger;
    private Object appender;
    private Class<?> appenderType;
    private volatile boolean attached;

    ConsoleTap(ConsoleBuffer buffer) {
        this.buffer = buffer;
    }

    /** @return whether the appender is in place (also when it already was) */
    synchronized boolean attach() {
        if (attached) {
            return true;
        }
        try {
            Class<?> logManager = load("org.apache.logging.log4j.LogManager");
            Object root = logManager.getMethod("getRootLogger").invoke(null);
            Class<?> type = Class.forName("org.apache.logging.log4j.core.Appender", true,
                    root.getClass().getClassLoader());
            Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Handler());
            root.getClass().getMethod("addAppender", type).invoke(root, proxy);
            rootLogger = root;
            appender = proxy;
            appenderType = type;
            attached = true;
            return true;
        } catch (Throwable ignored) {
            // No Log4j2 core behind the server's logging.
            return false;
        }
    }

    synchronized void detach() {
        if (!attached) {
            return;
        }
        attached = false;
        try {
            rootLogger.getClass().getMethod("removeAppender", appenderType).invoke(rootLogger, appender);
        } catch (Throwable ignored) {
            // The logger is going away with the server anyway.
        }
    }

    boolean isAttached() {
        return attached;
    }

    /** Loads a class through the plugin's class loader, else through the thread's context class loader. */
    private static Class<?> load(String name) throws ClassNotFoundException {
        try {
            return Class.forName(name, true, ConsoleTap.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if (context == null) {
                throw e;
            }
            return Class.forName(name, true, context);
        }
    }

    /** Turns one log event into a buffered line like {@code [12:34:56 INFO] text}. */
    void append(Object event) {
        if (!attached || !ConsoleEvent.belongsOnTheConsole(ConsoleEvent.intLevel(event))) {
            return;
        }
        String text;
        try {
            text = ConsoleEvent.text(event);
        } catch (Exception ignored) {
            return;
        }
        String time = TIME.format(Instant.ofEpochMilli(ConsoleEvent.timeMillis(event)).atZone(ZoneId.systemDefault()));
        buffer.add("[" + time + " " + ConsoleEvent.levelName(event) + "] " + text);
    }

    /** Answers the appender's methods: a started appender that ignores its exceptions. */
    private final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("append".equals(name) && args != null && args.length == 1) {
                append(args[0]);
                return null;
            }
            if ("getName".equals(name) || "toString".equals(name)) {
                return APPENDER_NAME;
            }
            if ("equals".equals(name) && args != null && args.length == 1) {
                return proxy == args[0];
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("isStarted".equals(name) || "ignoreExceptions".equals(name)) {
                return Boolean.TRUE;
            }
            if ("getState".equals(name) && method.getReturnType().isEnum()) {
                for (Object state : method.getReturnType().getEnumConstants()) {
                    if ("STARTED".equals(((Enum<?>) state).name())) {
                        return state;
                    }
                }
            }
            // Everything else, isStopped included, answers a harmless default.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }
    }
}
