// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    /** Whether saving writes the defaults' values that are not set. */
    public boolean copyDefaults() { return copyDefaults; }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** Written as comment lines at the top of the saved file. */
    public String header() { return header; }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
