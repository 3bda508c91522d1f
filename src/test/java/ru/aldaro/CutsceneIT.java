/*
 * C. Cutscenes: the list and settings menus, keyframes and actor actions, the in-world editor
 * tools, recording, the shape generator, the focus track, previews, undo/redo, clone/delete, and
 * playback with skip, stop and recovery after a crash.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import ru.aldaro.cutscene.manager.CutsceneEditorManager;
import ru.aldaro.cutscene.math.CutsceneShapeGenerator;
import ru.aldaro.cutscene.model.ActorAction;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.EasingType;
import ru.aldaro.cutscene.model.FadeMode;
import ru.aldaro.cutscene.model.FocusKeyframe;
import ru.aldaro.cutscene.model.PreviewMode;
import standin.entity.StandInPlayer;
import standin.entity.StandInPlayer.Click;
import standin.server.StandInServer;

/**
 * The tests drive the plugin as a player would, through commands, menu slot clicks, chat answers
 * and server ticks. They then check sent messages, menu titles, world entities and the YAML files
 * the plugin saves under the data folder.
 */
class CutsceneIT extends PluginFixture {

    /**
     * Every test location shares height 65 and zero yaw and pitch, so only x and z vary; at(10,
     * 10) is the first point scene() lays down.
     */
    private Location at(double x, double z) {
        return new Location(server.getWorld(), x, 65, z, 0, 0);
    }

    /** A saved cutscene of one-second segments along x, starting at x = 10. */
    private Cutscene scene(String id, int frames) {
        Cutscene cs = plugin.getCutsceneManager().create(id);
        // Keyframe i sits at x = 10 + 4i and each lasts 1.0 s, so three frames give x 10, 14 and
        // 18; the playback test expects the camera near x 14 after about one second.
        for (int i = 0; i < frames; i++) cs.getKeyframes().add(new CameraKeyframe(at(10 + 4 * i, 10), 1.0));
        // Saving through the manager puts the cutscene on disk as well as in memory, so commands
        // that name it by id find it.
        plugin.getCutsceneManager().save(cs);
        return cs;
    }

