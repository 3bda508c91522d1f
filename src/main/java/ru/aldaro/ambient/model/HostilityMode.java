/*
 * Lists how an ambient group reacts to players, each mode with a readable label, and cycles
 * through them in declaration order.
 */
package ru.aldaro.ambient.model;

public enum HostilityMode {
    PASSIVE("Passive"),
    NEUTRAL("Neutral (retaliates when hit)"),
    HOSTILE("Hostile (attacks on sight)");

    private final String displayName;

    HostilityMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public HostilityMode next() {
        HostilityMode[] v = values();
        // Wraps around by modulo: HOSTILE has ordinal 2, and (2 + 1) % 3 = 0 gives PASSIVE.
        return v[(ordinal() + 1) % v.length];
    }
}
