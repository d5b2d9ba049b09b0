package eu.mc.sync.logic.services.flow;

import eu.mc.sync.StandIns;
import eu.mc.sync.TestPlatform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static eu.mc.sync.logic.services.flow.FlowBlocksTest.b;
import static eu.mc.sync.logic.services.flow.FlowBlocksTest.c;
import static eu.mc.sync.logic.services.flow.FlowBlocksTest.cmp;
import static eu.mc.sync.logic.services.flow.FlowBlocksTest.field;
import static eu.mc.sync.logic.services.flow.FlowBlocksTest.flow;
import static eu.mc.sync.logic.services.flow.FlowBlocksTest.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowFeatureTest {

    private final TestPlatform platform = new TestPlatform();
    private final List<FlowRunReport> reports = new CopyOnWriteArrayList<FlowRunReport>();
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * The program fetch blocks on this latch, so a test can fire events before the first package
     * arrives.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private FlowFeature feature;

    @AfterEach
    void shutdown() {
        if (feature != null) feature.shutdown();
    }

    @Test
    void aServerStartBeforeTheFirstPackageRunsWhenItArrives() {
        start(flow("j", b("trigger.join")));
        assertTrue(reports.isEmpty());
        gate.countDown();
        StandIns.await("the replayed server_start", () -> reports.size() == 1);
        assertEquals("start", reports.get(0).flowUuid());
    }

    @Test
    void fiveFailuresInARowDisableTheFlowUntilTheNextPackage() throws Exception {
        ready(flow("f", b("trigger.message"), b("control.ifElse", "cond", cmp("=", field("message"), c("ok")),
                "@else", b("action.fly"))));
        // Four failures, then "ok" resets the count. The five failures that follow disable the
        // flow, for ten runs in all.
        for (String text : "x x x x ok x x x x x".split(" ")) fire(text);
        assertEquals("ok", reports.get(4).meta().get("state"));
        assertTrue(platform.logs.contains("Flow 'f' disabled after 5 consecutive failures: flow_failed."
                + " Save it in the dashboard to enable it again."), platform.logs.toString());
        // The disabled flow produces no report for this event.
        feature.onEvent("message", "Steve", "ok");
        Thread.sleep(300);
        assertEquals(10, reports.size());
        // Only a fresh package brings the flow back.
        feature.refreshSoon();
        StandIns.await("a run after the next package", () -> {
            feature.onEvent("message", "Steve", "ok");
            return reports.size() > 10;
        });
    }

    @Test
    void earlyFetchesJoinTheOneFetchThatWaits() throws Exception {
        ready(flow("j", b("trigger.join")));
        // Three early requests join the one fetch already waiting, for two fetches in all, and the
        // 1.5 s pause checks that no third fetch follows.
        for (int i = 0; i < 3; i++) feature.refreshSoon();
        StandIns.await("the early fetch", () -> fetches.get() >= 2);
        Thread.sleep(1500L);
        assertEquals(2, fetches.get());
    }

    @Test
    void theSixHundredFirstRunOfAMinuteIsRefused() throws Exception {
        ready(flow("j", b("trigger.join")));
        // Near the end of a wall-clock minute, the test waits past it so that every run falls
        // inside one minute.
        if (System.currentTimeMillis() % 60000L > 58000L) Thread.sleep(2500L);
        for (int i = 0; i < FlowLimits.MAX_RUNS_PER_MINUTE; i++) feature.onEvent("join", "Steve", null);
        assertEquals(0, rateLimited());
        feature.onEvent("join", "Steve", null);
        assertEquals(1, rateLimited());
    }

    @Test
    void flowModeOffRunsNothing() throws Exception {
        // With flow mode off, nothing is fetched and nothing runs, not even server_start.
        platform.flowMode = "off";
        gate.countDown();
        start(flow("j", b("trigger.join")));
        feature.onEvent("join", "Steve", null);
        Thread.sleep(300);
        assertEquals(0, fetches.get());
        assertTrue(reports.isEmpty());
        // Only a trimmed, case-insensitive "on" enables flows, and "true" does not.
        assertFalse(new FlowMode("true").isOn());
        assertTrue(new FlowMode(" ON ").isOn());
    }

    @Test
    void filtersLeaseAndSchedule() {
        List<FlowProgram> programs = parse(flow("c", b("trigger.message", "contains", c("Hello"))),
                flow("g", b("trigger.command", "command", c("greet"))),
                flow("i", b("trigger.interval", "minutes", c(1))), flow("t", b("trigger.interval", "minutes", c(10))));
        // A message filter matches a substring regardless of case, while a command filter must
        // match the whole name regardless of case.
        assertTrue(FlowTriggers.matches(programs.get(0), Collections.<String, Object>singletonMap("message", "say hello!")));
        assertFalse(FlowTriggers.matches(programs.get(0), Collections.<String, Object>singletonMap("message", "bye")));
        assertTrue(FlowTriggers.matches(programs.get(1), Collections.<String, Object>singletonMap("command", "GREET")));
        assertFalse(FlowTriggers.matches(programs.get(1), Collections.<String, Object>singletonMap("command", "greets")));

        FlowLease lease = new FlowLease();
        assertFalse(lease.isHeld(0));
        lease.renewed(1000);
        // The lease holds up to and including HELD_FOR_MS after renewal, and not one millisecond
        // later.
        assertTrue(lease.isHeld(1000 + FlowLease.HELD_FOR_MS));
        assertFalse(lease.isHeld(1001 + FlowLease.HELD_FOR_MS));

        List<FlowProgram> timed = programs.subList(2, 4);
        FlowSchedule schedule = new FlowSchedule();
        long minute = 60000L;
        long now = 1000000L * minute;
        // On the first call every interval flow is due. The one-minute flow is not due again after
        // four minutes but is after five, and at ten both are due.
        assertEquals(timed, schedule.due(timed, now));
        assertTrue(schedule.due(timed, now + 4 * minute).isEmpty());
        assertEquals(timed.subList(0, 1), schedule.due(timed, now + 5 * minute));
        assertEquals(timed, schedule.due(timed, now + 10 * minute));
    }

    @Test
    void changedVariablesAreRetriedAndTheBotsNewerValuesAdopted() {
        FlowVariables variables = new FlowVariables();
        // The bot's epoch-1 value is adopted, and the local write of 2 then marks n as pending.
        variables.adopt("f", new FlowVariableSnapshot(1, Collections.singletonMap("n", "1")));
        variables.write("f", "flow", "n", "2");
        final List<String> sent = new ArrayList<String>();
        final Queue<FlowVariableAnswer> answers = new ArrayDeque<FlowVariableAnswer>(Arrays.asList(
                FlowVariableAnswer.failed(),
                FlowVariableAnswer.stale(new FlowVariableSnapshot(7, Collections.singletonMap("n", "10")))));
        FlowVariableReporter reporter = new FlowVariableReporter(platform, variables, (uuid, snapshot) -> {
            sent.add(uuid + snapshot.epoch() + snapshot.values());
            return answers.poll();
        });
        // The first send fails and is retried. The second is answered as stale with epoch 7, whose
        // value 10 replaces the local 2, so the third call has nothing left to send.
        for (int i = 0; i < 3; i++) reporter.sendPending();
        assertEquals(Arrays.asList("f1{n=2}", "f1{n=2}"), sent);
        assertEquals("10", variables.read("f", "flow", "n"));
    }

    private void start(String flow) {
        final List<FlowProgram> programs = parse(flow, flow("start", b("trigger.server_start")));
        feature = new FlowFeature(platform, () -> {
            fetches.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return FlowProgramAnswer.of(programs);
        }, null, (uuid, snapshot) -> FlowVariableAnswer.applied(), reports::add);
        feature.start();
        // server_start is fired right after start, possibly before the gated fetch has returned.
        feature.onEvent("server_start", null, null);
    }

    private void ready(String flow) {
        gate.countDown();
        start(flow);
        // This waits for the start flow's report and then clears it, so that counting starts from
        // zero.
        StandIns.await("the first package", () -> reports.size() == 1);
        reports.clear();
    }

    private void fire(String message) {
        final int before = reports.size();
        feature.onEvent("message", "Steve", message);
        StandIns.await("the run of '" + message + "'", () -> reports.size() > before);
    }

    private long rateLimited() {
        return reports.stream().filter(report -> "flow_rate_limit".equals(report.meta().get("error"))).count();
    }
}
