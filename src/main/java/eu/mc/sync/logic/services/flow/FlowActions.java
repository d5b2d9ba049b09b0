package eu.mc.sync.logic.services.flow;

import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.logic.services.http.RemoteHttpService;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The side of a run that reaches the server: the action blocks (broadcast, console command under
 * the command policy, outgoing HTTP), the server's values ({@code value.players},
 * {@code value.player}) and the {@code {key}} placeholders of texts.
 */
public class FlowActions implements FlowOperator {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}\\s]+)\\}");

    private final PlatformAdapter platform;
    private final RemoteHttpService http;
    private final CommandPolicy policy;

    public FlowActions(PlatformAdapter platform, RemoteHttpService http) {
        this.platform = platform;
        this.http = http;
        this.policy = new CommandPolicy(platform.getCommandMode(), platform.getAllowedCommands());
    }

    @Override
    public Object apply(String name, FlowArgs args) {
        if ("value.players".equals(name)) return new ArrayList<Object>(platform.onlinePlayers());
        if ("value.player".equals(name)) {
            return FlowValues.asText(playerValues(args.context()).get(args.text("key")));
        }
        return UNHANDLED;
    }

    /** Carries out one action block; an unknown type fails the run. */
    void perform(String type, Map<String, Object> args, FlowContext context) {
        if ("action.broadcast".equals(type)) {
            platform.broadcast(FlowValues.asText(args.get("text")));
        } else if ("action.command".equals(type)) {
            command(FlowValues.asText(args.get("command")), context);
        } else if ("action.http".equals(type)) {
            http(args, context);
        } else {
            throw new IllegalArgumentException("Unknown block type: " + type);
        }
    }

    /** Holds the run; an interrupt (the pool shutting down) stops it. */
    void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new FlowStopped();
        }
    }

    /** Fills {@code {key}} from the event's fields and the player context; unknown keys stay as they are. */
    String interpolate(String text, FlowContext context) {
        if (text.indexOf('{') < 0) return text;
        Map<String, String> values = new HashMap<String, String>(playerValues(context));
        for (Map.Entry<String, Object> field : context.fields().entrySet()) {
            values.put(field.getKey(), FlowValues.asText(field.getValue()));
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    private Map<String, String> playerValues(FlowContext context) {
        return platform.playerContext(FlowValues.asText(context.field("player")));
    }

    /** A console command, only as the policy allows a command from Discord; a refusal goes to the run log. */
    private void command(String command, FlowContext context) {
        if (!policy.allows(command)) {
            context.log(policy.rejectionReason(command));
            return;
        }
        platform.executeConsoleCommand(command);
    }

    /** The response body is kept in the run's local {@code name}; an error goes to the run log. */
    private void http(Map<String, Object> args, FlowContext context) {
        HttpResultTO result = http.callHere(FlowValues.asText(args.get("method")),
                FlowValues.asText(args.get("url")),
                args.containsKey("body") ? FlowValues.asText(args.get("body")) : null);
        if (result.getError() != null) context.log("HTTP: " + result.getError());
        String name = FlowValues.asText(args.get("name"));
        if (!FlowValues.blank(name)) context.setLocal(name, FlowValues.asText(result.getBody()));
    }
}
