/*
 * One stop on an NPC route: its location, how long to pause, whether to stop there, and text to
 * say. Constructors and setters clone the location, clamp the pause at zero and turn null text
 * into "". copy returns a waypoint that is independent of this one.
 */
package ru.aldaro.npc.model;

import org.bukkit.Location;

public final class NpcWaypoint {

    private Location location;
    private double pauseSeconds = 2.0D;
    private boolean stopAtPoint = true;
    private String sayText = "";

    /**
     * Leaves the location null, with a 2-second pause, stopping enabled and no text.
     */
    public NpcWaypoint() {
    }

    public NpcWaypoint(Location location, double pauseSeconds, String sayText) {
        this(location, pauseSeconds, true, sayText);
    }

    public NpcWaypoint(Location location, double pauseSeconds, boolean stopAtPoint, String sayText) {
        this.location = location != null ? location.clone() : null;
        // Negative pauses are stored as zero; -1.5 becomes 0.0.
        this.pauseSeconds = Math.max(0.0D, pauseSeconds);
        this.stopAtPoint = stopAtPoint;
        this.sayText = sayText == null ? "" : sayText;
    }

    public Location getLocation() { return location; }
    public void setLocation(Location location) {
        this.location = location != null ? location.clone() : null;
    }

    public double getPauseSeconds() { return pauseSeconds; }
    public void setPauseSeconds(double pauseSeconds) {
        this.pauseSeconds = Math.max(0.0D, pauseSeconds);
    }

    public boolean isStopAtPoint() { return stopAtPoint; }
    public void setStopAtPoint(boolean stopAtPoint) { this.stopAtPoint = stopAtPoint; }

    public String getSayText() { return sayText; }
    public void setSayText(String sayText) { this.sayText = sayText == null ? "" : sayText; }

    public NpcWaypoint copy() {
        // The location is cloned here and again inside the constructor.
        return new NpcWaypoint(location != null ? location.clone() : null, pauseSeconds, stopAtPoint, sayText);
    }
}
