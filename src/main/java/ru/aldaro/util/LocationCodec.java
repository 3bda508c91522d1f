/*
 * Reads and writes a location as a configuration section with the keys world, x, y, z, yaw and
 * pitch. A missing section, or one without coordinates, reads as null, and writing a null
 * location leaves the section empty. A world that is not loaded reads as a location with no world.
 * formatShort gives "world 10.5, 64.0, -3.5" for menus and JSON.
 */
package ru.aldaro.util;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

public final class LocationCodec {
    private LocationCodec() {}

    public static Location read(ConfigurationSection sec) {
        if (sec == null || !sec.contains("x")) return null;
        return new Location(Bukkit.getWorld(sec.getString("world", "")),
                sec.getDouble("x"), sec.getDouble("y"), sec.getDouble("z"),
                (float) sec.getDouble("yaw"), (float) sec.getDouble("pitch"));
    }

    public static void write(ConfigurationSection sec, Location loc) {
        if (loc == null) return;
        if (loc.getWorld() != null) sec.set("world", loc.getWorld().getName());
        sec.set("x", loc.getX());
        sec.set("y", loc.getY());
        sec.set("z", loc.getZ());
        sec.set("yaw", loc.getYaw());
        sec.set("pitch", loc.getPitch());
    }

    public static String formatShort(Location loc) {
        return formatShort(loc, "");
    }

    public static String formatShort(Location loc, String fallback) {
        if (loc == null) return fallback;
        String world = loc.getWorld() != null ? loc.getWorld().getName() : "?";
        return String.format(Locale.ROOT, "%s %.1f, %.1f, %.1f", world, loc.getX(), loc.getY(), loc.getZ());
    }
}
