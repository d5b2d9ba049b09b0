/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;

/**
 * A world of the server.
 */
public interface World {

    String getName();

    Environment getEnvironment();

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();

    /** The kind of a world. */
    enum Environment {
        NORMAL
    }
}
