package eu.mc.sync.update;

import java.util.Locale;

/**
 * What to do about new releases: {@code install} (default) stages them for the
 * next restart, {@code notify} only logs them, {@code off} does not check.
 */
public enum UpdateMode {
    INSTALL, NOTIFY, OFF;

    /** Unknown or missing values mean the default, {@code install}. */
    public static UpdateMode parse(String value) {
        String mode = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if ("notify".equals(mode)) {
            return NOTIFY;
        }
        if ("off".equals(mode) || "false".equals(mode)) {
            return OFF;
        }
        return INSTALL;
    }

    public boolean checksForUpdates() {
        return this != OFF;
    }

    public boolean installs() {
        return this == INSTALL;
    }
}
