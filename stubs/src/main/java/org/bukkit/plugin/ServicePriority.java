// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
