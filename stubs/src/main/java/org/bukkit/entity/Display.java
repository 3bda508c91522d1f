// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.entity;

public interface Display extends Entity {
    Billboard getBillboard();

    void setBillboard(Billboard billboard);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
