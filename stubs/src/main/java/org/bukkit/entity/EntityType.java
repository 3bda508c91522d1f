// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.entity;

/** Living types (alive) first; then the non-living ones the host spawns. */
public enum EntityType {
    ALLAY, ARMADILLO, AXOLOTL, BEE, BLAZE, BOGGED, BREEZE, CAMEL, CAT, CAVE_SPIDER, CHICKEN, COPPER_GOLEM, COW,
    CREAKING, CREEPER, DOLPHIN, DONKEY, DROWNED, ELDER_GUARDIAN, ENDERMAN, ENDER_DRAGON, EVOKER, FOX, GOAT,
    GUARDIAN, HAPPY_GHAST, HORSE, HUSK, IRON_GOLEM, LLAMA, PANDA, PIG, PIGLIN, PILLAGER, POLAR_BEAR, RABBIT,
    RAVAGER, SHEEP, SKELETON, SNIFFER, SNOW_GOLEM, SPIDER, STRAY, VILLAGER, VINDICATOR, WANDERING_TRADER, WARDEN,
    WITCH, WITHER, WITHER_SKELETON, WOLF, ZOMBIE, ZOMBIFIED_PIGLIN, MANNEQUIN, ARMOR_STAND,
    PLAYER(true, false), TEXT_DISPLAY(false, true), ITEM(false, true), ARROW(false, true);

    private final boolean alive;
    private final boolean spawnable;

    EntityType() {
        this(true, true);
    }

    EntityType(boolean alive, boolean spawnable) {
        this.alive = alive;
        this.spawnable = spawnable;
    }

    public boolean isAlive() { return alive; }

    public boolean isSpawnable() { return spawnable; }
}
