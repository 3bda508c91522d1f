/*
 * Records one placed instance of an ambient group: a fixed instance id, a changeable location and
 * the skin nick assigned to that instance.
 */
package ru.aldaro.ambient.model;

import org.bukkit.Location;

public final class AmbientSpawnPoint {

    private final String instanceId;
    private Location location;
    private String assignedSkinNick = "";

    public AmbientSpawnPoint(String instanceId, Location location) {
        this.instanceId = instanceId;
        // The caller's Location is cloned, so later edits to it do not move this point;
        // getLocation returns the stored clone itself.
        this.location = location != null ? location.clone() : null;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location != null ? location.clone() : null;
    }

    public String getAssignedSkinNick() {
        return assignedSkinNick;
    }

    public void setAssignedSkinNick(String assignedSkinNick) {
        // Null becomes an empty string, so this field is never null.
        this.assignedSkinNick = assignedSkinNick == null ? "" : assignedSkinNick;
    }
}
