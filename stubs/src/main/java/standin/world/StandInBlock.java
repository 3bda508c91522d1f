// Stand-in server: a block position of a StandInWorld; its type lives in the world.
package standin.world;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() { return world.typeAt(x, y, z); }

    /**
     * This only records the type, with no block data, physics or neighbour updates, whereas
     * Bukkit's setType(Material) applies physics.
     */
    @Override
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }

    @Override
    public World getWorld() { return world; }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public boolean isPassable() { return !getType().isSolid(); }

    @Override
    public boolean isSolid() { return getType().isSolid(); }

    @Override
    public boolean isEmpty() { return getType().isAir(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(x, y, z); }

    @Override
    public String toString() { return "Block{" + getType() + " at " + x + "," + y + "," + z + "}"; }
}
