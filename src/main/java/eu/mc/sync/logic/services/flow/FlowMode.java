package eu.mc.sync.logic.services.flow;

import java.util.Locale;

/**
 * Whether flow execution is switched on. Only {@link #MODE_ON} counts as on;
 * a missing or unrecognised value leaves execution switched off.
 */
public final class FlowMode {

    public static final String MODE_OFF = "off";
    public static final String MODE_ON = "on";

    /** Header name carrying the flow mode. */
    public static final String HEADER = "X-MCSync-Flow-Mode";

    private final String mode;

    public FlowMode(final String raw) {
        // Trimmed and lower-cased with Locale.ROOT, so " ON " counts as on whatever the default
        // locale is. Any value but "on" is off.
        this.mode = raw == null || raw.trim().isEmpty() ? MODE_OFF : raw.trim().toLowerCase(Locale.ROOT);
    }

    public boolean isOn() {
        return MODE_ON.equals(this.mode);
    }
}
