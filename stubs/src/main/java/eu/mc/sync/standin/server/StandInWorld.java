/* Stand-in for a Minecraft server with the Bukkit API, for running and testing MC-Sync here; not the real server. */
package eu.mc.sync.standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * The one world, {@code world}: its 5 x 5 spawn chunks stay loaded; it holds a few animals and the players in it.
 */
final class StandInWorld implements World {

    /** The entities in the world; players are added when they join and taken away when they quit. */
    final List<Entity> entities = new CopyOnWriteArrayList<Entity>();
    private final Chunk[] loaded = new Chunk[25];

    StandInWorld(int animals) {
        for (int i = 0; i < this.loaded.length; i++) {
            this.loaded[i] = new Chunk() { };
        }
        for (int i = 0; i < animals; i++) {
            this.entities.add(new Entity() { });
        }
    }

    @Override
    public String getName() {
        return "world";
    }

    @Override
    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    @Override
    public Chunk[] getLoadedChunks() {
        // Always the same 25 chunks, whereas a real world loads and unloads them.
        return this.loaded.clone();
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<Entity>(this.entities);
    }
}
