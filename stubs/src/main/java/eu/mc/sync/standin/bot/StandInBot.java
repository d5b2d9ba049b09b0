/*
 * Stand-in for the MC-Sync Discord API bot, for running and testing MC-Sync here; not the real bot.
 */
package eu.mc.sync.standin.bot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * A small HTTP server on 127.0.0.1 that answers the plugin's API endpoints under {@code /v1} for one
 * token (any other token gets 401). It keeps what its console tells it to deliver and hands it out the
 * way the plugin asks: as events on an open event stream, otherwise on polls (long polls are answered as
 * soon as something is there) and through the pending-count headers. Every request is printed and kept.
 */
public final class StandInBot {

    static final int PROTOCOL = 1;
    static final int HEARTBEAT_SECONDS = 5;
    static final int POLL_AFTER_SECONDS = 2;
    static final String ISSUED_BY = "bot-console";

    private static final String USAGE = "verbs: message <text> [| <component json>], command[#<id>] <command line>,"
            + " http[#<id>] <METHOD> <url> [body], flows <file>, flowcommands <file>,"
            + " setvar <flowUuid> <name> <value>, refuse <path> <status>, accept <path>, gzip off|on,"
            + " received, stop";

    private final String token;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(daemon("bot-http"));
    private final ScheduledExecutorService heartbeat =
            Executors.newSingleThreadScheduledExecutor(daemon("bot-heartbeat"));
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final List<Request> requests = new ArrayList<>();

    // guarded by this
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> commands = new ArrayList<>();
    private final List<JsonObject> httpRequests = new ArrayList<>();
    private final Set<String> commandIds = new HashSet<>();
    private final Set<String> httpIds = new HashSet<>();
    private final Set<String> batchIds = new HashSet<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, Integer> refusals = new HashMap<>();
    private final Map<String, FlowVars> flowVars = new LinkedHashMap<>();
    private JsonArray flowCommands = new JsonArray();
    private JsonObject flowPackage;
    private int flowRevision;
    private long seq;
    private int lastId;
    private Stream stream;
    private boolean running = true;
    private volatile boolean gzip = true;

