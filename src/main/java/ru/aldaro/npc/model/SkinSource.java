/*
 * Skin origins for an NPC, each with a display label; next() cycles through them in declaration
 * order.
 */
package ru.aldaro.npc.model;

public enum SkinSource {
    NICK("By player username"),
    URL("By PNG URL / Mineskin"),
    BASE64("Raw Base64 (texture + signature)"),
    MIRROR("Mirror (viewer's own skin)");

    private final String displayName;

    SkinSource(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Wraps around: MIRROR.next() is NICK.
     */
    public SkinSource next() {
        SkinSource[] vals = values();
        return vals[(ordinal() + 1) % vals.length];
    }
}
