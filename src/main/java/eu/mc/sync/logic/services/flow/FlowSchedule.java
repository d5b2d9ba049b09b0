package eu.mc.sync.logic.services.flow;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Decides which interval- and daily-triggered flows are due at a given time. */
public final class FlowSchedule {

    /** How many minutes after its set time a daily flow may still fire. */
    static final int WINDOW_MINUTES = 5;

    /** The shortest interval between two runs of an interval flow. */
    static final int MIN_INTERVAL_MINUTES = 5;

    /** Last run per flow: in minutes since the epoch for intervals, in epoch days for daily flows. */
    private final Map<String, Long> lastRun = new HashMap<String, Long>();

    /** The timed flows that are due now; each one returned is counted as run. */
    public synchronized List<FlowProgram> due(List<FlowProgram> timed, long nowMillis) {
        List<FlowProgram> ready = new ArrayList<FlowProgram>();
        long nowMinutes = nowMillis / 60000L;
        for (FlowProgram program : timed) {
            // isDue records the run when it answers true. Calling due twice in the same minute
            // therefore returns a flow only once.
            if (isDue(program, nowMinutes)) ready.add(program);
        }
        return ready;
    }

    private boolean isDue(FlowProgram program, long nowMinutes) {
        String event = FlowEventKeys.of(program);
        if ("interval".equals(event)) return dueByInterval(program, nowMinutes);
        if ("daily".equals(event)) return dueByClock(program);
        return false;
    }

    private boolean dueByInterval(FlowProgram program, long nowMinutes) {
        // The cast truncates, so 7.9 gives 7. Intervals under 5 minutes run every 5. A flow with
        // no recorded run is due at the first check.
        int minutes = (int) FlowValues.asNumber(program.triggerArg("minutes"));
        if (minutes <= 0) return false;
        Long last = lastRun.get(program.uuid());
        if (last != null && nowMinutes - last < Math.max(MIN_INTERVAL_MINUTES, minutes)) return false;
        lastRun.put(program.uuid(), nowMinutes);
        return true;
    }

    private boolean dueByClock(FlowProgram program) {
        String time = program.triggerArg("time");                            // "HH:MM"
        if (!time.matches("\\d{2}:\\d{2}")) return false;
        ZonedDateTime now = ZonedDateTime.now(FlowClock.zoneOf(program.triggerArg("zone")));
        String days = program.triggerArg("days");                            // "" = every day
        // Days are matched by ISO digit, 1 for Monday to 7 for Sunday, so "135" means Monday,
        // Wednesday and Friday.
        if (!days.trim().isEmpty() && !days.contains(String.valueOf(now.getDayOfWeek().getValue())))
            return false;
        // This gives the minutes past the set time. With 08:00 set, 08:05 gives 5 and is due,
        // while 08:06 gives 6 and is not.
        int since = now.getHour() * 60 + now.getMinute()
                - (Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5)));
        return since >= 0 && since <= WINDOW_MINUTES && claimToday(program, now);
    }

    /** At most one daily run per flow and day. */
    private boolean claimToday(FlowProgram program, ZonedDateTime now) {
        // The /day suffix keeps the daily entry apart from an interval entry stored under the
        // plain uuid.
        String key = program.uuid() + "/day";
        long today = now.toLocalDate().toEpochDay();
        Long last = lastRun.get(key);
        if (last != null && last.longValue() == today) return false;
        lastRun.put(key, today);
        return true;
    }
}
