package eu.mc.sync.logic.services.flow;

import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.logic.services.http.RemoteHttpService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowBlocksTest {

    private final TestPlatform platform = new TestPlatform();
    private final FlowVariables variables = new FlowVariables();
    private final Map<String, Object> fields = new HashMap<String, Object>();
    private final List<String> calls = new ArrayList<String>();
    /**
     * Every HTTP call is recorded instead of sent, and it always answers 200 with {"n":7}.
     */
    private final RemoteHttpService http = new RemoteHttpService(platform, null) {
        @Override
        public HttpResultTO callHere(String method, String url, String body) {
            calls.add(method + " " + url + " " + body);
            return HttpResultTO.ok(200, "{\"n\":7}");
        }
    };

    FlowBlocksTest() {
        fields.put("player", "Steve");
        fields.put("message", "hi");
        fields.put("body", "{\"a\":[{\"b\":\"x\"}]}");
    }

    @Test
    void controlBlocksLoopBreakAndStop() {
        platform.players.addAll(Arrays.asList("Steve", "Alex", "Bob"));
        // The expected log reads as follows. repeat logs "rep" twice. forRange 1..9 step 2 logs r1
        // and r3, and at i=5 the if breaks before the log. The while raises the unset n to 2.
        // forEach logs Steve, and on Alex "stop" ends the whole run, so Bob and "never" are
        // skipped.
        Map<String, String> meta = run(
                b("control.repeat", "times", c(2), "@do", log(c("rep"))),
                b("control.forRange", "name", c("i"), "from", c(1), "to", c(9), "step", c(2), "@do",
                        b("control.if", "cond", cmp("=", local("i"), c(5)), "@then", b("action.break"))
                                + "," + log(join(c("r"), local("i")))),
                b("control.while", "cond", cmp("<", var("n"), c(2)), "@do", add("flow", "n", c(1))),
                b("control.forEach", "list", b("value.players"), "name", c("p"), "@do",
                        b("control.ifElse", "cond", cmp("=", local("p"), c("Alex")), "@then", b("action.stop"),
                                "@else", log(join(c("p"), local("p"))))),
                log(c("never")));
        assertEquals("stopped", meta.get("state"));
        assertEquals("rep\nrep\nr1\nr3\npSteve", meta.get("log"));
        assertEquals("2", variables.read("f", "flow", "n"));
    }

    @Test
    void valuesAndVariables() {
        platform.players.add("Steve");
        platform.context.put("rank", "VIP");
        // "hiVIP" joins the message field with the player's context value. (7*3)%5 = 21%5 = 1.
        // "10" >= 9 compares as numbers. The JSON path "a.1.b" reaches the only array element, so
        // list indices start at 1. Two adds of 2.5 print as "5". The global write is refused with
        // a log line, and the run continues.
        Map<String, String> meta = run(
                log(join(field("message"), b("value.player", "key", c("rank")))),
                log(b("op.math", "op", c("%"), "a", b("op.math", "op", c("*"), "a", c(7), "b", c(3)), "b", c(5))),
                log(b("op.logic", "op", c("and"), "a", b("op.not", "value", c(false)), "b", cmp(">=", c("10"), c(9)))),
                log(b("op.json", "source", field("body"), "path", c("a.1.b"))),
                log(b("value.players")),
                b("action.var.set", "scope", c("flow"), "name", c("s"), "value", c("x")),
                add("flow", "c", c(2.5)), add("flow", "c", c(2.5)), add("global", "g", c(1)),
                log(join(var("s"), var("c"))));
        assertEquals("hiVIP\n1\ntrue\nx\nSteve\nVariable 'g' nicht gespeichert: der Bereich 'global' liegt beim Bot.\nx5",
                meta.get("log"));
    }

    @Test
    void actionsReachTheServerUnderThePolicies() {
        // Flows obey the server's command policy. A refused command is logged, and the run still
        // ends "ok".
        platform.commandMode = "allow";
        platform.allowedCommands = "say";
        platform.context.put("world", "Nether");
        Map<String, String> meta = run(
                b("action.broadcast", "text", c("Hi {player} in {world} {nope}")),
                b("action.command", "command", c("say {player}")),
                b("action.command", "command", c("op {player}")),
                b("action.http", "method", c("POST"), "url", c("https://x.org/p"), "body", field("message"),
                        "name", c("res")),
                log(b("op.json", "source", local("res"), "path", c("n"))));
        assertEquals("ok", meta.get("state"));
        assertEquals(Arrays.asList("Hi Steve in Nether {nope}"), platform.broadcasts);
        assertEquals(Arrays.asList("say Steve"), platform.commands);
        assertEquals(Arrays.asList("POST https://x.org/p hi"), calls);
        assertEquals("Command 'op' is not allowed (commands.mode: allow).\n7", meta.get("log"));

        // An unknown block type fails the run with the generic error instead of a specific one.
        meta = run(log(c("before")), b("action.fly"));
        assertEquals("failed", meta.get("state"));
        assertEquals(FlowRunReport.GENERIC_ERROR, meta.get("error"));
    }

    @Test
    void limitsEndTheRun() {
        // 1000 × 1000 logs exceed MAX_STEPS, and the reported step count stops exactly at the
        // limit.
        Map<String, String> meta = run(b("control.repeat", "times", c(1000), "@do",
                b("control.repeat", "times", c(1000), "@do", log(c("x")))));
        assertEquals("flow_out_of_steps", meta.get("error"));
        assertEquals(String.valueOf(FlowLimits.MAX_STEPS), meta.get("steps"));
        // A range of 2000 passes hits the loop limit even with an empty body.
        assertEquals("flow_loop_limit", run(b("control.forRange", "name", c("i"), "from", c(1), "to", c(2000)))
                .get("error"));
        // Exactly MAX_EXPRESSION_DEPTH nested nots still evaluate, and one more fails the run.
        String deep = c(true);
        for (int i = 0; i < FlowLimits.MAX_EXPRESSION_DEPTH; i++) deep = b("op.not", "value", deep);
        assertEquals("ok", run(log(deep)).get("state"));
        assertEquals(FlowRunReport.GENERIC_ERROR, run(log(b("op.not", "value", deep))).get("error"));

        FlowInterpreter interpreter = new FlowInterpreter(new FlowActions(platform, http));
        long start = System.currentTimeMillis();
        // The deadline 300 ms ahead cuts the 20-second wait short, and the run still returns true.
        assertTrue(interpreter.run(program(b("action.wait", "seconds", c(20))),
                new FlowContext("f", fields, variables, start + 300)));
        assertTrue(System.currentTimeMillis() - start < 2000);
        // With the deadline already past, the interpreter throws a RUNTIME refusal instead of
        // returning.
        FlowLimitExceeded late = assertThrows(FlowLimitExceeded.class, () -> interpreter.run(
                program(log(c("x"))), new FlowContext("f", fields, variables, start - 1)));
        assertEquals(FlowRefusal.RUNTIME, late.refusal());
    }

    private Map<String, String> run(String... body) {
        List<FlowRunReport> reports = new ArrayList<FlowRunReport>();
        new FlowRunner(platform, new FlowActions(platform, http), variables, new FlowFailures(), reports::add)
                .run(program(body), fields);
        return reports.get(0).meta();
    }

    private static FlowProgram program(String... body) {
        // The body runs as flow "f" with a join trigger.
        return parse(flow("f", b("trigger.join"), body)).get(0);
    }

    static List<FlowProgram> parse(String... flows) {
        // Test JSON is written with single quotes and turned into double quotes here, so no value
        // may contain a single quote.
        return FlowProgramParser.parse(("{'version':3,'flows':[" + String.join(",", flows) + "]}")
                .replace('\'', '"')).programs();
    }

    static String flow(String uuid, String trigger, String... body) {
        return "{'uuid':'" + uuid + "','trigger':" + trigger + ",'body':[" + String.join(",", body) + "]}";
    }

    /** A block; an argument name starting with '@' names a body of statements. */
    static String b(String type, String... parts) {
        StringBuilder args = new StringBuilder();
        StringBuilder bodies = new StringBuilder();
        // parts must come in name/value pairs, or parts[i + 1] throws.
        for (int i = 0; i < parts.length; i += 2) {
            boolean body = parts[i].startsWith("@");
            StringBuilder to = body ? bodies : args;
            to.append(to.length() == 0 ? "'" : ",'").append(parts[i].substring(body ? 1 : 0)).append("':")
                    .append(body ? "[" + parts[i + 1] + "]" : parts[i + 1]);
        }
        return "{'type':'" + type + "','args':{" + args + "},'bodies':{" + bodies + "}}";
    }

    static String c(Object value) {
        // Strings are quoted, and numbers and booleans are written as they are.
        return "{'const':" + (value instanceof String ? "'" + value + "'" : value) + "}";
    }

    static String field(String name) {
        return b("value.field", "name", c(name));
    }

    private static String log(String text) {
        return b("action.log", "text", text);
    }

    private static String local(String name) {
        return b("value.local", "name", c(name));
    }

    private static String var(String name) {
        return b("value.var", "scope", c("flow"), "name", c(name));
    }

    private static String add(String scope, String name, String amount) {
        return b("action.var.add", "scope", c(scope), "name", c(name), "amount", amount);
    }

    private static String join(String a, String b) {
        return b("op.join", "a", a, "b", b);
    }

    static String cmp(String op, String a, String b) {
        return b("op.compare", "op", c(op), "a", a, "b", b);
    }
}
