// Stand-in server: a flat world (solid up to y 64, air above), chunks with loaded flags, and its entities.
package standin.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import standin.entity.StandInEntity;
import standin.entity.StandInPlayer;

public final class StandInWorld implements World {
    public static final int GROUND = 64;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<List<Integer>, Material> placed = new HashMap<>();
    private final Map<List<Integer>, StandInChunk> chunks = new HashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private long time = 6000;
    private long particles;

    public StandInWorld(String name) {
        this.name = name;
        // These 25 chunks start loaded without any ChunkLoadEvent being raised.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) chunk(x, z).loaded = true;
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUID() { return uid; }

    public Material typeAt(int x, int y, int z) {
        Material m = placed.get(List.of(x, y, z));
        if (m != null) return m;
        if (y > GROUND || y < getMinHeight()) return Material.AIR;
        return y == GROUND ? Material.GRASS_BLOCK : y > GROUND - 4 ? Material.DIRT
                : y == getMinHeight() ? Material.BEDROCK : Material.STONE;
    }

    void setTypeAt(int x, int y, int z, Material type) { placed.put(List.of(x, y, z), type); }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (!typeAt(x, y, z).isAir()) return y;
        return getMinHeight();
    }

    @Override
    public int getMinHeight() { return -64; }

    @Override
    public int getMaxHeight() { return 320; }

    private StandInChunk chunk(int x, int z) { return chunks.computeIfAbsent(List.of(x, z), k -> new StandInChunk(this, x, z)); }

    @Override
    public Chunk getChunkAt(int x, int z) { return loadChunk(x, z); }

    @Override
    public boolean isChunkLoaded(int x, int z) { return chunk(x, z).loaded; }

    /** Loads the chunk; raises ChunkLoadEvent when it was not loaded and brings back the entities it kept. */
    public Chunk loadChunk(int x, int z) {
        StandInChunk c = chunk(x, z);
        if (c.loaded) return c;
        c.loaded = true;
        for (StandInEntity e : entities) if (inChunk(e, c)) e.setUnloaded(false);
        // This always passes false for newChunk, whereas Bukkit passes true for a chunk that was
        // just generated.
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(c, false));
        return c;
    }

    /** Unloads the chunk: persistent entities in it wait for the next load, the others are removed. */
    public void unloadChunk(int x, int z) {
        StandInChunk c = chunk(x, z);
        if (!c.loaded) return;
        // No ChunkUnloadEvent is raised here, unlike Bukkit, which calls it before a chunk
        // unloads.
        c.loaded = false;
        for (StandInEntity e : entities) {
            if (e instanceof Player || !inChunk(e, c)) continue;
            if (e.isPersistent()) e.setUnloaded(true); else e.remove();
        }
    }

    /** Loads the chunks within radius of the location (as a player arriving there would). */
    public void loadAround(Location loc, int radius) {
        int cx = loc.getBlockX() >> 4, cz = loc.getBlockZ() >> 4;
        for (int x = cx - radius; x <= cx + radius; x++) for (int z = cz - radius; z <= cz + radius; z++) loadChunk(x, z);
    }

    private static boolean inChunk(Entity e, Chunk c) {
        return e.getLocation().getBlockX() >> 4 == c.getX() && e.getLocation().getBlockZ() >> 4 == c.getZ();
    }

    @Override
    public Location getSpawnLocation() { return new Location(this, 0.5, GROUND + 1, 0.5); }

    @Override
    public long getTime() { return time; }

    @Override
    public void setTime(long time) { this.time = ((time % 24000) + 24000) % 24000; }

    /** Advances the day clock by one tick (the server calls this every tick). */
    public void tick() { time = (time + 1) % 24000; }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (StandInEntity e : entities) if (e instanceof StandInPlayer p && p.isOnline()) out.add(p);
        return out;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (StandInEntity e : entities) if (e.isValid()) out.add(e);
        return out;
    }

    public void addEntity(StandInEntity e) { entities.add(e); }

    public void removeEntity(StandInEntity e) { entities.remove(e); }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        EntityType type = clazz == ArmorStand.class ? EntityType.ARMOR_STAND : clazz == Mannequin.class ? EntityType.MANNEQUIN
                : clazz == TextDisplay.class ? EntityType.TEXT_DISPLAY : clazz == Villager.class ? EntityType.VILLAGER
                : clazz == Item.class ? EntityType.ITEM
                : clazz == Ageable.class || clazz == LivingEntity.class ? EntityType.PIG : null;
        if (type == null) throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        StandInEntity e = StandInEntity.create(type, location.clone());
        if (function != null) function.accept(clazz.cast(e));
        loadChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        entities.add(e);
        return clazz.cast(e);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        if (!type.isSpawnable()) throw new IllegalArgumentException("Cannot spawn " + type);
        StandInEntity e = StandInEntity.create(type, location.clone());
        loadChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        entities.add(e);
        return e;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location, whereas Bukkit's dropItemNaturally adds a
        // small random offset.
        return spawn(location, Item.class, i -> i.setItemStack(item.clone()));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        // Particles are only counted, not shown, and getParticleCount sums every count, whereas
        // Bukkit sends them to nearby players.
        particles += count;
    }

    public long getParticleCount() { return particles; }

    /** An entity of this world by its id, or null. */
    public StandInEntity getEntityById(int id) {
        for (StandInEntity e : entities) if (e.getEntityId() == id) return e;
        return null;
    }

    static final class StandInChunk implements Chunk {
        private final World world;
        private final int x;
        private final int z;
        boolean loaded;

        StandInChunk(World world, int x, int z) {
            this.world = world;
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() { return x; }

        @Override
        public int getZ() { return z; }

        @Override
        public World getWorld() { return world; }

        @Override
        public boolean isLoaded() { return loaded; }

        @Override
        public String toString() { return "Chunk{" + x + "," + z + (loaded ? ",loaded}" : "}"); }
    }
}
