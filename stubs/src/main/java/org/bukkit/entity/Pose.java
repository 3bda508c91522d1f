// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, SNEAKING, DYING, SITTING
}
