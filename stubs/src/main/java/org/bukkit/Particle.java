// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit;

public enum Particle {
    DUST, END_ROD, FLAME, SMOKE, CLOUD, HEART, HAPPY_VILLAGER, ANGRY_VILLAGER, CRIT, ENCHANT, NOTE, PORTAL,
    FIREWORK, SOUL_FIRE_FLAME, TOTEM_OF_UNDYING, EXPLOSION, WITCH, DRAGON_BREATH;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }

        public float getSize() { return size; }
    }
}
