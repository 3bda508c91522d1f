// Stand-in of the Paper API for building and running the plug-in without a server.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();

    String getMainClass();
}
