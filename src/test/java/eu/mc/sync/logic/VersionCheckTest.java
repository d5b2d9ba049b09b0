package eu.mc.sync.logic;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionCheckTest {

    private static BuildInfo build(String from, String until) {
        Properties properties = new Properties();
        properties.setProperty("loader", "bukkit");
        properties.setProperty("minecraftVersion", "1.21.1");
        properties.setProperty("supportsFrom", from);
        properties.setProperty("supportsUntil", until);
        return new BuildInfo(properties);
    }

    @Test
    void findsServersOutsideTheRange() {
        // supportsUntil is exclusive, and versions compare part by part as numbers.
        BuildInfo ranged = build("1.20.5", "1.22");
        // 1.20.10 counts as newer than 1.20.5 because 10 > 5, not by text order.
        assertNull(VersionCheck.problem(ranged, "1.20.10"));
        // 1.21 counts as 1.21.0, so it lies inside the range.
        assertNull(VersionCheck.problem(ranged, "1.21"));
        assertEquals("This MC-Sync build is for Minecraft 1.20.5 up to 1.22 (exclusive), but the server runs 1.20.4."
            + " Please install the bukkit build for Minecraft 1.20.4.", VersionCheck.problem(ranged, "1.20.4"));
        assertTrue(VersionCheck.problem(ranged, "1.22.0").contains("server runs 1.22.0"));

        // An empty supportsUntil means there is no upper bound.
        assertNull(VersionCheck.problem(build("1.20.5", ""), "2.0"));
        assertTrue(VersionCheck.problem(build("1.20.5", ""), "1.20").contains("1.20.5 and newer"));
        // Without supportsFrom, minecraftVersion 1.21.1 becomes the lower bound.
        assertTrue(VersionCheck.problem(build("", ""), "1.21").contains("1.21.1 and newer"));
    }

    @Test
    void staysSilentOnUnknownVersions() {
        assertNull(VersionCheck.problem(null, "1.21"));
        assertNull(VersionCheck.problem(build("1.20.5", ""), null));
        // A version that does not parse, such as a pre-release, gives no warning.
        assertNull(VersionCheck.problem(build("1.20.5", ""), "1.19-pre1"));
        // Without build properties nothing is known, so there is no warning.
        assertNull(VersionCheck.problem(new BuildInfo(new Properties()), "1.19"));
    }

    @Test
    void comparesPartByPart() {
        assertEquals(0, McVersions.compare("1.21", "1.21.0"));
        assertTrue(McVersions.compare("1.21.1", "1.21") > 0);
        assertTrue(McVersions.compare("1.9", "1.10") < 0);
    }
}
