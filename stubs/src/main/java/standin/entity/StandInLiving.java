// Stand-in server: living entities (health, damage and death events, equipment, effects) and their kinds.
package standin.entity;

import com.destroystokyo.paper.SkinParts;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.api.SkinPartsImpl;

/**
 * Simulates living entities for tests. Health lives in a field, and max health and scale in two
 * attribute objects. Damage runs through an event before it lowers health, reaching zero health
 * calls die(), and die() fires the death event, drops its items and removes the entity. Nested
 * classes add the age, profession, armor-stand and mannequin state for the other kinds.
 */
public class StandInLiving extends StandInEntity implements LivingEntity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final List<PotionEffect> effects = new ArrayList<>();
    private final EntityEquipment equipment = new Gear();
    private double health = 20;
    private boolean ai = true;
    private boolean collidable = true;
    private boolean removeWhenFarAway;
    private boolean invisible;
    private Player killer;

    protected StandInLiving(EntityType type, UUID uuid, Location location) {
        super(type, uuid, location);
        // Only MAX_HEALTH and SCALE are registered, so getAttribute gives null for any other
        // attribute, whereas a real living entity carries many more, such as movement speed or
        // armor.
        attributes.put(Attribute.MAX_HEALTH, new Attr(Attribute.MAX_HEALTH, 20));
        attributes.put(Attribute.SCALE, new Attr(Attribute.SCALE, 1));
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    public double getMaxHealth() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }

    @Override
    public EntityEquipment getEquipment() { return equipment; }

    @Override
    public double getHealth() { return health; }

    /** Setting 0 kills the entity (EntityDeathEvent). */
    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) throw new IllegalArgumentException("Health out of range: " + health);
        this.health = health;
        if (health <= 0 && !dead) die();
    }

    @Override
    public void damage(double amount) { damage(amount, null); }

    /** Raises EntityDamageEvent (EntityDamageByEntityEvent with a source); unless cancelled, takes the damage. */
    @Override
    public void damage(double amount, Entity source) {
        if (dead || isInvulnerable() || immune()) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, source instanceof Projectile
                        ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        if (!event.callEvent()) return;
        Player by = source instanceof Player p ? p
                : source instanceof Projectile pr && pr.getShooter() instanceof Player p ? p : null;
        if (by != null) killer = by;
        setHealth(Math.max(0, health - event.getFinalDamage()));
    }

    protected boolean immune() { return false; }

    /** Raises EntityDeathEvent, drops what it lists and removes the entity. */
    protected void die() {
        dead = true;
        // The drop list always starts empty here, so only items a listener adds fall to the
        // ground; on a real server the loot table and equipment fill it first.
        EntityDeathEvent event = new EntityDeathEvent(this, new ArrayList<>(), 0);
        event.callEvent();
        for (ItemStack drop : event.getDrops()) if (drop != null) world().dropItemNaturally(getLocation(), drop);
        detach();
    }

    @Override
    public Player getKiller() { return killer; }

    @Override
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    /** Walks along the eye direction in small steps to the first solid block. */
    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection().multiply(0.05);
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = eye.getBlock();
            if (block.isSolid()) return new RayTraceResult(eye.toVector(), block);
            eye.add(dir);
        }
        return null;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.removeIf(e -> e.getType().equals(effect.getType()));
        return effects.add(effect);
    }

    public List<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects); }

    @Override
    public void setAI(boolean ai) { this.ai = ai; }

    @Override
    public boolean hasAI() { return ai; }

    @Override
    public void setCollidable(boolean collidable) { this.collidable = collidable; }

    public boolean isCollidable() { return collidable; }

    @Override
    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }

    public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }

    @Override
    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    @Override
    public boolean isInvisible() { return invisible; }

    /** Only an animation in a real client; nothing to keep here. */
    @Override
    public void swingMainHand() {}

    private final class Attr implements AttributeInstance {
        private final Attribute attribute;
        private double base;

        Attr(Attribute attribute, double base) {
            this.attribute = attribute;
            this.base = base;
        }

        @Override
        public Attribute getAttribute() { return attribute; }

        @Override
        public double getBaseValue() { return base; }

        @Override
        public void setBaseValue(double value) {
            base = value;
            if (attribute == Attribute.MAX_HEALTH && health > value) health = value;
        }

        @Override
        public double getValue() { return base; }
    }

    private static final class Gear implements EntityEquipment {
        private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

        @Override
        public ItemStack getItem(EquipmentSlot slot) {
            ItemStack item = items.get(slot);
            return item == null ? new ItemStack(Material.AIR) : item.clone();
        }

        @Override
        public void setItem(EquipmentSlot slot, ItemStack item) {
            if (item == null || item.getType().isAir()) items.remove(slot); else items.put(slot, item.clone());
        }
    }

    /** Any mob; every one can be a baby here. */
    public static class Mob extends StandInLiving implements Ageable {
        private boolean adult = true;
        private boolean ageLock;

        Mob(EntityType type, UUID uuid, Location location) {
            super(type, uuid, location);
        }

        @Override
        public boolean isAdult() { return adult; }

        @Override
        public void setAdult() { adult = true; }

        @Override
        public void setBaby() { adult = false; }

        @Override
        public boolean getAgeLock() { return ageLock; }

        @Override
        public void setAgeLock(boolean lock) { ageLock = lock; }
    }

    public static final class VillagerMob extends Mob implements Villager {
        private Villager.Profession profession = Villager.Profession.NONE;

        VillagerMob(UUID uuid, Location location) {
            super(EntityType.VILLAGER, uuid, location);
        }

        @Override
        public Villager.Profession getProfession() { return profession; }

        @Override
        public void setProfession(Villager.Profession profession) { this.profession = profession; }
    }

    public static final class Stand extends StandInLiving implements ArmorStand {
        private boolean marker;
        private boolean arms;
        private boolean basePlate = true;
        private EulerAngle headPose = new EulerAngle(0, 0, 0);

        Stand(UUID uuid, Location location) {
            super(EntityType.ARMOR_STAND, uuid, location);
        }

        @Override
        public void setMarker(boolean marker) { this.marker = marker; }

        @Override
        public boolean isMarker() { return marker; }

        @Override
        public void setArms(boolean arms) { this.arms = arms; }

        public boolean hasArms() { return arms; }

        @Override
        public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }

        public boolean hasBasePlate() { return basePlate; }

        @Override
        public EulerAngle getHeadPose() { return headPose; }

        @Override
        public void setHeadPose(EulerAngle pose) { this.headPose = pose; }
    }

    /** A mannequin: a player-shaped body with a profile (skin). */
    public static final class Body extends StandInLiving implements Mannequin {
        private ResolvableProfile profile = Mannequin.defaultProfile();
        private Component description;
        private boolean immovable;
        private MainHand mainHand = MainHand.RIGHT;
        private SkinParts.Mutable skinParts = SkinParts.allParts();

        Body(UUID uuid, Location location) {
            super(EntityType.MANNEQUIN, uuid, location);
        }

        @Override
        public ResolvableProfile getProfile() { return profile; }

        @Override
        public void setProfile(ResolvableProfile profile) { this.profile = profile; }

        @Override
        public Component getDescription() { return description; }

        @Override
        public void setDescription(Component description) { this.description = description; }

        @Override
        public boolean isImmovable() { return immovable; }

        @Override
        public void setImmovable(boolean immovable) { this.immovable = immovable; }

        @Override
        public MainHand getMainHand() { return mainHand; }

        @Override
        public void setMainHand(MainHand hand) { this.mainHand = hand; }

        @Override
        public SkinParts.Mutable getSkinParts() { return skinParts; }

        @Override
        public void setSkinParts(SkinParts parts) { skinParts = new SkinPartsImpl(parts.getRaw()); }
    }
}
