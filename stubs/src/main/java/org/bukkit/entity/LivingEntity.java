// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.entity;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Entity, ProjectileSource {
    /** null when the entity has no such attribute. */
    AttributeInstance getAttribute(Attribute attribute);

    EntityEquipment getEquipment();

    double getHealth();

    void setHealth(double health);

    void damage(double amount);

    void damage(double amount, Entity source);

    /** The player who last hit it, or null. */
    Player getKiller();

    Location getEyeLocation();

    RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode);

    boolean addPotionEffect(PotionEffect effect);

    void setAI(boolean ai);

    boolean hasAI();

    void setCollidable(boolean collidable);

    void setRemoveWhenFarAway(boolean remove);

    void setInvisible(boolean invisible);

    boolean isInvisible();

    void swingMainHand();
}
