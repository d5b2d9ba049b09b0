package eu.mc.sync.update;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateRulesTest {

    @TempDir
    File folder;

    @Test
    void ordersVersionsByNumber() {
        // Components compare as numbers, so 10 beats 9 whatever the later components are.
        assertTrue(ModVersion.parse("1.10").isNewerThan(ModVersion.parse("1.9.9")));
        // Missing trailing components count as zero, so neither form is newer than the other.
        assertFalse(ModVersion.parse("1.4").isNewerThan(ModVersion.parse("1.4.0")));
        assertFalse(ModVersion.parse("1.4.0").isNewerThan(ModVersion.parse("1.4")));
        // A leading "v" and any "-" or "+" suffix are dropped before comparing.
        assertFalse(ModVersion.parse("1.4.2-bukkit").isNewerThan(ModVersion.parse("v1.4.2+build.7")));
        assertEquals("1.4.2", ModVersion.parse("v1.4.2-bukkit").toString());
        // Null, empty, non-numeric, empty-component and oversized input all give null rather than
        // throwing.
        for (String bad : new String[] {null, "", "beta", "1.x", "1..2", "99999999999"}) {
            assertNull(ModVersion.parse(bad), bad);
        }
    }

    @Test
    void takesReleasesWithTheirPrimaryFile() {
        // The first file has no "primary" flag, so the second file must win despite its position.
        String files = "\"files\":[{\"url\":\"https://cdn.modrinth.com/a.jar\",\"filename\":\"a.jar\",\"hashes\":{\"sha512\":\"aa\"}},"
            + "{\"primary\":true,\"url\":\"https://cdn.modrinth.com/b.jar\",\"filename\":\"b.jar\",\"hashes\":{\"sha512\":\"bb\"}}]";
        AvailableUpdate update = ModrinthCatalog.toUpdate(JsonParser.parseString(
            "{\"version_type\":\"release\",\"version_number\":\"1.5.0-bukkit\"," + files + "}"));
        assertEquals("1.5.0", update.getVersion().toString());
        assertEquals("b.jar", update.getFileName());
        assertEquals("https://cdn.modrinth.com/b.jar", update.getDownloadUrl());
        assertEquals("bb", update.getSha512());
        // Any version_type other than release gives null, even with valid files.
        assertNull(ModrinthCatalog.toUpdate(JsonParser.parseString(
            "{\"version_type\":\"beta\",\"version_number\":\"1.6.0\"," + files + "}")));
    }

    @Test
    void stagesOnlyAJarWithTheRightHash() throws Exception {
        File old = new File(folder, "MC-Sync-1.0.0.jar");
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        UpdateLocation location = new UpdateLocation(old);
        byte[] jar = "new".getBytes(StandardCharsets.UTF_8);
        UpdateInstaller installer = new UpdateInstaller();

        // A hash mismatch throws before anything lands in the folder; only the old jar remains.
        assertThrows(IOException.class, () -> installer.install(update("MC-Sync-1.1.0.jar", "00"), jar, location));
        assertEquals(Arrays.asList(old.getName()), Arrays.asList(folder.list()));

        AvailableUpdate update = update("MC-Sync-1.1.0.jar", sha512(jar));
        // A non-empty directory at the target name makes staging fail. The result is
        // OLD_JAR_LOCKED, and the old jar's bytes are untouched.
        File blocked = new File(folder, "MC-Sync-1.1.0.jar/in-use");
        assertTrue(blocked.mkdirs());
        assertEquals(UpdateInstaller.Result.OLD_JAR_LOCKED, installer.install(update, jar, location));
        assertArrayEquals("old".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(old.toPath()));
        assertTrue(blocked.delete() && blocked.getParentFile().delete());
        // A successful stage leaves only the new jar; the old one is gone.
        assertEquals(UpdateInstaller.Result.STAGED, installer.install(update, jar, location));
        assertEquals(Arrays.asList("MC-Sync-1.1.0.jar"), Arrays.asList(folder.list()));
        assertArrayEquals(jar, Files.readAllBytes(new File(folder, "MC-Sync-1.1.0.jar").toPath()));
        // Installing the same update again is reported as ALREADY_STAGED, not staged a second
        // time.
        assertEquals(UpdateInstaller.Result.ALREADY_STAGED, installer.install(update, jar, location));

        // When the running jar already has the target name, its contents are replaced in place and
        // the folder still holds one file.
        File same = new File(folder, "MC-Sync-1.1.0.jar");
        byte[] newer = "newer".getBytes(StandardCharsets.UTF_8);
        assertEquals(UpdateInstaller.Result.STAGED,
            installer.install(update(same.getName(), sha512(newer)), newer, new UpdateLocation(same)));
        assertArrayEquals(newer, Files.readAllBytes(same.toPath()));
        assertEquals(1, folder.list().length);
    }

    @Test
    void readsTheUpdateMode() {
        // Null and unknown values fall back to INSTALL. Case and surrounding spaces are ignored,
        // and "false" also means OFF.
        assertEquals(UpdateMode.INSTALL, UpdateMode.parse(null));
        assertEquals(UpdateMode.INSTALL, UpdateMode.parse("sometimes"));
        assertEquals(UpdateMode.NOTIFY, UpdateMode.parse(" Notify "));
        assertEquals(UpdateMode.OFF, UpdateMode.parse("off"));
        assertEquals(UpdateMode.OFF, UpdateMode.parse("false"));
    }

    private static AvailableUpdate update(String fileName, String sha512) {
        return new AvailableUpdate(ModVersion.parse("1.1.0"), fileName, "https://cdn.modrinth.com/x.jar", sha512);
    }

    private static String sha512(byte[] bytes) throws Exception {
        // BigInteger drops leading zeros, so the hex is padded to 128 digits, the 64-byte SHA-512
        // digest times two.
        return String.format("%0128x", new BigInteger(1, MessageDigest.getInstance("SHA-512").digest(bytes)));
    }
}
