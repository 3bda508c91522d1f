// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Declares an entity's identity, location, lifecycle, flags, custom name, visibility and passenger
 * methods on top of persistent data. It only declares methods and has no behaviour of its own.
 */
public interface Entity extends PersistentDataHolder {
    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    String getName();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void setRotation(float yaw, float pitch);

    boolean isValid();

    boolean isDead();

    void remove();

    boolean isPersistent();

    void setPersistent(boolean persistent);

    void setInvulnerable(boolean invulnerable);

    boolean isInvulnerable();

    void setGravity(boolean gravity);

    void setSilent(boolean silent);

    void setGlowing(boolean glowing);

    boolean isGlowing();

    Pose getPose();

    void setPose(Pose pose, boolean fixed);

    Component customName();

    void customName(Component customName);

    void setCustomNameVisible(boolean visible);

    boolean isVisibleByDefault();

    void setVisibleByDefault(boolean visible);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    Entity getVehicle();

    boolean isInsideVehicle();

    boolean leaveVehicle();
}
