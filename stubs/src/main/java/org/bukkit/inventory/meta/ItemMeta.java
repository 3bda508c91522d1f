// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();

    /** null when none. */
    Component displayName();

    void displayName(Component displayName);

    boolean hasLore();

    /** A copy, or null when none. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    ItemMeta clone();
}
