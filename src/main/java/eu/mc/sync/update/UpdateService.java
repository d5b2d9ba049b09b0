/*
 * Checks for, and depending on the configured mode installs, a newer release of the mod.
 * checkInBackground() parses the update mode and, when it checks at all, runs check() on a daemon
 * thread named mc-sync-update, so the check neither blocks the caller nor keeps the JVM alive.
 * check() compares the build's own version with the newest Modrinth release for its loader and
 * Minecraft version. It then either announces the release or downloads it and passes it to
 * UpdateInstaller, logging the result. IOExceptions along the way are logged rather than rethrown.
 */
package eu.mc.sync.update;

import com.google.gson.Gson;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;

public final class UpdateService {

    private final PlatformAdapter platform;
    private final ModrinthCatalog catalog;
    private final UpdateInstaller installer;

    public UpdateService(PlatformAdapter platform, Gson gson) {
        this(platform, new ModrinthCatalog(gson), new UpdateInstaller());
    }

    /**
     * Lets a catalog and installer be supplied directly; the public constructor builds default
     * ones from the Gson instance.
     */
    UpdateService(PlatformAdapter platform, ModrinthCatalog catalog, UpdateInstaller installer) {
        this.platform = platform;
        this.catalog = catalog;
        this.installer = installer;
    }

    public void checkInBackground() {
        final UpdateMode mode = UpdateMode.parse(platform.getUpdateMode());
        if (!mode.checksForUpdates()) {
            return;
        }

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                check(mode);
            }
        }, "mc-sync-update");
        worker.setDaemon(true);
        worker.start();
    }

    void check(UpdateMode mode) {
        BuildInfo info = BuildInfo.get();
        ModVersion installed = ModVersion.parse(info.getModVersion());
        // Without a parseable own version there is nothing to compare against, so the check stops
        // here.
        if (installed == null) {
            platform.logDebug("Cannot parse own version (" + info.getModVersion() + "), skipping update check.");
            return;
        }

        AvailableUpdate update;
        try {
            update = catalog.findLatest(info.getLoader(), info.getMinecraftVersion());
        } catch (IOException e) {
            platform.logDebug("Update check failed: " + e.getMessage());
            return;
        }

        // A null update (no qualifying release) and an equal or older version both end here with
        // the up-to-date message.
        if (update == null || !update.getVersion().isNewerThan(installed)) {
            platform.logDebug("MC-Sync is up to date (" + installed + ").");
            return;
        }

        if (!mode.installs()) {
            announce(installed, update);
            return;
        }
        installQuietly(installed, update);
    }

    private void announce(ModVersion installed, AvailableUpdate update) {
        platform.logInfo("MC-Sync " + update.getVersion() + " is available (installed: " + installed
                + "). Set update.mode to install to download it automatically.");
    }

    private void installQuietly(ModVersion installed, AvailableUpdate update) {
        UpdateLocation location = UpdateLocation.detect();
        // A null or non-writable location falls back to an announcement asking for a manual update
        // instead of failing.
        if (location == null || !location.isWritable()) {
            platform.logInfo("MC-Sync " + update.getVersion() + " is available (installed: " + installed
                    + "). Automatic install is not supported here, please update the jar manually.");
            return;
        }
        try {
            // Download and install share one catch, so an IOException at either step leaves the
            // installed jar in place and is logged as severe.
            byte[] jar = catalog.download(update);
            UpdateInstaller.Result result = installer.install(update, jar, location);
            report(result, installed, update);
        } catch (IOException e) {
            platform.logSevere("Update to MC-Sync " + update.getVersion() + " failed: " + e.getMessage()
                    + ". Staying on " + installed + ".");
        }
    }

    private void report(UpdateInstaller.Result result, ModVersion installed, AvailableUpdate update) {
        // ALREADY_STAGED logs only at debug level, unlike a fresh STAGED result, which logs at
        // info.
        switch (result) {
            case STAGED:
                platform.logInfo("MC-Sync " + update.getVersion()
                        + " downloaded. It will be installed on the next restart (installed: " + installed + ").");
                break;
            case OLD_JAR_LOCKED:
                platform.logSevere("MC-Sync " + update.getVersion() + " downloaded, but the current jar is locked and could not be replaced. Stop the server and replace the jar manually.");
                break;
            case ALREADY_STAGED:
                platform.logDebug("MC-Sync " + update.getVersion() + " is already staged.");
                break;
        }
    }
}
