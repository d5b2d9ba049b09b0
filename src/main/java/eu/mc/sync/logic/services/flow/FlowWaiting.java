package eu.mc.sync.logic.services.flow;

/** The wait block: holds the run, never longer than the wait cap nor past the run's deadline. */
final class FlowWaiting {

    private FlowWaiting() {
    }

    static void wait(FlowArgs args, FlowContext context, FlowActions actions) {
        long millis = (long) (args.number("seconds") * 1000);
        long left = context.deadlineMillis() - System.currentTimeMillis();
        millis = Math.min(Math.min(millis, FlowLimits.MAX_WAIT_MS), left);
        if (millis > 0) actions.pause(millis);
    }
}
