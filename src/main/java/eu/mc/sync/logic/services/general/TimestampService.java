package eu.mc.sync.logic.services.general;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * The time stamps put on interactions: the current time in UTC.
 */
public final class TimestampService {

    private TimestampService() {
    }

    public static LocalDateTime get() {
        return LocalDateTime.now(ZoneOffset.UTC);
    }
}
