// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit;

import standin.api.KeyedValue;

public interface Sound extends Keyed {
    Sound UI_BUTTON_CLICK = KeyedValue.of("ui.button.click");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = KeyedValue.of("entity.experience_orb.pickup");
    Sound ENTITY_PLAYER_LEVELUP = KeyedValue.of("entity.player.levelup");
    Sound ENTITY_VILLAGER_YES = KeyedValue.of("entity.villager.yes");
    Sound ENTITY_VILLAGER_NO = KeyedValue.of("entity.villager.no");
    Sound ENTITY_VILLAGER_AMBIENT = KeyedValue.of("entity.villager.ambient");
    Sound ENTITY_VILLAGER_TRADE = KeyedValue.of("entity.villager.trade");
    Sound UI_TOAST_CHALLENGE_COMPLETE = KeyedValue.of("ui.toast.challenge_complete");
    Sound BLOCK_NOTE_BLOCK_PLING = KeyedValue.of("block.note_block.pling");
    Sound BLOCK_CHEST_OPEN = KeyedValue.of("block.chest.open");
    Sound ENTITY_ITEM_BREAK = KeyedValue.of("entity.item.break");
    Sound BLOCK_NOTE_BLOCK_BELL = KeyedValue.of("block.note_block.bell");
    Sound BLOCK_PORTAL_AMBIENT = KeyedValue.of("block.portal.ambient");
    Sound ENTITY_ENDERMAN_TELEPORT = KeyedValue.of("entity.enderman.teleport");
    Sound ITEM_TRIDENT_THUNDER = KeyedValue.of("item.trident.thunder");
    Sound MUSIC_DISC_PIGSTEP = KeyedValue.of("music_disc.pigstep");
    Sound ENTITY_IRON_GOLEM_HURT = KeyedValue.of("entity.iron_golem.hurt");

    /** The constant of that name; IllegalArgumentException when there is none. */
    static Sound valueOf(String name) {
        try {
            // Reflection finds only the seventeen constants declared here, so the name of any
            // other game sound throws, though Bukkit accepts it.
            return (Sound) Sound.class.getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No sound named " + name);
        }
    }
}
