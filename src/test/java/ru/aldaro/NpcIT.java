/*
 * B. Story NPCs: browsing, creating and editing them through /npc and the editor menus, skins,
 * movement and routes, positioning, respawning, cloning, and a player talking to one.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.destroystokyo.paper.profile.ProfileProperty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Pose;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.npc.model.NpcMovementMode;
import standin.entity.StandInPlayer;
import standin.entity.StandInPlayer.Click;
import standin.skin.SkinService;

/**
 * Tests drive /npc and the editor menus by slot, then check the saved npcs/<id>.yml and the NPC's
 * entities in the world.
 */
class NpcIT extends PluginFixture {

    private List<Entity> bodies(String id) {
        // An NPC can own several entities, such as a mannequin with a TextDisplay for hologram
        // lines or one body per viewer under a mirror skin, so all with a matching NPC id are
        // collected; calling equals on id keeps a null NPC id from throwing.
        return server.getWorld().getEntities().stream()
                .filter(e -> id.equals(plugin.getNpcManager().getNpcId(e))).toList();
    }

    private Mannequin mannequin(String id) {
        // orElseThrow fails the test when no Mannequin is found, as after a morph to another
        // entity type.
        return (Mannequin) bodies(id).stream().filter(e -> e instanceof Mannequin).findFirst().orElseThrow();
    }

    private Location at(double x, double z) {
        return new Location(server.getWorld(), x, 65, z, 0, 0);
    }

    @Test
    void browserListsSearchesAndFilters() {
        run("npc create guard");
        run("npc create baker");
        plugin.getNpcManager().get("baker").setMovementMode(NpcMovementMode.WANDER);
        run("npc");
        assertEquals(text("npc.browser.title"), menuTitle());
        assertNotNull(slot(11));
        // Slot 3 asks for a search text; after "gua" only guard is listed.
        click(3);
        answer("gua");
        tick(1);
        assertTrue(itemName(10).contains("guard"));
        assertNull(slot(11));
        // A right-click on slot 3 drops the search, and six clicks on slot 5 step the filter to
        // one that leaves only baker, the WANDER NPC.
        click(3, Click.RIGHT);
        for (int i = 0; i < 6; i++) click(5);
        assertTrue(itemName(10).contains("baker"));
        assertNull(slot(11));
        player.teleport(at(9.5, 9.5));
        // Shift-right on an entry moves that NPC to the player, so x 9.5 lands in the file.
        click(10, Click.SHIFT_RIGHT);
        assertEquals(9.5, yaml("npcs/baker.yml").getDouble("location.x"));
    }

    @Test
    void createWritesFileAndSpawnsMannequin() {
        player.teleport(at(10.5, 3.5));
        // The NPC is placed at the player's location, and the rest of the command line becomes the
        // display name with its tags kept.
        run("npc create guard <red>Town Guard");
        YamlConfiguration y = yaml("npcs/guard.yml");
        assertEquals("<red>Town Guard", y.getString("display-name"));
        assertEquals(10.5, y.getDouble("location.x"));
        assertEquals(EntityType.MANNEQUIN, bodies("guard").getFirst().getType());
        assertGot("npc.created", "id", "guard");

        run("npc");
        // Slot 48 asks for an id, creates that NPC and opens its editor.
        click(48);
        answer("baker");
        tick(1);
        assertTrue(data("npcs/baker.yml").exists());
        assertEquals(text("npc.edit.title", "id", "baker"), menuTitle());
    }

    @Test
    void editorOpensByCommandAndBySneakClick() {
        run("npc create guard");
        run("npc edit guard");
        assertEquals(text("npc.edit.title", "id", "guard"), menuTitle());
        player.closeInventory();
        // A sneaking right-click on the body opens the editor.
        player.sneak(true);
        player.rightClickEntity(bodies("guard").getFirst());
        assertEquals(text("npc.edit.title", "id", "guard"), menuTitle());
    }

