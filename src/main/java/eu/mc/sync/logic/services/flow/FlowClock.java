package eu.mc.sync.logic.services.flow;

import java.time.DateTimeException;
import java.time.ZoneId;

/** The time zone a daily flow counts its time in. */
public final class FlowClock {

    private FlowClock() {
    }

    /** The named zone; the server's zone when the name is blank or unknown. */
    public static ZoneId zoneOf(String zone) {
        if (FlowValues.blank(zone)) return ZoneId.systemDefault();
        try {
            return ZoneId.of(zone.trim());
        } catch (DateTimeException unknown) {
            return ZoneId.systemDefault();
        }
    }
}
