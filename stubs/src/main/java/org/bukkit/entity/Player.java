// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Locale;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Chat, action bar, titles, boss bars and dialogs are Adventure Audience methods (via CommandSender). */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    Component displayName();

    Locale locale();

    PlayerProfile getPlayerProfile();

    boolean performCommand(String command);

    boolean isSneaking();

    void setSneaking(boolean sneak);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    int getLevel();

    void setLevel(int level);

    int getTotalExperience();

    void giveExp(int amount);

    Entity getSpectatorTarget();

    void setSpectatorTarget(Entity entity);

    void setPlayerTime(long time, boolean relative);

    void resetPlayerTime();

    void setPlayerWeather(WeatherType type);

    void resetPlayerWeather();

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    default void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                               double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    default <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
                                   double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, new Location(getWorld(), x, y, z), count, offsetX, offsetY, offsetZ, extra, data);
    }

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                           double offsetZ, double extra, T data);
}
