// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

/** Messages, titles, boss bars and dialogs come from Adventure's Audience; implementations override what they show. */
public interface CommandSender extends Audience {
    String getName();

    Server getServer();

    boolean hasPermission(String name);

    boolean isOp();

    void setOp(boolean value);
}
