/*
 * Keeps an in-memory registry of cutscenes keyed by id and mirrors it to one YAML file per
 * cutscene in the plugin's cutscenes folder. loadAll rebuilds the map from disk through
 * loadFromFile and deserialize, and save goes the other way through serialize. The static
 * deserialize and serialize methods are a matched pair: keys serialize omits are read back as the
 * same defaults deserialize supplies. Camera keyframes and focus points are stored under numeric
 * keys so their list order survives a round trip.
 */
package ru.aldaro.cutscene.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.ActorAction;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.EasingType;
import ru.aldaro.cutscene.model.EndLocationMode;
import ru.aldaro.cutscene.model.FadeMode;
import ru.aldaro.cutscene.model.FocusKeyframe;
import ru.aldaro.cutscene.model.InterpolationType;
import ru.aldaro.util.LocationCodec;

/**
 * Управляет загрузкой/сохранением катсцен из файлов {@code cutscenes/<id>.yml}
 * в папке данных плагина.
 */
public final class CutsceneManager {

    private final AldaRoPlugin plugin;
    private final File folder;
    /**
     * Insertion-ordered, so getAll yields cutscenes in file-listing order after a load, with new
     * ids appended as they are first saved.
     */
    private final Map<String, Cutscene> cutscenes = new LinkedHashMap<>();

    public CutsceneManager(AldaRoPlugin plugin) {
        this.plugin = plugin;
        // The folder is created up front so that later listFiles and save calls find it present.
        this.folder = new File(plugin.getDataFolder(), "cutscenes");
        if (!folder.exists()) folder.mkdirs();
    }

    public void loadAll() {
        // Cleared first so a reload drops cutscenes whose files were removed from disk.
        cutscenes.clear();
        File[] files = folder.listFiles((d, n) -> n.endsWith(".yml"));
        // listFiles returns null when the folder cannot be read, which leaves the registry empty
        // rather than failing.
        if (files == null) return;
        for (File f : files) {
            // Strips the four-character ".yml" suffix, so "intro.yml" gives the id "intro".
            String id = f.getName().substring(0, f.getName().length() - 4);
            try {
                cutscenes.put(id, loadFromFile(id, f));
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to load cutscene " + f.getName(), e);
            }
        }
        plugin.getLogger().info("Loaded cutscenes: " + cutscenes.size());
    }

    public static Cutscene loadFromFile(String id, File file) {
        return deserialize(id, YamlConfiguration.loadConfiguration(file));
    }