    /**
     * The tests count TextDisplay path markers and ArmorStand cameras or drones with this, so any
     * leftover entity of the type shows up.
     */
    private <T extends Entity> List<T> entities(Class<T> type) {
        return server.getWorld().getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void createListAndOpenCutscenes() {
        // Creating a cutscene writes its file, reports the id and opens its settings menu straight
        // away, which the title check relies on.
        run("cutscene create intro");
        assertTrue(data("cutscenes/intro.yml").exists());
        assertGot("command.cutscene.created", "id", "intro");
        assertEquals(text("cutscene.gui.settings.title", "id", "intro"), menuTitle());
        run("cutscene");
        assertEquals(text("cutscene.gui.list.title"), menuTitle());
        // Slot 48 of the list asks for an id in chat; the answer is handled a tick later, so the
        // file and menu checks come after tick(1).
        click(48);
        answer("outro");
        tick(1);
        assertTrue(data("cutscenes/outro.yml").exists());
        assertEquals(text("cutscene.gui.settings.title", "id", "outro"), menuTitle());
        run("cutscene");
        // Slot 10 is the first entry of the list, intro, and clicking it opens that cutscene's
        // settings.
        click(10);
        assertEquals(text("cutscene.gui.settings.title", "id", "intro"), menuTitle());
        run("cutscene list");
        // The header counts both intro and outro.
        assertGot("command.cutscene.list-header", "count", "2");
    }

    @Test
    void settingsMenuSavesEachSetting() {
        run("cutscene create intro");
        // Slot 10 asks for a display name; the tags in the answer are saved as typed.
        click(10);
        answer("<gold>Intro");
        tick(1);
        // Slots 11 and 12 each turn one flag off. Slot 13 is clicked left and right, and slot 14
        // right and then left with a prompt for the time. The asserts below fix the result: both
        // fades end one step past DARKNESS, weather is CLEAR and the time is 6000.
        click(11);
        click(12);
        click(13);
        click(13, Click.RIGHT);
        click(14, Click.RIGHT);
        click(14);
        answer("6000");
        tick(1);
        click(15);
        answer("{cutscene_name}");
        tick(1);
        // Right-clicking slot 42 takes the player's current position as a custom end location, so
        // end-location.x reads -3.5.
        player.teleport(at(-3.5, 2.5));
        click(42, Click.RIGHT);
        YamlConfiguration y = yaml("cutscenes/intro.yml");
        assertEquals("<gold>Intro", y.getString("display-name"));
        assertFalse(y.getBoolean("allow-skip"));
        assertFalse(y.getBoolean("hide-other-players"));
        assertEquals(FadeMode.DARKNESS.next().name(), y.getString("fade-in"));
        assertEquals(FadeMode.DARKNESS.next().name(), y.getString("fade-out"));
        assertEquals("CLEAR", y.getString("local-weather"));
        assertEquals(6000, y.getLong("local-time"));
        assertEquals("{cutscene_name}", y.getString("bossbar-title"));
        assertEquals("CUSTOM_LOCATION", y.getString("end-location-mode"));
        assertEquals(-3.5, y.getDouble("end-location.x"));
    }

    @Test
    void keyframeMenusEditPointsAndActorActions() {
        run("cutscene create intro");
        // Slot 16 opens the keyframe list. Slot 48 there adds a point, and slot 10 opens that
        // point's own menu for the clicks that follow.
        click(16);
        assertEquals(text("cutscene.gui.keyframe-list.title", "id", "intro"), menuTitle());
        click(48);
        click(10);
        // The asserts below pin what these clicks yield: duration 3.5, LINEAR interpolation,
        // stop-at-point on, and easing one step past EASE_IN_OUT.
        click(11, Click.RIGHT);
        click(12);
        click(13);
        click(13, Click.RIGHT);
        click(15);
        answer("Welcome");
        tick(1);
        click(16);
        answer("On the bar");
        tick(1);
        click(22);
        // Commands are typed on one line and split on ";;", giving two entries; the second keeps
        // its player: prefix.
        answer("say hi;;player:help");
        tick(1);
        click(23);
        // Slot 47 asks for an NPC id and adds a TELEPORT actor action aimed at the player's
        // position, x 0.5. Slot 10 then opens it.
        click(47);
        answer("guard");
        tick(1);
        click(10);
        YamlConfiguration y = yaml("cutscenes/intro.yml");
        assertEquals(3.5, y.getDouble("keyframes.0.duration-seconds"));
        assertEquals("LINEAR", y.getString("keyframes.0.interpolation"));
        assertTrue(y.getBoolean("keyframes.0.stop-at-point"));
        assertEquals(EasingType.EASE_IN_OUT.next().name(), y.getString("keyframes.0.easing"));
        assertEquals("Welcome", y.getString("keyframes.0.title"));
        assertEquals("On the bar", y.getString("keyframes.0.actionbar"));
        assertEquals(List.of("say hi", "player:help"), y.getStringList("keyframes.0.commands"));
        assertEquals("guard", y.getString("keyframes.0.actor-actions.0.npc-id"));
        assertEquals("TELEPORT", y.getString("keyframes.0.actor-actions.0.action"));
        assertEquals(0.5, y.getDouble("keyframes.0.actor-actions.0.target-location.x"));

        run("cutscene edit intro");
        player.teleport(at(30.5, 30.5));
        // Slot 31 of the editor moves the player back to the start of the cutscene, x 0.5, from
        // wherever they stand.
        click(31);
        assertEquals(0.5, player.getLocation().getX());
        assertGot("cutscene.editor.teleported-start", "id", "intro");
    }

    @Test
    void editorToolsAddSelectMoveDeleteAndRestoreInventory() {
        // An apple in hotbar slot 4 shows whether the tool hotbar hands the old inventory back
        // when the tools are turned off.
        player.getInventory().setItem(4, new ItemStack(Material.APPLE));
        run("cutscene create intro");
        click(20);
        assertGot("cutscene.tools-enabled");
        assertEquals(Material.EMERALD, player.getInventory().getItem(0).getType());
        player.getInventory().setHeldItemSlot(0);
        // Using the slot 0 tool adds a point at each position. Messages count points from 1, so
        // the second point reports index 2, with the default 3.0 s duration.
        player.useItem(true, null);
        player.teleport(at(5.5, 5.5));
        player.useItem(true, null);
        assertGot("cutscene.point-added", "index", "2", "duration", "3.0");
        player.getInventory().setHeldItemSlot(1);
        player.useItem(false, null);
        // getSelectedIndex counts from 0, so the first point is 0 here while the messages below
        // call it 1.
        assertEquals(0, plugin.getCutsceneEditorManager().getSelectedIndex(player.getUniqueId()));
        player.getInventory().setHeldItemSlot(2);
        // A tool item cannot be dropped; dropHeld returns false.
        assertFalse(player.dropHeld());
        player.teleport(at(2.5, 2.5));
        // With the first point selected, using slot 2 moves it to the player, which makes
        // keyframes.0.location.x 2.5.
        player.useItem(true, null);
        assertGot("cutscene.point-updated", "index", "1");
        player.getInventory().setHeldItemSlot(1);
        // Slot 1 moves the selection on to the second point. Using slot 2 while sneaking deletes
        // it, leaving a single keyframe in the file.
        player.useItem(true, null);
        player.getInventory().setHeldItemSlot(2);
        player.sneak(true);
        player.useItem(true, null);
        player.sneak(false);
        assertGot("cutscene.point-deleted", "index", "2");
        YamlConfiguration y = yaml("cutscenes/intro.yml");
        assertEquals(2.5, y.getDouble("keyframes.0.location.x"));
        assertFalse(y.contains("keyframes.1"));
        player.getInventory().setHeldItemSlot(8);
        // The slot 8 tool ends the tool mode, so the apple returns to slot 4 and slot 0 is empty
        // again.
        player.useItem(true, null);
        assertGot("cutscene.tools-disabled");
        assertEquals(Material.APPLE, player.getInventory().getItem(4).getType());
        assertNull(player.getInventory().getItem(0));
    }

    @Test
    void recordingReplacesKeyframesWithTheWalkedPath() {
        run("cutscene create intro");
        // Slot 21 adds a point at the player, and slot 28 then starts recording, which makes the
        // player fly.
        click(21);
        click(28);
        assertTrue(player.isFlying());
        player.move(at(4.5, 0.5));
        // Each 10-tick leg becomes a segment of 10 / 20 = 0.5 s, the duration checked on
        // keyframes.0.
        tick(10);
        player.move(at(8.5, 0.5));
        tick(10);
        run("cutscene edit intro");
        // Clicking slot 28 again in a freshly opened editor stops recording. The three recorded
        // points, the start and the two moves, replace the keyframes, and the flight permission is
        // taken away.
        click(28);
        assertGot("cutscene.recorder.stopped", "count", "3");
        assertFalse(player.getAllowFlight());
        YamlConfiguration y = yaml("cutscenes/intro.yml");
        assertEquals(4.5, y.getDouble("keyframes.1.location.x"));
        assertEquals(8.5, y.getDouble("keyframes.2.location.x"));
        assertEquals(0.5, y.getDouble("keyframes.0.duration-seconds"));
        assertFalse(y.contains("keyframes.3"));
        // The recording is one undoable step.
        assertTrue(plugin.getCutsceneEditorManager().canUndo(player.getUniqueId()));
    }

    @Test
    void shapeGeneratorBuildsKeyframesAroundThePlayer() {
        run("cutscene create intro");
        // Slot 29 opens the shape generator, and right-clicking slot 13 changes a setting there.
        // Slot 22 generates the shape, CIRCLE with 10 points per the message, and returns to the
        // settings menu.
        click(29);
        assertEquals(text("cutscene.gui.shape-gen.title", "id", "intro"), menuTitle());
        click(13, Click.RIGHT);
        click(22);
        assertGot("cutscene.gui.shape-gen.generated",
                "shape", plugin.getMessages().enumName(player, CutsceneShapeGenerator.ShapeType.CIRCLE), "count", "10");
        assertEquals(text("cutscene.gui.settings.title", "id", "intro"), menuTitle());
        Cutscene cs = plugin.getCutsceneManager().get("intro");
        assertEquals(10, cs.getKeyframes().size());
        YamlConfiguration y = yaml("cutscenes/intro.yml");
        assertEquals(12.5, y.getDouble("keyframes.0.location.x"), 1e-9);
        // The look-at point is one block above the centre, as the rules test also shows with a
        // centre at y 70 giving 71.
        assertEquals(66.0, y.getDouble("keyframes.0.look-at-location.y"), 1e-9);
        assertTrue(y.contains("keyframes.9"));
        assertTrue(plugin.getCutsceneEditorManager().canUndo(player.getUniqueId()));
    }

    @Test
    void focusTrackAddsTimedCues() {
        run("cutscene create intro");
        // Slot 30 opens the focus track. Slot 47 adds a cue at the player's eye, y 65 + 1.62 =
        // 66.62, and slot 51 asks for an NPC id; each new cue falls 2.5 s after the previous one,
        // so they sit at 2.5 and 5.0.
        click(30);
        assertEquals(text("cutscene.gui.focus-track.title", "id", "intro"), menuTitle());
        click(47);
        click(47);
        click(51);
        answer("guard");
        tick(1);
        YamlConfiguration y = yaml("cutscenes/intro.yml");
        assertEquals(2.5, y.getDouble("focus-points.1.time-seconds"));
        assertEquals(66.62, y.getDouble("focus-points.1.location.y"), 1e-9);
        assertEquals(5.0, y.getDouble("focus-points.2.time-seconds"));
        assertEquals("guard", y.getString("focus-points.2.npc-id"));
        // Shift-right-click on the first cue deletes it. The saved list keeps two entries and no
        // index 2, so the file is rewritten from the smaller list.
        click(10, Click.SHIFT_RIGHT);
        assertEquals(2, plugin.getCutsceneManager().get("intro").getFocusPoints().size());
        assertFalse(yaml("cutscenes/intro.yml").contains("focus-points.2"));
    }

    @Test
    void pathAndDronePreviews() {
        scene("intro", 3);
        run("cutscene edit intro");
        // Slot 24 toggles the 3D path preview. It shows one text marker for each of the three
        // keyframes and keeps sending particles while on, and turning it off removes every marker.
        click(24);
        assertGot("cutscene.preview-3d-on");
        assertEquals(3, entities(TextDisplay.class).size());
        long before = player.getParticleCount();
        tick(20);
        assertTrue(player.getParticleCount() > before);
        click(24);
        assertGot("cutscene.preview-3d-off");
        assertTrue(entities(TextDisplay.class).isEmpty());

        // Slot 23 starts a glowing drone stand that flies the path. It is past the first point's x
        // of 10 after 30 ticks and has finished and been removed well before 130 ticks, since the
        // path lasts only seconds.
        click(23);
        assertGot("cutscene.drone-started");
        ArmorStand drone = entities(ArmorStand.class).getFirst();
        assertTrue(drone.isGlowing());
        tick(30);
        assertTrue(drone.getLocation().getX() > 10);
        tick(100);
        assertGot("cutscene.drone-stopped");
        assertFalse(drone.isValid());

        run("cutscene edit intro");
        // Slot 22 starts real playback for the player.
        click(22);
        assertTrue(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
    }

    @Test
    void previewsFromAKeyframeKeepCutsceneTimeAndEndWhenTheKeyframesAreGone() {
        Cutscene cs = scene("intro", 3);
        // Keyframe 1 comes at 1 s of cutscene time, where a cue to look down starts.
        cs.getFocusPoints().add(new FocusKeyframe(1, 0, EasingType.LINEAR, new Location(server.getWorld(), 14, 5, 11), "", ""));
        CutsceneEditorManager editor = plugin.getCutsceneEditorManager();
        // Selecting keyframe 1 starts both previews from it, at 1 s of cutscene time, so the focus
        // cue timed at 1 s is already active on the first tick.
        editor.selectCutscene(player, cs);
        editor.setSelectedIndex(player, 1);
        editor.preview(player, cs, PreviewMode.THIRD_PERSON, true);
        editor.preview(player, cs, PreviewMode.FIRST_PERSON, true);
        tick(1);
        ArmorStand drone = entities(ArmorStand.class).stream().filter(ArmorStand::isGlowing).findFirst().orElseThrow();
        // The cue target at y 5 lies far below the path at y 65. The third-person drone's head
        // pitch (radians) and the first-person camera's pitch (degrees) therefore both point
        // steeply down.
        assertTrue(drone.getHeadPose().getX() > 1.0);
        assertTrue(player.getSpectatorTarget().getLocation().getPitch() > 60);

        // With the keyframes gone under running previews, both end on the next tick: the drone is
        // removed and playback stops.
        cs.getKeyframes().clear();
        tick(1);
        assertFalse(drone.isValid());
        assertFalse(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
    }

    @Test
    void undoAndRedoKeyframeEdits() {
        run("cutscene create intro");
        // Two slot-21 adds give two keyframes; slot 32 undoes one and reports the single remaining
        // step, and the saved file drops keyframes.1.
        click(21);
        click(21);
        click(32);
        assertGot("cutscene.editor.undone", "remaining", "1");
        assertEquals(1, plugin.getCutsceneManager().get("intro").getKeyframes().size());
        assertFalse(yaml("cutscenes/intro.yml").contains("keyframes.1"));
        // A right-click on slot 32 redoes the undone add, and the file gets keyframes.1 back.
        click(32, Click.RIGHT);
        assertGot("cutscene.editor.redone");
        assertTrue(yaml("cutscenes/intro.yml").contains("keyframes.1"));
    }

    @Test
    void cloneAndDelete() {
        run("cutscene create intro");
        click(21);
        // Slot 33 opens a dialog. Pressing its first button with no inputs clones into intro_copy,
        // with the display name "intro (copy)" and the keyframe copied.
        click(33);
        player.pressDialogButton(0, Map.of());
        tick(1);
        assertEquals(text("cutscene.gui.settings.title", "id", "intro_copy"), menuTitle());
        YamlConfiguration y = yaml("cutscenes/intro_copy.yml");
        assertEquals("intro (copy)", y.getString("display-name"));
        assertTrue(y.contains("keyframes.0"));
        // A plain click on slot 34 leaves the file in place; only the shift-left click deletes it
        // and returns to the list.
        click(34);
        assertTrue(data("cutscenes/intro_copy.yml").exists());
        click(34, Click.SHIFT_LEFT);
        assertGot("cutscene.deleted", "id", "intro_copy");
        assertFalse(data("cutscenes/intro_copy.yml").exists());
        assertEquals(text("cutscene.gui.list.title"), menuTitle());
    }

    @Test
    void playbackRunsKeyframesAndRestoresThePlayer() {
        Cutscene cs = scene("intro", 3);
        // The cutscene has no display name set, so {cutscene_name} resolves to the id and the sent
        // title reads "Hello intro".
        cs.getKeyframes().get(0).setTitle("Hello {cutscene_name}");
        cs.getKeyframes().get(2).setChatMessage("The end");
        cs.setBossBarTitle("Watching");
        cs.setLocalTime(6000);
        // Actions and commands on keyframe 1 fire when the camera reaches it. The SAY line is sent
        // under the NPC's name, and the TELEPORT moves it to x 3.5.
        cs.getKeyframes().get(1).getActorActions().add(new ActorAction("guard", ActorAction.ActionType.SAY, null, "Hi", 1));
        cs.getKeyframes().get(1).getActorActions().add(new ActorAction("guard", ActorAction.ActionType.TELEPORT, at(3.5, 3.5), "", 1));
        cs.getKeyframes().get(1).setCommands(List.of("player:cutscene list"));
        plugin.getNpcManager().create("guard", at(0.5, 5.5), "Guard");
        // A second player shows that other players are hidden while playback runs, since the
        // default for hiding is on.
        StandInPlayer other = server.join("Bea");
        run("cutscene play intro");
        assertGot("command.cutscene.playing", "id", "intro", "player", "Alex");
        assertEquals(GameMode.SPECTATOR, player.getGameMode());
        assertFalse(player.canSee(other));
        assertTrue(output().contains("title: Hello intro / "));
        // A recovery snapshot is stored when playback starts, and the checks after the end expect
        // it removed.
        assertNotNull(plugin.getDatabase().loadRecoverySnapshot(player.getUniqueId()));
        assertEquals(6000, player.getPlayerTime());
        // DARKNESS is the default fade-in, as the settings test shows when one click moves it to
        // the next mode.
        assertTrue(player.getActivePotionEffects().stream().anyMatch(e -> e.getType() == PotionEffectType.DARKNESS));
        tick(2);
        assertTrue(player.getSpectatorTarget() instanceof ArmorStand);
        assertEquals(1, player.getBossBars().size());
        tick(20);
        assertEquals(14.0, player.getLocation().getX(), 0.5);
        // The wait is capped at 100 ticks, so the test fails rather than hangs if playback never
        // ends.
        for (int i = 0; i < 100 && plugin.getCutscenePlayer().isPlaying(player.getUniqueId()); i++) tick(1);
        assertFalse(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
        assertTrue(output().contains("chat: The end"));
        assertTrue(output().contains("chat: Guard » Hi"));
        // The player:cutscene list command from keyframe 1 ran as the player and listed one
        // cutscene.
        assertGot("command.cutscene.list-header", "count", "1");
        assertEquals(3.5, plugin.getNpcManager().getCurrentLocation("guard").getX());
        // Ending restores everything the cutscene changed: client time back to world time, game
        // mode, position x 0.5, visibility of the other player, no boss bar, no snapshot and no
        // camera stands.
        assertEquals(server.getWorld().getTime(), player.getPlayerTime());
        assertEquals(GameMode.SURVIVAL, player.getGameMode());
        assertEquals(0.5, player.getLocation().getX());
        assertTrue(player.canSee(other));
        assertTrue(player.getBossBars().isEmpty());
        assertNull(plugin.getDatabase().loadRecoverySnapshot(player.getUniqueId()));
        assertTrue(entities(ArmorStand.class).isEmpty());

        run("cutscene play intro");
        tick(2);
        // Sneaking skips at once while allowSkip is on. After the in-memory cutscene is set to
        // disallow skipping, the same sneak leaves playback running.
        player.sneak(true);
        assertFalse(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
        assertEquals(GameMode.SURVIVAL, player.getGameMode());
        player.sneak(false);
        cs.setAllowSkip(false);
        run("cutscene play intro");
        tick(2);
        player.sneak(true);
        assertTrue(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
    }

    @Test
    void stopAndQuitRestoreThePlayer() {
        scene("intro", 2);
        run("cutscene play intro");
        tick(5);
        // Stopping by command sends both the stopped and skipped messages. A second stop finds
        // nothing playing.
        run("cutscene stop");
        assertGot("cutscene.stopped");
        assertGot("cutscene.skipped");
        assertEquals(GameMode.SURVIVAL, player.getGameMode());
        assertEquals(0.5, player.getLocation().getX());
        run("cutscene stop");
        assertGot("command.cutscene.not-playing", "player", "Alex");

        run("cutscene play intro");
        // Quitting mid-playback restores the player and deletes the snapshot at once, so rejoining
        // shows no recovery message.
        server.quit(player);
        assertEquals(GameMode.SURVIVAL, player.getGameMode());
        assertNull(plugin.getDatabase().loadRecoverySnapshot(player.getUniqueId()));
        server.join("Alex");
        assertFalse(output().stream().anyMatch(l -> l.contains(text("cutscene.recovered"))));

        run("cutscene play intro");
        // A shutdown during playback also restores the player and removes the camera stands.
        server.shutdown();
        assertEquals(GameMode.SURVIVAL, player.getGameMode());
        assertTrue(entities(ArmorStand.class).isEmpty());
    }

    @Test
    void joinAfterCrashRecoversThePlayer() throws Exception {
        scene("intro", 2);
        player.setGameMode(GameMode.CREATIVE);
        player.teleport(at(-7.5, 3.5));
        run("cutscene play intro");
        // A crash leaves players.db as it is now: the copy is put back after the server stopped.
        Path db = data("players.db").toPath();
        // The database is copied while the snapshot exists. Shutdown removes the snapshot, so
        // putting the copy back leaves the files as a crash would, with the snapshot still there.
        Path atCrash = Files.copy(db, dir.resolve("at-crash.db"));
        server.shutdown();
        Files.copy(atCrash, db, StandardCopyOption.REPLACE_EXISTING);
        server = new StandInServer(dir.toFile());
        // A fresh server loads the plugin jar from the aldaro.jar system property, or from
        // target/AldaRo.jar if it is unset. On join, the snapshot restores CREATIVE mode and x
        // -7.5 and is then deleted.
        plugin = (AldaRoPlugin) server.loadPlugin(new File(System.getProperty("aldaro.jar", "target/AldaRo.jar")));
        player = server.join("Alex");
        assertGot("cutscene.recovered");
        assertEquals(GameMode.CREATIVE, player.getGameMode());
        assertEquals(-7.5, player.getLocation().getX());
        assertNull(plugin.getDatabase().loadRecoverySnapshot(player.getUniqueId()));
    }
}