    @Test
    void appearanceMenuSavesAndRespawns() {
        run("npc create guard");
        run("npc edit guard");
        // The first click opens the appearance menu; the clicks after it set name, hologram lines,
        // pose, scale, glow, the hat skin part and tags, as the file checks confirm.
        click(10);
        click(10);
        answer("<blue>Bob");
        tick(1);
        click(12);
        // Hologram text splits on ";;" into lines, and tags below split on commas with spaces
        // trimmed.
        answer("Line one;;Line two");
        tick(1);
        click(14);
        click(15, Click.RIGHT);
        click(16);
        click(21, Click.RIGHT);
        click(23);
        answer("town, guards");
        tick(1);
        YamlConfiguration y = yaml("npcs/guard.yml");
        assertEquals("<blue>Bob", y.getString("display-name"));
        assertEquals(List.of("Line one", "Line two"), y.getStringList("extra-hologram-lines"));
        // The file says CROUCHING while the body reports Pose.SNEAKING, so stored pose names are
        // mapped onto entity poses.
        assertEquals("CROUCHING", y.getString("pose"));
        assertEquals(1.1, y.getDouble("scale"), 1e-9);
        assertTrue(y.getBoolean("glowing"));
        assertFalse(y.getBoolean("skin-parts.hat"));
        assertEquals(List.of("town", "guards"), y.getStringList("tags"));
        Mannequin body = mannequin("guard");
        assertTrue(body.isGlowing());
        assertEquals(Pose.SNEAKING, body.getPose());
        // The extra hologram lines add a TextDisplay beside the mannequin.
        assertTrue(bodies("guard").stream().anyMatch(e -> e instanceof TextDisplay));
    }

    @Test
    void skinByNickUrlAndBase64() throws Exception {
        run("npc create guard");
        // A nick skin is applied after one tick and recorded with source NICK.
        server.dispatchCommand(server.getConsoleSender(), "npc skin guard nick Notch");
        tick(1);
        assertEquals("Notch", mannequin("guard").getProfile().profile().getName());
        assertEquals("NICK", yaml("npcs/guard.yml").getString("skin.source"));

        // A local SkinService answers the URL upload; its url() replaces npc.mineskin-url, and the
        // finally block stops it even when the loop throws.
        SkinService service = new SkinService(0);
        try {
            plugin.getConfig().set("npc.mineskin-url", service.url());
            run("npc skin guard url http://skins.test/guard.png");
            assertGot("npc.skin-updating", "id", "guard");
            // The URL skin arrives after the command returns, so the loop polls up to 200 times,
            // sleeping 10 ms and ticking once each round, about two seconds at most, until
            // cached-value appears.
            for (int i = 0; i < 200 && !yaml("npcs/guard.yml").contains("skin.cached-value"); i++) {
                Thread.sleep(10);
                tick(1);
            }
        } finally {
            service.stop();
        }
        YamlConfiguration y = yaml("npcs/guard.yml");
        assertEquals("URL", y.getString("skin.source"));
        String texture = y.getString("skin.cached-value");
        // The cached texture is Base64 whose decoded text holds the source URL, and the body's
        // textures property carries the same value.
        assertTrue(new String(Base64.getDecoder().decode(texture)).contains("http://skins.test/guard.png"));
        assertEquals(texture, textures(mannequin("guard")).getValue());

        // A base64 argument is split at | into value and signature, both stored and applied to the
        // body.
        run("npc skin guard base64 abc|xyz");
        tick(1);
        y = yaml("npcs/guard.yml");
        assertEquals("abc", y.getString("skin.cached-value"));
        assertEquals("xyz", y.getString("skin.cached-signature"));
        assertEquals("xyz", textures(mannequin("guard")).getSignature());

        // A mirror skin hides the shared body and shows Alex one with his own profile; when Bea
        // joins a second body appears, and it goes when she quits.
        run("npc skin guard mirror");
        Mannequin own = mannequin("guard");
        assertFalse(own.isVisibleByDefault());
        assertTrue(player.canSee(own));
        assertEquals("Alex", own.getProfile().profile().getName());
        StandInPlayer bea = server.join("Bea");
        assertEquals(2, bodies("guard").size());
        server.quit(bea);
        assertEquals(1, bodies("guard").size());

        // Deleting just after a skin change and ticking once checks that the file stays gone.
        run("npc create ghost");
        run("npc skin ghost base64 abc|xyz");
        run("npc delete ghost");
        tick(1);
        assertFalse(data("npcs/ghost.yml").exists());
    }

