// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    default Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    int getHighestBlockYAt(int x, int z);

    int getMinHeight();

    int getMaxHeight();

    /** Loads the chunk if it is not loaded, as a server does. */
    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Location getSpawnLocation();

    long getTime();

    void setTime(long time);

    List<Player> getPlayers();

    List<Entity> getEntities();

    /** Spawns an entity of the class, running function on it before it is added to the world. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItemNaturally(Location location, ItemStack item);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                       double offsetZ, double extra);
}
