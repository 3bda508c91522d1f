// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.entity;

import org.bukkit.util.EulerAngle;

public interface ArmorStand extends LivingEntity {
    void setMarker(boolean marker);

    boolean isMarker();

    void setArms(boolean arms);

    void setBasePlate(boolean basePlate);

    EulerAngle getHeadPose();

    void setHeadPose(EulerAngle pose);
}