    private static ProfileProperty textures(Mannequin body) {
        // Paper keeps skin data in the profile property named textures.
        return body.getProfile().profile().getProperties().stream()
                .filter(p -> p.getName().equals("textures")).findFirst().orElseThrow();
    }

    @Test
    void morphByCommandAndBabyByMenu() {
        run("npc create guard");
        // Morphing replaces the mannequin with an entity of the given type, named in upper case in
        // the reply.
        run("npc morph guard villager");
        assertGot("command.npc.morph-done", "id", "guard", "type", "VILLAGER");
        assertEquals(EntityType.VILLAGER, bodies("guard").getFirst().getType());
        run("npc edit guard");
        click(14);
        assertEquals(text("npc.entity-type.title", "id", "guard"), menuTitle());
        // In the entity-type menu slot 6 makes the NPC a baby, saved to the file and applied to
        // the Ageable body.
        click(6);
        YamlConfiguration y = yaml("npcs/guard.yml");
        assertEquals("VILLAGER", y.getString("entity-type"));
        assertTrue(y.getBoolean("baby"));
        assertFalse(((Ageable) bodies("guard").getFirst()).isAdult());
    }

    @Test
    void equipmentPlacedInMenuIsSavedOnClose() {
        run("npc create guard");
        run("npc edit guard");
        click(11);
        // The helmet goes from the cursor into slot 10 of the equipment menu and is written to
        // equipment.HEAD and onto the body when the menu closes.
        player.setItemOnCursor(new ItemStack(Material.DIAMOND_HELMET));
        click(10);
        player.closeInventory();
        assertEquals(Material.DIAMOND_HELMET, yaml("npcs/guard.yml").getItemStack("equipment.HEAD").getType());
        assertEquals(Material.DIAMOND_HELMET,
                ((LivingEntity) bodies("guard").getFirst()).getEquipment().getItem(EquipmentSlot.HEAD).getType());
    }

    @Test
    void clickBindingsAreSaved() {
        run("npc create guard");
        run("npc edit guard");
        // Slot 13 opens the click-binding menu; the clicks after it choose dialogue intro, a
        // greeting, a sound and two commands.
        click(13);
        click(10);
        click(51);
        answer("intro");
        tick(1);
        click(14);
        answer("Hello {player}");
        tick(1);
        click(15);
        click(11);
        click(16);
        // Commands split on ";;"; the player: prefix is kept as written, and in the last test it
        // makes a command run as the clicking player.
        answer("say hi;;player:help");
        tick(1);
        YamlConfiguration y = yaml("npcs/guard.yml");
        assertEquals("intro", y.getString("click-binding.dialogue-id"));
        assertEquals("Hello {player}", y.getString("click-binding.greeting-message"));
        assertEquals("ENTITY_VILLAGER_AMBIENT", y.getString("click-sound"));
        assertEquals(List.of("say hi", "player:help"), y.getStringList("click-binding.commands"));
    }

    @Test
    void movementMenuSavesSettings() {
        run("npc create guard");
        run("npc edit guard");
        // Slot 12 opens the movement menu; the clicks in it set mode, speed, loop mode, wander
        // radius and speech radius, and the right-click on 15 adds a waypoint at the player's
        // position.
        click(12);
        click(10);
        click(11, Click.RIGHT);
        click(12);
        click(13);
        answer("10");
        tick(1);
        click(22);
        answer("20");
        tick(1);
        click(15, Click.RIGHT);
        YamlConfiguration y = yaml("npcs/guard.yml");
        assertEquals("ROUTE", y.getString("movement.mode"));
        assertEquals(1.1, y.getDouble("movement.speed"), 1e-9);
        assertEquals("PING_PONG", y.getString("movement.loop-mode"));
        assertEquals(10.0, y.getDouble("movement.wander-radius"));
        assertEquals(20.0, y.getDouble("speech-radius"));
        assertTrue(y.contains("movement.waypoints.0.location"));
        // Shift-left on slot 16 clears the waypoints.
        click(16, Click.SHIFT_LEFT);
        assertFalse(yaml("npcs/guard.yml").contains("movement.waypoints.0"));
    }