    private StandInBot(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        heartbeat.scheduleAtFixedRate(this::beat, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    /** Starts a bot on 127.0.0.1; port 0 picks a free port. */
    public static StandInBot start(int port, String token) throws IOException {
        return new StandInBot(port, token);
    }

    /** {@code bot <port> <token>}: runs a bot with its console on stdin until {@code stop}. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: bot <port> <token>");
            System.exit(2);
        }
        StandInBot bot = start(Integer.parseInt(args[0]), args[1]);
        say("listening on " + bot.baseUrl() + " (start the server with -Dmcsync.api.url=" + bot.baseUrl() + ")");
        say(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (bot.isRunning() && (line = in.readLine()) != null) {
            bot.console(line);
        }
        bot.stopped.await(); // without a console (stdin closed) the bot serves until it is killed
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** For example {@code http://127.0.0.1:8080/v1}, the value for {@code mcsync.api.url}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v1";
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** Whether the plugin has an event stream open. */
    public synchronized boolean isStreamOpen() {
        return stream != null;
    }

    /**
     * The requests answered so far, oldest first.
     *
     * @param pathPrefix a path below {@code /v1} matched by whole segments ({@code /commands} matches
     *                   {@code /commands/cmd-1}, {@code /message} does not match {@code /messages});
     *                   {@code null} or empty for all
     */
    public List<Request> received(String pathPrefix) {
        List<Request> matching = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.matches(null, pathPrefix)) {
                    matching.add(request);
                }
            }
        }
        return matching;
    }

    /**
     * Waits for an answered request that no earlier call returned.
     *
     * @param method the method, {@code null} for any
     * @param pathPrefix as for {@link #received(String)}
     * @return the oldest such request, or {@code null} when none came in time
     */
    public Request awaitRequest(String method, String pathPrefix, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (true) {
                for (Request request : requests) {
                    if (!request.awaited && request.matches(method, pathPrefix)) {
                        request.awaited = true;
                        return request;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    /** Runs one console line, the same verbs as on stdin. */
    public void console(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        int space = trimmed.indexOf(' ');
        String verb = space < 0 ? trimmed : trimmed.substring(0, space);
        String rest = space < 0 ? "" : trimmed.substring(space + 1).trim();
        String id = null;
        int hash = verb.indexOf('#');
        if (hash > 0) {
            id = verb.substring(hash + 1);
            verb = verb.substring(0, hash);
        }
        try {
            switch (verb) {
                case "message":
                    tellMessage(rest);
                    break;
                case "command":
                    tellCommand(id, rest);
                    break;
                case "http":
                    tellHttp(id, rest);
                    break;
                case "flows":
                    loadFlows(rest);
                    break;
                case "flowcommands":
                    loadFlowCommands(rest);
                    break;
                case "setvar":
                    setVar(rest);
                    break;
                case "refuse":
                case "accept":
                    refuse(verb, rest);
                    break;
                case "gzip":
                    gzip = !"off".equals(rest);
                    say(gzip ? "gzip request bodies are accepted" : "gzip request bodies are answered 415");
                    break;
                case "received":
                    printReceived();
                    break;
                case "stop":
                    stop();
                    break;
                default:
                    say(USAGE);
            }
        } catch (IOException | RuntimeException e) {
            say("error: " + e.getMessage());
        }
    }

    /** Closes the stream, answers waiting polls and stops serving. */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            closeStream();
            notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
        heartbeat.shutdownNow();
        stopped.countDown();
        say("stopped");
    }

    // ------------------------------------------------------------------ console verbs

    private void tellMessage(String rest) {
        require(!rest.isEmpty(), "message <text> [| <component json>]");
        int bar = rest.indexOf(" | ");
        JsonObject message = new JsonObject();
        message.addProperty("message", bar < 0 ? rest : rest.substring(0, bar));
        message.addProperty("created", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(
                LocalDateTime.now(ZoneOffset.UTC).withNano(0)));
        if (bar >= 0) {
            message.addProperty("component", rest.substring(bar + 3).trim());
        }
        deliver("message", message, messages);
    }

    private synchronized void tellCommand(String id, String line) {
        require(!line.isEmpty(), "command[#<id>] <command line>");
        JsonObject command = new JsonObject();
        command.addProperty("id", id != null ? id : "cmd-" + ++lastId);
        command.addProperty("command", line);
        command.addProperty("issuedBy", ISSUED_BY);
        commandIds.add(command.get("id").getAsString());
        deliver("command", command, commands);
    }

    private synchronized void tellHttp(String id, String rest) {
        String[] parts = rest.split(" ", 3);
        require(parts.length >= 2, "http[#<id>] <METHOD> <url> [body]");
        JsonObject request = new JsonObject();
        request.addProperty("id", id != null ? id : "http-" + ++lastId);
        request.addProperty("method", parts[0].toUpperCase());
        request.addProperty("url", parts[1]);
        if (parts.length > 2) {
            request.addProperty("body", parts[2]);
        }
        httpIds.add(request.get("id").getAsString());
        deliver("http", request, httpRequests);
    }

    private void loadFlows(String file) throws IOException {
        JsonObject loaded = JsonParser.parseString(read(file)).getAsJsonObject();
        JsonArray flows = loaded.getAsJsonArray("flows");
        require(flows != null, file + " has no \"flows\" array");
        Map<String, FlowVars> vars = new LinkedHashMap<>();
        for (JsonElement flow : flows) {
            if (flow.isJsonObject() && flow.getAsJsonObject().has("uuid")) {
                vars.put(flow.getAsJsonObject().get("uuid").getAsString(), new FlowVars(flow.getAsJsonObject()));
            }
        }
        synchronized (this) {
            flowPackage = loaded;
            flowVars.clear();
            flowVars.putAll(vars);
            flowRevision++;
            say("flow package loaded: " + vars.keySet() + ", ETag " + etag());
            nudge("flow_programs");
        }
    }

    private void loadFlowCommands(String file) throws IOException {
        JsonArray loaded = JsonParser.parseString(read(file)).getAsJsonArray();
        synchronized (this) {
            flowCommands = loaded;
            say("flow commands loaded: " + flowCommandNames());
            nudge("flow_commands");
        }
    }

    private synchronized void setVar(String rest) {
        String[] parts = rest.split(" ", 3);
        require(parts.length == 3, "setvar <flowUuid> <name> <value>");
        FlowVars vars = flowVars.get(parts[0]);
        require(vars != null, "unknown flow " + parts[0]);
        vars.values.put(parts[1], parts[2]);
        vars.epoch++;
        flowRevision++;
        say("flow " + parts[0] + ": " + vars.toJson() + ", ETag " + etag());
        nudge("flow_programs");
    }

    private synchronized void refuse(String verb, String rest) {
        String[] parts = rest.split(" ");
        String path = below(parts[0]);
        if ("accept".equals(verb)) {
            refusals.remove(path);
            say("answering " + path + " normally");
            return;
        }
        require(parts.length == 2 && path.startsWith("/"), "refuse <path> <status>");
        refusals.put(path, Integer.parseInt(parts[1]));
        say("answering " + path + " with HTTP " + parts[1]);
        if ("/stream".equals(path)) {
            closeStream(); // the plugin reconnects and meets the refusal
        }
    }

    private void printReceived() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        synchronized (requests) {
            for (Request request : requests) {
                String key = request.method() + " " + request.path() + " -> " + request.status();
                counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
            }
        }
        say(counts.isEmpty() ? "nothing received" : "received:");
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            say("  " + count.getValue() + " x " + count.getKey());
        }
        synchronized (this) {
            say("stream " + (stream != null ? "open" : "not open") + "; waiting for polls: " + messages.size()
                    + " messages, " + commands.size() + " commands, " + httpRequests.size() + " http requests");
        }
    }

    // ------------------------------------------------------------------ delivery

    /** Sends an item as a stream event when a stream is open, else keeps it for the polls. */
    private synchronized void deliver(String type, JsonObject item, List<JsonObject> queue) {
        if (stream != null && send(event(type, item))) {
            return;
        }
        queue.add(item);
        say("waiting for a poll: " + type + " " + item);
        notifyAll();
    }

    /** Numbers the event, keeps it for replays and writes it to the open stream. */
    private boolean send(JsonObject event) {
        event.addProperty("seq", ++seq);
        events.add(event);
        if (stream.write(event)) {
            say("-> stream: " + event);
            return true;
        }
        events.remove(event);
        closeStream();
        return false;
    }

    /** A nudge goes out on an open stream only; without one the plugin polls by itself. */
    private void nudge(String type) {
        if (stream != null) {
            JsonObject event = new JsonObject();
            event.addProperty("type", type);
            send(event);
        }
    }

    /** The stream event of a queued item: command and http fields get their event names. */
    private static JsonObject event(String type, JsonObject item) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        for (Map.Entry<String, JsonElement> field : item.entrySet()) {
            String name = field.getKey();
            if ("http".equals(type)) {
                name = "http" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            } else if ("command".equals(type) && "id".equals(name)) {
                name = "commandId";
            }
            event.add(name, field.getValue());
        }
        return event;
    }

    private synchronized void beat() {
        JsonObject event = new JsonObject();
        event.addProperty("type", "heartbeat");
        if (stream != null && !stream.write(event)) {
            closeStream();
        }
    }

    private void closeStream() {
        if (stream != null) {
            stream.close();
            stream = null;
            say("stream closed");
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) {
        try {
            Request request = read(exchange);
            Answer answer = answer(exchange, request);
            if (answer != null) {
                respond(exchange, request, answer);
            }
        } catch (Exception e) {
            if (isRunning()) { // after stop, open polls and streams end this way
                say(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " failed: " + e);
            }
            exchange.close();
        }
    }

    private Request read(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), header.getValue().isEmpty() ? "" : header.getValue().get(0));
        }
        byte[] raw = readAll(exchange.getRequestBody());
        boolean gzipped = "gzip".equalsIgnoreCase(headers.get("Content-Encoding"));
        String body = new String(raw, StandardCharsets.UTF_8);
        boolean undecodable = false;
        if (gzipped && !gzip) {
            body = "<" + raw.length + " bytes gzip, not decoded>";
        } else if (gzipped) {
            try {
                body = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(raw))), StandardCharsets.UTF_8);
            } catch (IOException e) {
                body = "<" + raw.length + " bytes, not valid gzip>";
                undecodable = true;
            }
        }
        return new Request(exchange.getRequestMethod(), below(exchange.getRequestURI().getPath()), headers, body,
                gzipped, undecodable);
    }

    /** The answer to a request, or {@code null} when an event stream took the exchange over. */
    private Answer answer(HttpExchange exchange, Request request) throws IOException, InterruptedException {
        if (!("Bearer " + token).equals(request.header("Authorization"))) {
            return error(401, "unauthorized");
        }
        Integer refused;
        synchronized (this) {
            refused = refusals.get(request.path());
        }
        if (refused != null) {
            return error(refused, "refused by the bot console");
        }
        if (request.gzipped && !gzip) {
            return error(415, "gzip request bodies are not accepted");
        }
        if (request.undecodable) {
            return error(400, "the body is not valid gzip");
        }
        String path = request.path();
        if ("GET".equals(request.method())) {
            switch (path) {
                case "/message":
                    return poll(request);
                case "/stream":
                    openStream(exchange, request);
                    return null;
                case "/commands":
                    return handOut(commands);
                case "/http":
                    return handOut(httpRequests);
                case "/flow-commands/detail":
                    return flowCommandsDetail();
                case "/flow-commands":
                    return new Answer(200, flowCommandNames().toString());
                case "/flow-programs":
                    return flowPrograms(request);
                default:
                    return error(404, "unknown endpoint");
            }
        }
        if (!"POST".equals(request.method())) {
            return error(404, "unknown endpoint");
        }
        JsonElement body;
        try {
            body = JsonParser.parseString(request.body());
        } catch (JsonParseException e) {
            return error(400, "the body is not JSON");
        }
        if (path.equals("/messages")) {
            return interactions(request);
        }
        if (path.equals("/console") || path.equals("/commands/catalogue")) {
            return new Answer(200, null);
        }
        if (path.startsWith("/commands/")) {
            return result(commandIds, path.substring("/commands/".length()));
        }
        if (path.startsWith("/http/")) {
            return result(httpIds, path.substring("/http/".length()));
        }
        if (path.startsWith("/flow-programs/") && path.endsWith("/vars")) {
            return variables(path.substring("/flow-programs/".length(), path.length() - "/vars".length()), body);
        }
        return error(404, "unknown endpoint");
    }

    /** GET /message: answers the kept messages; with X-MCSync-Wait, waits until something is there. */
    private synchronized Answer poll(Request request) throws InterruptedException {
        long waitSeconds = number(request.header("X-MCSync-Wait"), 0);
        long start = System.currentTimeMillis();
        long left = waitSeconds * 1000;
        while (running && left > 0 && messages.isEmpty() && commands.isEmpty() && httpRequests.isEmpty()) {
            wait(left);
            left = start + waitSeconds * 1000 - System.currentTimeMillis();
        }
        JsonArray answer = new JsonArray();
        for (JsonObject message : messages) {
            answer.add(message);
        }
        messages.clear();
        Answer poll = new Answer(200, answer.toString())
                .with("X-MCSync-Poll-After", POLL_AFTER_SECONDS)
                .with("X-MCSync-Pending-Commands", commands.size())
                .with("X-MCSync-Pending-Http", httpRequests.size());
        if (waitSeconds > 0) {
            poll.with("X-MCSync-Waited", (System.currentTimeMillis() - start) / 1000);
        }
        return poll;
    }

    /** GET /commands, GET /http: hands out what is pending, 404 when nothing is. */
    private synchronized Answer handOut(List<JsonObject> queue) {
        if (queue.isEmpty()) {
            return error(404, "nothing pending");
        }
        JsonArray answer = new JsonArray();
        for (JsonObject item : queue) {
            answer.add(item);
        }
        queue.clear();
        return new Answer(200, answer.toString());
    }

    private synchronized Answer result(Set<String> ids, String id) {
        return ids.contains(id) ? new Answer(200, null) : error(404, "unknown id " + id);
    }

    private synchronized Answer interactions(Request request) {
        String batchId = request.header("X-MCSync-Batch-Id");
        if (batchId != null && !batchIds.add(batchId)) {
            say("batch " + batchId + " was taken before, not kept twice");
        }
        return new Answer(200, null);
    }

    private synchronized Answer flowCommandsDetail() {
        return new Answer(200, flowCommands.toString());
    }

    private synchronized JsonArray flowCommandNames() {
        JsonArray names = new JsonArray();
        for (JsonElement command : flowCommands) {
            if (command.isJsonObject() && command.getAsJsonObject().has("name")) {
                names.add(command.getAsJsonObject().get("name"));
            }
        }
        return names;
    }

    /** GET /flow-programs: the package with the bot's variables, an ETag, 304 when it matches. */
    private synchronized Answer flowPrograms(Request request) {
        if (flowPackage == null) {
            return error(404, "no flow package loaded");
        }
        if (etag().equals(request.header("If-None-Match"))) {
            return new Answer(304, null).with("ETag", etag());
        }
        JsonObject served = flowPackage.deepCopy();
        for (JsonElement flow : served.getAsJsonArray("flows")) {
            FlowVars vars = flow.isJsonObject() && flow.getAsJsonObject().has("uuid")
                    ? flowVars.get(flow.getAsJsonObject().get("uuid").getAsString()) : null;
            if (vars != null) {
                flow.getAsJsonObject().addProperty("varEpoch", vars.epoch);
                flow.getAsJsonObject().add("vars", vars.toJson().get("vars"));
            }
        }
        return new Answer(200, served.toString()).with("ETag", etag());
    }

    /** POST /flow-programs/&lt;uuid&gt;/vars: takes the values when the epoch is the bot's, else 409. */
    private synchronized Answer variables(String uuid, JsonElement body) {
        FlowVars vars = flowVars.get(uuid);
        if (vars == null) {
            return error(404, "unknown flow " + uuid);
        }
        JsonObject posted = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        JsonElement epoch = posted.get("epoch");
        if (epoch == null || !epoch.isJsonPrimitive() || !epoch.getAsJsonPrimitive().isNumber()
                || epoch.getAsLong() != vars.epoch) {
            return new Answer(409, vars.toJson().toString());
        }
        if (posted.has("vars") && posted.get("vars").isJsonObject()) {
            for (Map.Entry<String, JsonElement> value : posted.getAsJsonObject("vars").entrySet()) {
                vars.values.put(value.getKey(), value.getValue().isJsonPrimitive()
                        ? value.getValue().getAsString() : value.getValue().toString());
            }
        }
        return new Answer(200, null);
    }

    private String etag() {
        return "\"flows-" + flowRevision + "\"";
    }

    /**
     * GET /stream: hello, the events after Last-Event-ID, then everything that waited for a poll; the
     * exchange stays open until the stream is closed.
     */
    private void openStream(HttpExchange exchange, Request request) throws IOException, InterruptedException {
        Stream opened;
        synchronized (this) {
            Headers headers = exchange.getResponseHeaders();
            headers.set("X-MCSync-Protocol", String.valueOf(PROTOCOL));
            headers.set("Content-Type", "text/event-stream");
            headers.set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            closeStream(); // a newer stream replaces an older one
            long after = number(request.header("Last-Event-ID"), -1);
            record(request, 200, after < 0 ? "(stream open)" : "(stream open, replaying after " + after + ")");
            opened = new Stream(exchange);
            stream = opened;
            JsonObject hello = new JsonObject();
            hello.addProperty("type", "hello");
            hello.addProperty("protocol", PROTOCOL);
            hello.addProperty("heartbeatSeconds", HEARTBEAT_SECONDS);
            boolean open = opened.write(hello);
            for (JsonObject event : events) {
                if (open && after >= 0 && event.get("seq").getAsLong() > after) {
                    open = opened.write(event);
                    say("-> stream (replay): " + event);
                }
            }
            if (!open) {
                closeStream();
            }
            flush("message", messages);
            flush("command", commands);
            flush("http", httpRequests);
        }
        opened.closed.await();
    }

    private void flush(String type, List<JsonObject> queue) {
        List<JsonObject> waiting = new ArrayList<>(queue);
        queue.clear();
        for (JsonObject item : waiting) {
            deliver(type, item, queue);
        }
    }

    private void respond(HttpExchange exchange, Request request, Answer answer) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("X-MCSync-Protocol", String.valueOf(PROTOCOL));
        StringBuilder shown = new StringBuilder();
        for (Map.Entry<String, String> header : answer.headers.entrySet()) {
            headers.set(header.getKey(), header.getValue());
            shown.append(header.getKey()).append(": ").append(header.getValue()).append("  ");
        }
        byte[] bytes = answer.body == null ? new byte[0] : answer.body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            headers.set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
        record(request, answer.status, shown.append(answer.body == null ? "" : answer.body).toString().trim());
    }

    /** Keeps the answered request for the tests and prints it. */
    private void record(Request request, int status, String answer) {
        request.status = status;
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }
        StringBuilder line = new StringBuilder(request.method()).append(' ').append("/v1").append(request.path())
                .append(" -> ").append(status);
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-mcsync") || name.equals("last-event-id") || name.equals("if-none-match")
                    || name.equals("content-encoding")) {
                line.append("  ").append(header.getKey()).append(": ").append(header.getValue());
            }
        }
        say(line.toString());
        if (!request.body().isEmpty()) {
            say("  body: " + request.body());
        }
        if (answer != null && !answer.isEmpty()) {
            say("  answer: " + (answer.length() > 500 ? answer.substring(0, 500) + "..." : answer));
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A path below {@code /v1}: {@code /v1/message} and {@code /message} both give {@code /message}. */
    static String below(String path) {
        return path.equals("/v1") || path.startsWith("/v1/") ? path.substring(3) : path;
    }

    private static Answer error(int status, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("error", text);
        return new Answer(status, error.toString());
    }

    private static long number(String text, long fallback) {
        try {
            return text == null ? fallback : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void require(boolean condition, String problem) {
        if (!condition) {
            throw new IllegalArgumentException(problem);
        }
    }

    private static String read(String file) throws IOException {
        require(!file.isEmpty(), "a file name is missing");
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void say(String text) {
        System.out.println("[bot] " + text);
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Status, headers and body of one answer. */
    private static final class Answer {

        private final int status;
        private final String body;
        private final Map<String, String> headers = new LinkedHashMap<>();

        private Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        private Answer with(String name, Object value) {
            headers.put(name, String.valueOf(value));
            return this;
        }
    }

    /** The open event stream of the plugin. */
    private static final class Stream {

        private final HttpExchange exchange;
        private final OutputStream out;
        private final CountDownLatch closed = new CountDownLatch(1);

        private Stream(HttpExchange exchange) {
            this.exchange = exchange;
            this.out = exchange.getResponseBody();
        }

        /** Writes one event, with an {@code id:} line when it has a sequence number; false when it failed. */
        private boolean write(JsonObject event) {
            String text = (event.has("seq") ? "id: " + event.get("seq").getAsLong() + "\n" : "")
                    + "data: " + event + "\n\n";
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        private void close() {
            exchange.close();
            closed.countDown();
        }
    }

    /** The bot's variables of one flow and their epoch. */
    private static final class FlowVars {

        private long epoch;
        private final Map<String, String> values = new LinkedHashMap<>();

        private FlowVars(JsonObject flow) {
            epoch = flow.has("varEpoch") ? flow.get("varEpoch").getAsLong() : 1;
            if (flow.has("vars") && flow.get("vars").isJsonObject()) {
                for (Map.Entry<String, JsonElement> value : flow.getAsJsonObject("vars").entrySet()) {
                    values.put(value.getKey(), value.getValue().getAsString());
                }
            }
        }

        /** {@code {"epoch": n, "vars": {...}}}, the body of a 409. */
        private JsonObject toJson() {
            JsonObject vars = new JsonObject();
            for (Map.Entry<String, String> value : values.entrySet()) {
                vars.addProperty(value.getKey(), value.getValue());
            }
            JsonObject json = new JsonObject();
            json.addProperty("epoch", epoch);
            json.add("vars", vars);
            return json;
        }
    }
}
