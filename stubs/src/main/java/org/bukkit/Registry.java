// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit;

import java.util.List;
import org.bukkit.entity.Villager;
import standin.api.SimpleRegistry;

public interface Registry<T extends Keyed> extends Iterable<T> {
    /**
     * Holds only these seventeen sounds, so any other game sound's key finds nothing here, whereas
     * Bukkit's registry holds every sound.
     */
    Registry<Sound> SOUNDS = new SimpleRegistry<>(List.of(Sound.UI_BUTTON_CLICK, Sound.ENTITY_EXPERIENCE_ORB_PICKUP,
            Sound.ENTITY_PLAYER_LEVELUP, Sound.ENTITY_VILLAGER_YES, Sound.ENTITY_VILLAGER_NO,
            Sound.ENTITY_VILLAGER_AMBIENT, Sound.ENTITY_VILLAGER_TRADE, Sound.UI_TOAST_CHALLENGE_COMPLETE,
            Sound.BLOCK_NOTE_BLOCK_PLING, Sound.BLOCK_CHEST_OPEN, Sound.ENTITY_ITEM_BREAK, Sound.BLOCK_NOTE_BLOCK_BELL,
            Sound.BLOCK_PORTAL_AMBIENT, Sound.ENTITY_ENDERMAN_TELEPORT, Sound.ITEM_TRIDENT_THUNDER,
            Sound.MUSIC_DISC_PIGSTEP, Sound.ENTITY_IRON_GOLEM_HURT));
    Registry<Villager.Profession> VILLAGER_PROFESSION = new SimpleRegistry<>(List.of(Villager.Profession.NONE,
            Villager.Profession.ARMORER, Villager.Profession.BUTCHER, Villager.Profession.CARTOGRAPHER,
            Villager.Profession.CLERIC, Villager.Profession.FARMER, Villager.Profession.FISHERMAN,
            Villager.Profession.FLETCHER, Villager.Profession.LEATHERWORKER, Villager.Profession.LIBRARIAN,
            Villager.Profession.MASON, Villager.Profession.NITWIT, Villager.Profession.SHEPHERD,
            Villager.Profession.TOOLSMITH, Villager.Profession.WEAPONSMITH));

    /** null when no entry has the key. */
    T get(NamespacedKey key);
}