    @Test
    void routeWandRecordsWaypointsAndOffersLoopMode() {
        run("npc create guard");
        run("npc route guard");
        assertGot("npc.route-editor-on", "id", "guard");
        // The route command hands over a blaze rod wand, which the player can't drop.
        assertEquals(Material.BLAZE_ROD, player.getInventory().getItemInMainHand().getType());
        assertFalse(player.dropHeld());
        // A right-click on block (5, 64, 5) records a waypoint at x 5.5 and y 65: the block's
        // centre, one above the clicked block.
        player.useItem(true, server.getWorld().getBlockAt(5, 64, 5));
        tick(10);
        // While the editor is on, particles preview the route over the ticks.
        assertTrue(player.getParticleCount() > 0);
        player.useItem(true, server.getWorld().getBlockAt(10, 64, 5));
        assertGot("npc.waypoint-added", "id", "guard", "index", "2");
        // A left-click in the air ends the editor, takes back the wand and shows a dialog whose
        // first button sets ROUTE with PING_PONG.
        player.useItem(false, null);
        assertGot("npc.route-editor-off");
        assertEquals(Material.AIR, player.getInventory().getItemInMainHand().getType());
        player.pressDialogButton(0, Map.of());
        tick(1);
        YamlConfiguration y = yaml("npcs/guard.yml");
        assertEquals(5.5, y.getDouble("movement.waypoints.0.location.x"));
        assertEquals(65.0, y.getDouble("movement.waypoints.0.location.y"));
        assertEquals(10.5, y.getDouble("movement.waypoints.1.location.x"));
        assertEquals("ROUTE", y.getString("movement.mode"));
        assertEquals("PING_PONG", y.getString("movement.loop-mode"));
    }

    @Test
    void waypointEditorChangesOneWaypoint() {
        run("npc create guard");
        run("npc edit guard");
        click(12);
        click(15, Click.RIGHT);
        player.teleport(at(6.5, 0.5));
        click(15, Click.RIGHT);
        click(14);
        // Slot 14 opens the route list; the waypoint editor reached from slot 10 writes its pause,
        // text and stop setting to waypoint 1.
        assertEquals(text("npc.route-list.title", "id", "guard"), menuTitle());
        click(10);
        click(11);
        answer("3.5");
        tick(1);
        click(12);
        answer("Hello there");
        tick(1);
        click(13);
        click(14, Click.RIGHT);
        YamlConfiguration y = yaml("npcs/guard.yml");
        assertEquals(6.5, y.getDouble("movement.waypoints.0.location.x"));
        assertEquals(3.5, y.getDouble("movement.waypoints.1.pause-seconds"));
        assertEquals("Hello there", y.getString("movement.waypoints.1.say-text"));
        assertFalse(y.getBoolean("movement.waypoints.1.stop-at-point"));
        click(16, Click.SHIFT_LEFT);
        assertFalse(yaml("npcs/guard.yml").contains("movement.waypoints.1"));
    }

    @Test
    void moveHereTeleportAndAlign() {
        run("npc create guard");
        player.teleport(new Location(server.getWorld(), 7.3, 65.4, -2.2, 100, 20));
        // movehere puts the body exactly where the player stands, 7.3 not rounded.
        run("npc movehere guard");
        assertGot("npc.moved-here", "id", "guard");
        assertEquals(7.3, bodies("guard").getFirst().getLocation().getX(), 1e-9);
        // align snaps to the block centre (7.3 to 7.5, -2.2 to -2.5), y 65.4 down to 65, yaw 100
        // to 90 and pitch 20 to 0.
        run("npc align guard");
        Location loc = plugin.getNpcManager().get("guard").getLocation();
        assertEquals(new Location(server.getWorld(), 7.5, 65, -2.5, 90, 0), loc);
        assertEquals(90.0, yaml("npcs/guard.yml").getDouble("location.yaw"));
        player.teleport(at(0.5, 0.5));
        // tp moves the player to the NPC's aligned spot, x 7.5.
        run("npc tp guard");
        assertEquals(7.5, player.getLocation().getX());
        assertGot("npc.teleported", "id", "guard");
    }

