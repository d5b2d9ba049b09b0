/* Stand-in for a Minecraft server with the Bukkit API, for running and testing MC-Sync here; not the real server. */
package eu.mc.sync.standin.server;

import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A player made by the {@code join} verb. What it is sent is kept and printed as {@code [to <name>] <text>}.
 */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final World world;
    private final Location location;
    private final List<String> received;

    StandInPlayer(StandInServer server, String name, World world, Location location, List<String> received) {
        this.server = server;
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
        this.world = world;
        this.location = location;
        this.received = received;
    }

    @Override
    public void sendMessage(String message) {
        this.received.add(message);
        System.out.println("[to " + this.name + "] " + message);
    }

    @Override
    public String getName() {
        return this.name;
    }

    /** Players are not operators: only permissions that {@code plugin.yml} gives everyone. */
    @Override
    public boolean hasPermission(String permission) {
        return this.server.grantedToEveryone.contains(permission);
    }

    @Override
    public UUID getUniqueId() {
        return this.uuid;
    }

    @Override
    public World getWorld() {
        return this.world;
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public double getHealth() {
        return 20.0;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
