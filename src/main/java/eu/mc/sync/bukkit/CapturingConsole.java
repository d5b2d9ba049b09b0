package eu.mc.sync.bukkit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;

/**
 * A console sender that records what the server sends to it.
 *
 * <p>The sender is a java.lang.reflect proxy over
 * {@link ConsoleCommandSender} that passes every call on to the real
 * sender and only listens to <code>sendMessage</code>. Component replies
 * are turned into plain text by Adventure's plain serialiser, looked up by
 * name, so the class also loads on servers without Adventure.</p>
 */
final class CapturingConsole {

    /** The longest console output that is sent back, in lines. */
    private static final int MAX_LINES = 30;

    /** The longest console output that is sent back, in characters. */
    private static final int MAX_CHARS = 1500;

    /**
     * Adventure's Component type and plain-text serialiser, looked up by
     * name. Null when Adventure is missing.
     */
    private static final Class<?> COMPONENT;

    private static final Object PLAIN_SERIALIZER;

    private static final Method SERIALIZE;

    static {
        Class<?> component = null;
        Object serializer = null;
        Method serialize = null;
        try {
            // All three lookups must succeed; one missing class or method leaves every field null.
            Class<?> plain = Class.forName(
                "net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
            component = Class.forName("net.kyori.adventure.text.Component");
            // plainText() is static, so it is invoked with no receiver.
            serializer = plain.getMethod("plainText").invoke(null);
            // Looked up on the serialiser's runtime class, taking a Component parameter.
            serialize = serializer.getClass().getMethod("serialize", component);
        } catch (Exception notAvailable) {
            // Reset together, so COMPONENT, PLAIN_SERIALIZER and SERIALIZE are either all set or
            // all null.
            component = null;
            serializer = null;
            serialize = null;
        }
        COMPONENT = component;
        PLAIN_SERIALIZER = serializer;
        SERIALIZE = serialize;
    }

    private final ConsoleCommandSender real;

    private final List<String> lines = new ArrayList<String>();

    private int chars;

    CapturingConsole(ConsoleCommandSender real) {
        this.real = real;
    }

    /**
     * The sender a command is dispatched against.
     */
    ConsoleCommandSender sender() {
        try {
            return (ConsoleCommandSender) Proxy.newProxyInstance(
                ConsoleCommandSender.class.getClassLoader(),
                new Class<?>[] { ConsoleCommandSender.class },
                new Handler());
        } catch (RuntimeException showsNothing) {
            // Without a proxy the command still runs, only its output is lost.
            return real;
        }
    }

    /** What was sent to the sender, in order. */
    String output() {
        return String.join("\n", lines);
    }

    private final class Handler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Captured before forwarding, so the text is kept even when the real sender throws.
            if ("sendMessage".equals(method.getName()) && args != null) {
                for (Object argument : args) {
                    capture(argument);
                }
            }
            try {
                // Every call, sendMessage included, still reaches the real console.
                return method.invoke(real, args);
            } catch (InvocationTargetException failure) {
                // Unwrapped so the caller sees the exception exactly as the real sender threw it.
                throw failure.getCause();
            }
        }
    }

    private void capture(Object argument) {
        if (argument == null) {
            return;
        }
        // Array arguments, such as a String varargs, are walked entry by entry.
        if (argument instanceof Object[]) {
            for (Object entry : (Object[]) argument) {
                capture(entry);
            }
            return;
        }
        String line = text(argument);
        // The limits are checked before adding, so the last kept line can pass 1500 characters. At
        // 1490 characters, a 100-character line is still taken. Empty lines are skipped and do not
        // count.
        if (line == null || line.isEmpty() || lines.size() >= MAX_LINES || chars >= MAX_CHARS) {
            return;
        }
        lines.add(line);
        chars += line.length();
    }

    /**
     * The plain text of one reply, or null when there is none to take.
     */
    private static String text(Object argument) {
        if (argument instanceof String) {
            return ((String) argument).trim();
        }
        if (COMPONENT != null && COMPONENT.isInstance(argument)) {
            try {
                Object serialized = SERIALIZE.invoke(PLAIN_SERIALIZER, argument);
                return serialized == null ? null : serialized.toString().trim();
            } catch (Exception notRenderable) {
                return null;
            }
        }
        // Other argument types are ignored, such as the sender UUID of sendMessage(UUID, String).
        return null;
    }
}