    @Test
    void killAndRespawnKeepTheFile() {
        run("npc create guard");
        // kill removes the bodies but keeps the file, and respawn brings one body back.
        run("npc kill guard");
        assertTrue(bodies("guard").isEmpty());
        assertTrue(data("npcs/guard.yml").exists());
        run("npc respawn guard");
        assertEquals(1, bodies("guard").size());
        assertGot("command.npc.respawned", "id", "guard");

        // An NPC made with no player near it gets no body; once the player stands 10 blocks away,
        // its body spawns.
        plugin.getNpcManager().create("far", at(500.5, 500.5), null);
        assertTrue(bodies("far").isEmpty());
        player.teleport(at(500.5, 510.5));
        assertEquals(1, bodies("far").size());
    }

    @Test
    void cloneListAndDelete() {
        run("npc create guard <red>Guard");
        player.teleport(at(4.5, 4.5));
        // clone copies the source's settings but places the copy at the player's location, x 4.5.
        run("npc clone guard guard2");
        assertGot("npc.cloned", "source", "guard", "target", "guard2");
        assertEquals("<red>Guard", yaml("npcs/guard2.yml").getString("display-name"));
        assertEquals(4.5, yaml("npcs/guard2.yml").getDouble("location.x"));
        assertEquals(1, bodies("guard2").size());
        run("npc list");
        assertGot("command.npc.list-header", "count", "2");
        // The list shows the name without tags, and a new NPC's movement mode is STATIC.
        assertGot("command.npc.list-item", "id", "guard2", "name", "Guard",
                "mode", plugin.getMessages().enumName(player, NpcMovementMode.STATIC));
        run("npc delete guard2");
        assertGot("npc.deleted", "id", "guard2");
        assertFalse(data("npcs/guard2.yml").exists());
        assertTrue(bodies("guard2").isEmpty());
        // Tab completion matches subcommands and NPC ids by prefix; guard2 is gone after the
        // delete, so "npc tp g" offers only guard.
        assertEquals(List.of("clone"), server.getCommandMap().tabComplete(player, "npc cl"));
        assertEquals(List.of("guard"), server.getCommandMap().tabComplete(player, "npc tp g"));
    }

    @Test
    void playerClickingNpcGetsGreetingCommandsAndCutscene() {
        run("npc create guard <gold>Guard");
        Cutscene cs = plugin.getCutsceneManager().create("intro");
        cs.getKeyframes().add(new CameraKeyframe(at(3, 3), 1.0));
        var bind = plugin.getNpcManager().get("guard").getClickBinding();
        bind.setGreetingMessage("Hello {player}");
        bind.setCommands(List.of("player:npc list"));
        bind.setCutsceneId("intro");
        // Without op the player needs aldaro.npc for the bound "player:npc list" command, whose
        // reply is checked below.
        player.setOp(false);
        player.setPermission("aldaro.npc", true);
        // One right-click plays the click sound, shows the greeting with the display name's tags
        // stripped and {player} filled, runs the command as the player and starts the cutscene in
        // spectator mode.
        player.rightClickEntity(bodies("guard").getFirst());
        assertTrue(output().stream().anyMatch(l -> l.startsWith("sound:") && l.endsWith("entity.villager.yes")), output()::toString);
        assertTrue(output().stream().anyMatch(l -> l.endsWith("Guard » Hello Alex")), output()::toString);
        assertGot("command.npc.list-header", "count", "1");
        assertTrue(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
        assertEquals(GameMode.SPECTATOR, player.getGameMode());

        plugin.getCutscenePlayer().stop(player, false, true);
        plugin.getDialogueManager().create("talk");
        bind.setDialogueId("talk");
        // The interaction cooldown is set to 0 ms so this second right-click, just after the
        // first, is not held back by it.
        plugin.getConfig().set("npc.interact-cooldown-ms", 0);
        player.rightClickEntity(bodies("guard").getFirst());
        assertNotNull(player.getDialog());
        // With a dialogue bound, the click opens it and the still-bound cutscene doesn't start.
        assertFalse(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
    }
}
