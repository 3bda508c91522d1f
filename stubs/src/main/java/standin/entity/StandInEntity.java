// Stand-in server: the base entity (position, flags, name, passengers, persistent data) and the non-living kinds.
package standin.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Pose;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import standin.api.PdcImpl;
import standin.world.StandInWorld;

public class StandInEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    private final EntityType type;
    private final PdcImpl pdc = new PdcImpl();
    private final List<Entity> passengers = new ArrayList<>();
    protected Location location;
    private Entity vehicle;
    private Component customName;
    private boolean customNameVisible;
    private boolean visibleByDefault = true;
    private boolean glowing;
    private boolean gravity = true;
    private boolean silent;
    private boolean invulnerable;
    private boolean persistent = true;
    private Pose pose = Pose.STANDING;
    protected boolean dead;
    private boolean unloaded;

    protected StandInEntity(EntityType type, UUID uuid, Location location) {
        this.type = type;
        this.uuid = uuid;
        this.location = location;
    }

    /** A new entity of the type at the location, not yet in its world. */
    public static StandInEntity create(EntityType type, Location location) {
        UUID id = UUID.randomUUID();
        return switch (type) {
            case ARMOR_STAND -> new StandInLiving.Stand(id, location);
            case MANNEQUIN -> new StandInLiving.Body(id, location);
            case VILLAGER -> new StandInLiving.VillagerMob(id, location);
            case TEXT_DISPLAY -> new Text(id, location);
            case ITEM -> new Dropped(id, location);
            default -> type.isAlive() ? new StandInLiving.Mob(type, id, location) : new StandInEntity(type, id, location);
        };
    }

    @Override
    public int getEntityId() { return id; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public EntityType getType() { return type; }

    @Override
    public String getName() {
        if (customName != null) return PlainTextComponentSerializer.plainText().serialize(customName);
        StringBuilder sb = new StringBuilder();
        for (String w : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    protected StandInWorld world() { return (StandInWorld) location.getWorld(); }

    /** Moves the entity (and its passengers) without raising events. */
    public void setLocation(Location to) {
        if (to.getWorld() != location.getWorld() && isValid()) {
            world().removeEntity(this);
            ((StandInWorld) to.getWorld()).addEntity(this);
        }
        location = to.clone();
        for (Entity p : passengers) if (p instanceof StandInEntity e) e.setLocation(to);
    }

    @Override
    public boolean teleport(Location location) {
        // Only a dead entity refuses here. On Paper, an entity carrying passengers refuses unless
        // told to keep them, and a riding entity is dismounted first. In this stub, passengers
        // move along and a rider stays mounted.
        if (dead) return false;
        setLocation(location);
        return true;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override
    public boolean isValid() { return !dead && !unloaded; }

    @Override
    public boolean isDead() { return dead; }

    /** Set by the world when the entity's chunk unloads or loads again. */
    public void setUnloaded(boolean unloaded) { this.unloaded = unloaded; }

    @Override
    public void remove() {
        if (dead) return;
        dead = true;
        detach();
    }

    /** Takes the dead entity out of its vehicle and its world. */
    protected void detach() {
        leaveVehicle();
        for (Entity p : List.copyOf(passengers)) p.leaveVehicle();
        world().removeEntity(this);
    }

    /** Sets it alight unless an EntityCombustEvent handler cancels that; true when it burns. */
    public boolean ignite(float seconds) { return new EntityCombustEvent(this, seconds).callEvent(); }

    @Override
    public boolean isPersistent() { return persistent; }

    @Override
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    @Override
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    @Override
    public boolean isInvulnerable() { return invulnerable; }

    @Override
    public void setGravity(boolean gravity) { this.gravity = gravity; }

    public boolean hasGravity() { return gravity; }

    @Override
    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isSilent() { return silent; }

    @Override
    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    @Override
    public boolean isGlowing() { return glowing; }

    @Override
    public Pose getPose() { return pose; }

    /**
     * The fixed flag is ignored in this stub.
     */
    @Override
    public void setPose(Pose pose, boolean fixed) { this.pose = pose; }

    @Override
    public Component customName() { return customName; }

    @Override
    public void customName(Component customName) { this.customName = customName; }

    @Override
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    @Override
    public boolean isVisibleByDefault() { return visibleByDefault; }

    @Override
    public void setVisibleByDefault(boolean visible) { this.visibleByDefault = visible; }

    @Override
    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    @Override
    public boolean addPassenger(Entity passenger) {
        // Mounting itself gives false here, unlike Paper, which throws IllegalArgumentException;
        // no EntityMountEvent is raised, so no handler can cancel the mount.
        if (passenger == this || passengers.contains(passenger)) return false;
        passenger.leaveVehicle();
        passengers.add(passenger);
        ((StandInEntity) passenger).vehicle = this;
        ((StandInEntity) passenger).setLocation(location);
        return true;
    }

    @Override
    public Entity getVehicle() { return vehicle; }

    @Override
    public boolean isInsideVehicle() { return vehicle != null; }

    @Override
    public boolean leaveVehicle() {
        // No EntityDismountEvent is raised here, unlike Paper, so a rider always leaves its
        // vehicle.
        if (vehicle == null) return false;
        ((StandInEntity) vehicle).passengers.remove(this);
        vehicle = null;
        return true;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public String toString() {
        return "#" + id + " " + type + " \"" + getName() + "\" at " + String.format(Locale.ROOT, "%.1f %.1f %.1f",
                location.getX(), location.getY(), location.getZ());
    }

    /** A text display. */
    public static final class Text extends StandInEntity implements TextDisplay {
        private Component text = Component.empty();
        private boolean seeThrough;
        private Display.Billboard billboard = Display.Billboard.FIXED;

        Text(UUID id, Location location) {
            super(EntityType.TEXT_DISPLAY, id, location);
        }

        @Override
        public Component text() { return text; }

        @Override
        public void text(Component text) { this.text = text == null ? Component.empty() : text; }

        @Override
        public boolean isSeeThrough() { return seeThrough; }

        @Override
        public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }

        @Override
        public Display.Billboard getBillboard() { return billboard; }

        @Override
        public void setBillboard(Display.Billboard billboard) { this.billboard = billboard; }
    }

    /** A dropped item. */
    public static final class Dropped extends StandInEntity implements Item {
        private ItemStack stack;

        Dropped(UUID id, Location location) {
            super(EntityType.ITEM, id, location);
        }

        @Override
        public ItemStack getItemStack() { return stack; }

        @Override
        public void setItemStack(ItemStack stack) { this.stack = stack; }
    }
}