    /**
     * Every key has a fallback, so a section missing some or all keys still yields a complete
     * Cutscene, and unknown enum names fall back through parseEnum.
     */
    public static Cutscene deserialize(String id, ConfigurationSection yaml) {
        Cutscene cs = new Cutscene(id);

        cs.setDisplayName(yaml.getString("display-name", id));
        cs.setAllowSkip(yaml.getBoolean("allow-skip", true));
        cs.setHideOtherPlayers(yaml.getBoolean("hide-other-players", true));
        cs.setFadeInMode(parseEnum(FadeMode.class, yaml.getString("fade-in"), FadeMode.DARKNESS));
        cs.setFadeOutMode(parseEnum(FadeMode.class, yaml.getString("fade-out"), FadeMode.DARKNESS));
        // The local-time value defaults to -1 when the key is absent.
        cs.setLocalTime(yaml.getLong("local-time", -1L));
        cs.setLocalWeather(yaml.getString("local-weather", "SERVER"));
        cs.setBossBarTitle(yaml.getString("bossbar-title", ""));

        cs.setEndLocationMode(parseEnum(EndLocationMode.class,
            yaml.getString("end-location-mode"), EndLocationMode.RETURN_BACK));
        cs.setEndLocation(LocationCodec.read(yaml.getConfigurationSection("end-location")));

        ConfigurationSection framesSec = yaml.getConfigurationSection("keyframes");
        if (framesSec != null) {
            List<String> keys = new ArrayList<>(framesSec.getKeys(false));
            // Sorts keys numerically so "2" comes before "10", whereas a plain string comparison
            // would put "10" first. Keys that are not integers fall back to string order. This
            // keeps playback order equal to the indexes serialize wrote.
            keys.sort((a, b) -> {
                try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); }
                catch (NumberFormatException e) { return a.compareTo(b); }
            });
            for (String key : keys) {
                ConfigurationSection ks = framesSec.getConfigurationSection(key);
                if (ks == null) continue;
                CameraKeyframe kf = new CameraKeyframe();
                kf.setLocation(LocationCodec.read(ks.getConfigurationSection("location")));
                kf.setDurationSeconds(ks.getDouble("duration-seconds", 3.0));
                kf.setStopAtPoint(ks.getBoolean("stop-at-point", false));
                kf.setPauseSeconds(ks.getDouble("pause-seconds", 0.0));
                kf.setInterpolation(parseEnum(InterpolationType.class, ks.getString("interpolation"), InterpolationType.CATMULL_ROM));
                kf.setEasing(parseEnum(EasingType.class, ks.getString("easing"), EasingType.EASE_IN_OUT));
                kf.setLookAtLocation(LocationCodec.read(ks.getConfigurationSection("look-at-location")));
                kf.setLookAtNpcId(ks.getString("look-at-npc", ""));

                kf.setTitle(ks.getString("title", ""));
                kf.setSubtitle(ks.getString("subtitle", ""));
                kf.setTitleFadeIn(ks.getInt("title-fade-in", 10));
                kf.setTitleStay(ks.getInt("title-stay", 50));
                kf.setTitleFadeOut(ks.getInt("title-fade-out", 10));
                kf.setActionBar(ks.getString("actionbar", ""));
                kf.setChatMessage(ks.getString("chat-message", ""));

                kf.setSound(ks.getString("sound", ""));
                // YAML numbers are read as double and narrowed to float for the keyframe's volume
                // and pitch.
                kf.setSoundVolume((float) ks.getDouble("sound-volume", 1.0));
                kf.setSoundPitch((float) ks.getDouble("sound-pitch", 1.0));
                kf.setParticle(ks.getString("particle", ""));
                kf.setParticleCount(ks.getInt("particle-count", 15));
                // getStringList gives an empty list when the key is absent, matching serialize,
                // which omits empty command lists.
                kf.setCommands(ks.getStringList("commands"));

                ConfigurationSection actorsSec = ks.getConfigurationSection("actor-actions");
                if (actorsSec != null) {
                    // Actor actions are not re-sorted. They keep the key order the section
                    // reports, which for files written by serialize is 0, 1, 2 and so on.
                    for (String aKey : actorsSec.getKeys(false)) {
                        ConfigurationSection as = actorsSec.getConfigurationSection(aKey);
                        if (as == null) continue;
                        ActorAction aa = new ActorAction();
                        aa.setNpcId(as.getString("npc-id", ""));
                        aa.setActionType(parseEnum(ActorAction.ActionType.class,
                            as.getString("action"), ActorAction.ActionType.SAY));
                        aa.setTargetLocation(LocationCodec.read(as.getConfigurationSection("target-location")));
                        aa.setArgument(as.getString("argument", ""));
                        aa.setSpeed(as.getDouble("speed", 1.0));
                        kf.getActorActions().add(aa);
                    }
                }
                // Keyframes are appended in sorted key order, so list index equals playback
                // position.
                cs.getKeyframes().add(kf);
            }
        }

        ConfigurationSection focusSec = yaml.getConfigurationSection("focus-points");
        if (focusSec != null) {
            List<String> fKeys = new ArrayList<>(focusSec.getKeys(false));
            // Same numeric-then-string ordering as keyframes, so focus points keep the order
            // serialize gave them.
            fKeys.sort((a, b) -> {
                try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); }
                catch (NumberFormatException e) { return a.compareTo(b); }
            });
            for (String fKey : fKeys) {
                ConfigurationSection fs = focusSec.getConfigurationSection(fKey);
                if (fs == null) continue;
                FocusKeyframe fp = new FocusKeyframe();
                fp.setTimeSeconds(fs.getDouble("time-seconds", 0.0));
                fp.setTransitionSeconds(fs.getDouble("transition-seconds", 1.5));
                fp.setEasing(parseEnum(EasingType.class, fs.getString("easing"), EasingType.EASE_IN_OUT));
                fp.setTargetLocation(LocationCodec.read(fs.getConfigurationSection("location")));
                fp.setTargetNpcId(fs.getString("npc-id", ""));
                fp.setLabel(fs.getString("label", ""));
                cs.getFocusPoints().add(fp);
            }
        }

        return cs;
    }

    /**
     * Writes into the caller's configuration. Each list section is first set to null so entries
     * left over from an earlier write to the same configuration cannot survive alongside the new
     * ones.
     */
    public static void serialize(Cutscene cs, YamlConfiguration yaml) {
        yaml.set("display-name", cs.getDisplayName());
        yaml.set("allow-skip", cs.isAllowSkip());
        yaml.set("hide-other-players", cs.isHideOtherPlayers());
        yaml.set("fade-in", cs.getFadeInMode().name());
        yaml.set("fade-out", cs.getFadeOutMode().name());
        yaml.set("local-time", cs.getLocalTime());
        yaml.set("local-weather", cs.getLocalWeather());
        yaml.set("bossbar-title", cs.getBossBarTitle());

        yaml.set("end-location-mode", cs.getEndLocationMode().name());
        // Setting null removes the key, so a cutscene without an end location leaves no stale
        // section behind.
        yaml.set("end-location", null);
        if (cs.getEndLocation() != null) {
            LocationCodec.write(yaml.createSection("end-location"), cs.getEndLocation());
        }

        yaml.set("keyframes", null);
        List<CameraKeyframe> frames = cs.getKeyframes();
        for (int i = 0; i < frames.size(); i++) {
            CameraKeyframe kf = frames.get(i);
            // Keys are list indexes ("keyframes.0", "keyframes.1", …), which deserialize's numeric
            // sort reads back in the same order.
            ConfigurationSection ks = yaml.createSection("keyframes." + i);
            LocationCodec.write(ks.createSection("location"), kf.getLocation());
            ks.set("duration-seconds", kf.getDurationSeconds());
            ks.set("stop-at-point", kf.isStopAtPoint());
            // Written only when positive. An absent key reads back as 0.0, so zero pauses
            // round-trip unchanged.
            if (kf.getPauseSeconds() > 0) ks.set("pause-seconds", kf.getPauseSeconds());
            ks.set("interpolation", kf.getInterpolation().name());
            ks.set("easing", kf.getEasing().name());
            if (kf.getLookAtLocation() != null) {
                LocationCodec.write(ks.createSection("look-at-location"), kf.getLookAtLocation());
            }
            // Empty strings are omitted here and below. deserialize substitutes "" for each
            // missing key, so omission loses nothing.
            if (!kf.getLookAtNpcId().isEmpty()) ks.set("look-at-npc", kf.getLookAtNpcId());
            if (!kf.getTitle().isEmpty()) ks.set("title", kf.getTitle());
            if (!kf.getSubtitle().isEmpty()) ks.set("subtitle", kf.getSubtitle());
            // Title timings are always written, even when no title is set, so custom values
            // persist on their own.
            ks.set("title-fade-in", kf.getTitleFadeIn());
            ks.set("title-stay", kf.getTitleStay());
            ks.set("title-fade-out", kf.getTitleFadeOut());
            if (!kf.getActionBar().isEmpty()) ks.set("actionbar", kf.getActionBar());
            if (!kf.getChatMessage().isEmpty()) ks.set("chat-message", kf.getChatMessage());
            // Volume and pitch are only stored alongside a sound. Without one they reload as the
            // 1.0 defaults whatever their in-memory values were.
            if (!kf.getSound().isEmpty()) {
                ks.set("sound", kf.getSound());
                ks.set("sound-volume", kf.getSoundVolume());
                ks.set("sound-pitch", kf.getSoundPitch());
            }
            if (!kf.getParticle().isEmpty()) {
                ks.set("particle", kf.getParticle());
                // Particle count is likewise tied to a particle and otherwise reloads as 15.
                ks.set("particle-count", kf.getParticleCount());
            }
            if (!kf.getCommands().isEmpty()) ks.set("commands", kf.getCommands());

            if (!kf.getActorActions().isEmpty()) {
                ConfigurationSection actorsSec = ks.createSection("actor-actions");
                for (int j = 0; j < kf.getActorActions().size(); j++) {
                    ActorAction aa = kf.getActorActions().get(j);
                    // Actor actions are keyed "0", "1", … in list order.
                    ConfigurationSection as = actorsSec.createSection(String.valueOf(j));
                    as.set("npc-id", aa.getNpcId());
                    as.set("action", aa.getActionType().name());
                    if (aa.getTargetLocation() != null) {
                        LocationCodec.write(as.createSection("target-location"), aa.getTargetLocation());
                    }
                    if (!aa.getArgument().isEmpty()) as.set("argument", aa.getArgument());
                    as.set("speed", aa.getSpeed());
                }
            }
        }

        yaml.set("focus-points", null);
        List<FocusKeyframe> fps = cs.getFocusPoints();
        for (int i = 0; i < fps.size(); i++) {
            FocusKeyframe fp = fps.get(i);
            // Focus points use index keys just like keyframes.
            ConfigurationSection fs = yaml.createSection("focus-points." + i);
            fs.set("time-seconds", fp.getTimeSeconds());
            fs.set("transition-seconds", fp.getTransitionSeconds());
            fs.set("easing", fp.getEasing().name());
            if (fp.getTargetLocation() != null) {
                LocationCodec.write(fs.createSection("location"), fp.getTargetLocation());
            }
            if (!fp.getTargetNpcId().isEmpty()) fs.set("npc-id", fp.getTargetNpcId());
            if (!fp.getLabel().isEmpty()) fs.set("label", fp.getLabel());
        }
    }

    public void save(Cutscene cs) {
        // The registry is updated before the write. If saving fails, only a warning is logged and
        // the in-memory copy still holds the new state.
        cutscenes.put(cs.getId(), cs);
        File file = new File(folder, cs.getId() + ".yml");
        // A fresh configuration means the file is rewritten from scratch with only the keys
        // serialize emits.
        YamlConfiguration yaml = new YamlConfiguration();
        serialize(cs, yaml);
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save cutscene " + cs.getId(), e);
        }
    }

    public Cutscene create(String id) {
        Cutscene cs = new Cutscene(id);
        // An existing cutscene with the same id is replaced, both in the registry and on disk, by
        // this empty one.
        save(cs);
        return cs;
    }

    public boolean delete(String id) {
        // Only ids present in the registry are deleted. A file on disk that failed to load is left
        // untouched, and false is returned.
        Cutscene removed = cutscenes.remove(id);
        if (removed == null) return false;
        File file = new File(folder, id + ".yml");
        if (file.exists()) file.delete();
        return true;
    }

    public Cutscene get(String id) {
        return cutscenes.get(id);
    }

    public boolean exists(String id) {
        return cutscenes.containsKey(id);
    }

    public Collection<Cutscene> getAll() {
        // Read-only view backed by the map, so it reflects later loads, saves and deletes.
        return Collections.unmodifiableCollection(cutscenes.values());
    }

    /**
     * Null or blank input yields the default. Otherwise the text is trimmed and upper-cased, so "
     * darkness " becomes FadeMode.DARKNESS, and any name with no matching constant also yields the
     * default instead of throwing.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> cls, String raw, E def) {
        if (raw == null || raw.isBlank()) return def;
        try {
            return Enum.valueOf(cls, raw.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
