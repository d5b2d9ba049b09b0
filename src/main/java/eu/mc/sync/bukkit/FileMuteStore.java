/*
 * Stores the Discord chat mutes as a UTF-8 text file in the plugin's data folder. load reads the
 * file into a set and save rewrites the file from a set. Both resolve the path again on each call.
 * Both log I/O failures as warnings instead of throwing.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.player.DiscordChatMutes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the players who muted the Discord chat in the plugin folder, one name
 * a line, so the mutes survive a restart.
 */
final class FileMuteStore implements DiscordChatMutes.Store {

    static final String FILE_NAME = "discord-chat-muted.txt";

    private final JavaPlugin plugin;

    FileMuteStore(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Set<String> load() {
        File file = file();
        Set<String> names = new HashSet<String>();
        // A missing file, as on the first start, means nobody is muted yet.
        if (!file.isFile()) {
            return names;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Blank lines are skipped and names are trimmed, so hand edits with stray spaces
                // still load; duplicates collapse in the set.
                if (!line.trim().isEmpty()) {
                    names.add(line.trim());
                }
            }
        } catch (IOException e) {
            // readAllLines fails before any name is added, so a read error yields an empty set.
            plugin.getLogger().warning("MC-Sync: Could not read " + file + ": " + e.getMessage());
        }
        return names;
    }

    @Override
    public void save(Set<String> muted) {
        File file = file();
        try {
            // The data folder may not exist yet on the first save.
            Files.createDirectories(file.getParentFile().toPath());
            // Files.write truncates the old file, so it mirrors the set exactly, in HashSet order;
            // an empty set leaves an empty file.
            List<String> lines = new ArrayList<String>(muted);
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("MC-Sync: Could not save " + file + ": " + e.getMessage());
        }
    }

    private File file() {
        return new File(plugin.getDataFolder(), FILE_NAME);
    }
}
