// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    PluginMeta getPluginMeta();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    String getName();

    void onEnable();

    void onDisable();
}
