package eu.mc.sync.logic.services.flow;

import eu.mc.sync.logic.services.http.RemoteHttpService;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the flows on this server with {@code flows.mode: on}: keeps the programs fetched, hands
 * each event to the flows listening for it, runs the timed flows on the pool's tick, and mirrors
 * the flow variables to the API.
 *
 * <p>A flow runs only while the lease is held, its trigger filter fits, it is not disabled by
 * its failures, and its run window allows another run.
 */
public final class FlowFeature {

    /** How long shutdown lets running flows end. */
    static final int SHUTDOWN_GRACE_SECONDS = 5;

    private static final String SERVER_START = "server_start";

    private final PlatformAdapter platform;
    private final FlowPrograms programs = new FlowPrograms();
    private final FlowVariables variables = new FlowVariables();
    private final FlowLease lease = new FlowLease();
    private final FlowFailures failures = new FlowFailures();
    private final FlowSchedule schedule = new FlowSchedule();
    private final FlowPool pool = new FlowPool();
    private final Map<String, FlowRunWindow> windows = new ConcurrentHashMap<String, FlowRunWindow>();
    private final FlowRunner runner;
    private final FlowProgramService service;
    private final FlowVariableReporter reporter;
    private volatile boolean running;
    private boolean known;
    private boolean startHeld;

    public FlowFeature(PlatformAdapter platform, FlowProgramTransport programTransport, RemoteHttpService http,
            FlowVariableTransport variableTransport, FlowRunSink sink) {
        this.platform = platform;
        this.runner = new FlowRunner(platform, new FlowActions(platform, http), variables, failures, sink);
        this.service = new FlowProgramService(platform, programTransport, programs, variables, lease, failures,
                this::firstPackage);
        this.reporter = new FlowVariableReporter(platform, variables, variableTransport);
    }

    /** Starts the pool, the program fetches and the variable mirror; does nothing unless flows are on. */
    public void start() {
        if (!new FlowMode(platform.getFlowMode()).isOn()) return;
        running = true;
        pool.start(this::tick);
        service.start();
        reporter.start();
    }

    /** One event of the server; {@code text} is the event's message. */
    public void onEvent(String key, String player, String text) {
        if (!running || holdStart(key)) return;
        dispatch(programs.listeningFor(key), fields(player, text, null, null));
    }

    /** A flow command typed by a player. */
    public void onCommand(String player, String command, String args) {
        if (!running) return;
        dispatch(programs.listeningFor("command"), fields(player, null, command, args));
    }

    public void refreshSoon() {
        service.refreshSoon();
    }

    /** Stops fetching, lets running flows end within the grace, then sends the variables once more. */
    public void shutdown() {
        if (!running) return;
        running = false;
        service.shutdown();
        pool.shutdown(SHUTDOWN_GRACE_SECONDS);
        reporter.shutdown();
        reporter.flush();
    }

    /** Keeps a server start back while no package has come yet. */
    private synchronized boolean holdStart(String key) {
        if (!SERVER_START.equals(key) || known) return false;
        startHeld = true;
        return true;
    }

    /** The first package replays a server start that came before it. */
    private void firstPackage() {
        boolean replay;
        synchronized (this) {
            known = true;
            replay = startHeld;
            startHeld = false;
        }
        if (replay) onEvent(SERVER_START, null, null);
    }

    /** The pool's tick: runs the timed flows that are due. */
    private void tick() {
        long now = System.currentTimeMillis();
        if (!lease.isHeld(now)) return;
        Map<String, Object> none = fields(null, null, null, null);
        for (FlowProgram program : schedule.due(programs.timed(), now)) {
            if (!failures.isDisabled(program.uuid())) launch(program, none, now);
        }
    }

    private void dispatch(List<FlowProgram> listening, Map<String, Object> fields) {
        long now = System.currentTimeMillis();
        if (listening.isEmpty() || !lease.isHeld(now)) return;
        for (FlowProgram program : listening) {
            if (FlowTriggers.matches(program, fields) && !failures.isDisabled(program.uuid())) {
                launch(program, fields, now);
            }
        }
    }

    private void launch(FlowProgram program, Map<String, Object> fields, long now) {
        FlowRunWindow window = windows.computeIfAbsent(program.uuid(),
                uuid -> new FlowRunWindow(FlowLimits.MAX_RUNS_PER_MINUTE));
        if (!window.allow(now)) {
            runner.refused(program, FlowRefusal.RATE_LIMIT);
            return;
        }
        if (!pool.submit(() -> runner.run(program, fields))) {
            platform.logDebug("Flow '" + program.name() + "' not run: too many flows waiting.");
        }
    }

    private static Map<String, Object> fields(String player, String message, String command, String args) {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("player", FlowValues.asText(player));
        fields.put("message", FlowValues.asText(message));
        fields.put("command", FlowValues.asText(command));
        fields.put("args", FlowValues.asText(args));
        return Collections.unmodifiableMap(fields);
    }
}
