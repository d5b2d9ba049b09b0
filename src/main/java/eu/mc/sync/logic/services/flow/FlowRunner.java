/*
 * Runs one flow program under a deadline and turns the result into a report. A context is built
 * with the deadline, then the interpreter runs, and its result or exception becomes a state plus
 * an optional error code. The failure streak in FlowFailures is then updated, and the report is
 * handed to the sink. Refused runs skip the interpreter and the failure tracking but are still
 * reported. Neither a broken flow nor a failing sink lets an exception escape.
 */
package eu.mc.sync.logic.services.flow;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.Collections;
import java.util.Map;

/** Runs a flow, tracks its failures and reports the outcome. */
final class FlowRunner {

    private final PlatformAdapter platform;
    private final FlowInterpreter interpreter;
    private final FlowVariables variables;
    private final FlowFailures failures;
    private final FlowRunSink sink;

    FlowRunner(PlatformAdapter platform, FlowActions actions, FlowVariables variables,
            FlowFailures failures, FlowRunSink sink) {
        this.platform = platform;
        this.interpreter = new FlowInterpreter(actions);
        this.variables = variables;
        this.failures = failures;
        this.sink = sink;
    }

    void run(FlowProgram program, Map<String, Object> fields) {
        long started = System.currentTimeMillis();
        // The deadline is absolute: start time plus FlowLimits.MAX_RUNTIME_MS.
        FlowContext context = new FlowContext(
                program.uuid(), fields, variables, started + FlowLimits.MAX_RUNTIME_MS);
        // FAILED stays the state when either catch below is taken; only a normal return changes
        // it.
        String state = FlowRunReport.FAILED;
        String error = null;
        try {
            boolean finished = interpreter.run(program, context);
            // A false return from the interpreter is reported as STOPPED rather than OK.
            state = finished ? FlowRunReport.OK : FlowRunReport.STOPPED;
        } catch (FlowLimitExceeded limit) {
            // A limit breach reports the refusal's own code instead of the generic one.
            error = limit.refusal().code();
        } catch (RuntimeException exception) {
            // A broken flow must never take the plugin down — end it quietly.
            error = FlowRunReport.GENERIC_ERROR;
            platform.logDebug("Flow '" + program.name() + "' failed: " + exception);
        }
        // A null error counts as a success and resets the streak; the disable message is logged
        // only when failures.failed answers true for this failure.
        remember(program, error);
        report(new FlowRunReport(program.uuid(), state, context.steps(),
                System.currentTimeMillis() - started, error, context.logLines()));
    }

    private void remember(FlowProgram program, String error) {
        if (error == null) {
            failures.succeeded(program.uuid());
        } else if (failures.failed(program.uuid())) {
            platform.logInfo("Flow '" + program.name() + "' disabled after 5 consecutive failures: " + error
                    + ". Save it in the dashboard to enable it again.");
        }
    }

    /**
     * A run refused before it started: zero steps, zero milliseconds and an empty log, and the
     * failure streak is left untouched.
     */
    void refused(FlowProgram program, FlowRefusal refusal) {
        report(new FlowRunReport(program.uuid(), FlowRunReport.FAILED, 0, 0, refusal.code(),
                Collections.emptyList()));
    }

    private void report(FlowRunReport report) {
        // Sink errors are only logged at debug level, so reporting can never fail the run.
        try {
            sink.report(report);
        } catch (RuntimeException exception) {
            // The report never costs the run anything.
            platform.logDebug("Flow run not reported: " + exception);
        }
    }
}
