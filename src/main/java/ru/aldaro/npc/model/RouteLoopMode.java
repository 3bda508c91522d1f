/*
 * Ways a route can repeat, each with a display label; next() steps through them in declaration
 * order.
 */
package ru.aldaro.npc.model;

public enum RouteLoopMode {
    LOOP("Loop continuously"),
    PING_PONG("Back and forth"),
    ONCE("Once to the end");

    private final String displayName;

    RouteLoopMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Wraps around: ONCE.next() is LOOP.
     */
    public RouteLoopMode next() {
        RouteLoopMode[] vals = values();
        return vals[(ordinal() + 1) % vals.length];
    }
}
