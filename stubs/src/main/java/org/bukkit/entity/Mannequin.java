// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.entity;

import com.destroystokyo.paper.SkinParts;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.MainHand;

public interface Mannequin extends LivingEntity {
    /** The profile a new mannequin shows (the default skin; no player behind it). */
    static ResolvableProfile defaultProfile() {
        return ResolvableProfile.resolvableProfile(null);
    }

    ResolvableProfile getProfile();

    void setProfile(ResolvableProfile profile);

    Component getDescription();

    void setDescription(Component description);

    boolean isImmovable();

    void setImmovable(boolean immovable);

    MainHand getMainHand();

    void setMainHand(MainHand hand);

    SkinParts.Mutable getSkinParts();

    void setSkinParts(SkinParts parts);
}
