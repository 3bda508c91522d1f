// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.entity;

public interface Ageable extends LivingEntity {
    boolean isAdult();

    void setAdult();

    void setBaby();

    boolean getAgeLock();

    void setAgeLock(boolean lock);
}
