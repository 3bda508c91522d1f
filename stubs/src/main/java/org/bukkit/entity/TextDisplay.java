// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    Component text();

    void text(Component text);

    boolean isSeeThrough();

    void setSeeThrough(boolean seeThrough);
}
