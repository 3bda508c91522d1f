/*
 * Rules under the story NPC jobs: NpcData's clamping, an NPC file read back equal after save, the
 * route loop modes as an NPC walks them, and /npc's error paths.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.MainHand;
import org.junit.jupiter.api.Test;

import ru.aldaro.npc.model.NpcClickBinding;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.NpcMovementMode;
import ru.aldaro.npc.model.NpcPoseMode;
import ru.aldaro.npc.model.NpcWaypoint;
import ru.aldaro.npc.model.RouteLoopMode;
import ru.aldaro.npc.model.SkinConfig;
import ru.aldaro.npc.model.SkinSource;
import ru.aldaro.util.TextUtil;

/**
 * Each test runs on a fresh server and data folder with the op player Alex already joined, so an
 * NPC made in one test never shows up in another.
 */
class NpcRulesIT extends PluginFixture {

    /**
     * All NPC spots and waypoints share height 65 with yaw and pitch 0, so routes differ only in x
     * and z.
     */
    private Location at(double x, double z) {
        return new Location(server.getWorld(), x, 65, z, 0, 0);
    }

    @Test
    void npcDataClampsAndDefaults() {
        NpcData d = new NpcData("guard");
        // Each setter gets one value above its range and one below, and the getter must return the
        // bound: speech radius 2 to 48, scale 0.3 to 3, look radius 1 to 32, move speed 0.2 to 2.5
        // and wander radius 1 to 32.
        d.setSpeechRadius(100);
        assertEquals(48.0, d.getSpeechRadius());
        d.setSpeechRadius(0);
        assertEquals(2.0, d.getSpeechRadius());
        d.setScale(5);
        assertEquals(3.0, d.getScale());
        d.setScale(0.1);
        assertEquals(0.3, d.getScale());
        d.setLookRadius(40);
        assertEquals(32.0, d.getLookRadius());
        d.setLookRadius(0);
        assertEquals(1.0, d.getLookRadius());
        d.setMoveSpeed(3);
        assertEquals(2.5, d.getMoveSpeed());
        d.setMoveSpeed(0);
        assertEquals(0.2, d.getMoveSpeed());
        d.setWanderRadius(50);
        assertEquals(32.0, d.getWanderRadius());
        d.setWanderRadius(0);
        assertEquals(1.0, d.getWanderRadius());
        // ITEM is not a usable NPC body, so the type falls back to MANNEQUIN rather than keeping
        // the given value.
        d.setEntityType(EntityType.ITEM);
        assertEquals(EntityType.MANNEQUIN, d.getEntityType());
        // A blank display name falls back to the NPC id, here "guard".
        d.setDisplayName(" ");
        assertEquals("guard", d.getDisplayName());
        // A negative pause is stored as 0, and the null location and empty text are accepted by
        // the constructor.
        assertEquals(0.0, new NpcWaypoint(null, -1.5, "").getPauseSeconds());
    }

    @Test
    void npcFileReadsBackEqualAfterSave() {
        // Every field is set away from its default, so any field that the save or the load drops
        // would show up as a difference.
        NpcData d = new NpcData("guard");
        d.setDisplayName("<red>Guard");
        d.setDescription("Keeps the gate");
        d.setExtraHologramLines(List.of("one", "two"));
        d.setShowName(false);
        d.setLocation(new Location(server.getWorld(), 1.5, 65, 2.5, 45, 10));
        SkinConfig skin = new SkinConfig(SkinSource.BASE64, "abc|xyz");
        // The cached texture value and signature are set apart from the source string, so both are
        // checked through the round trip.
        skin.setCachedTextureValue("abc");
        skin.setCachedTextureSignature("xyz");
        d.setSkin(skin);
        d.setEntityType(EntityType.VILLAGER);
        d.setBaby(true);
        d.setVillagerProfession("FARMER");
        d.setSpeechRadius(20);
        d.setCapeEnabled(false);
        d.setJacketEnabled(false);
        d.setLeftSleeveEnabled(false);
        d.setRightSleeveEnabled(false);
        d.setLeftPantsEnabled(false);
        d.setRightPantsEnabled(false);
        d.setHatEnabled(false);
        d.setMainHand(MainHand.LEFT);
        d.setPose(NpcPoseMode.SITTING);
        d.setScale(1.5);
        d.setGlowing(true);
        d.setLookAtPlayer(false);
        d.setLookRadius(12);
        d.setCollidable(true);
        d.setClickSound("BLOCK_NOTE_BLOCK_BELL");
        d.setTags(List.of("gate", "town"));
        d.getEquipment().put(EquipmentSlot.HEAD, TextUtil.item(Material.IRON_HELMET, "<red>Helm", "worn"));
        d.getEquipment().put(EquipmentSlot.HAND, TextUtil.item(Material.IRON_SWORD, "Sword"));
        d.setMovementMode(NpcMovementMode.ROUTE);
        d.setMoveSpeed(1.5);
        d.setRouteLoopMode(RouteLoopMode.ONCE);
        d.setWanderRadius(7);
        // Eleven waypoints each get their own pause (0, 0.5 … 5.0), an alternating flag and their
        // own text, so a reordered or lost waypoint fails the compare.
        for (int i = 0; i < 11; i++) d.getWaypoints().add(new NpcWaypoint(at(i, 3), i * 0.5, i % 2 == 0, "say " + i));
        NpcClickBinding bind = new NpcClickBinding();
        bind.setDialogueId("talk");
        bind.setQuestId("quest");
        bind.setCutsceneId("scene");
        bind.setGreetingMessage("Hi {player}");
        bind.setCommands(List.of("say a", "player:help"));
        d.setClickBinding(bind);

        // The NPC returned by get after loadAll is compared field by field through lists, maps and
        // nested models; failures name the path under "npc".
        plugin.getNpcManager().save(d);
        plugin.getNpcManager().loadAll();
        assertSameState(d, plugin.getNpcManager().get("guard"), "npc");
    }

    @Test
    void routeLoopModesVisitWaypointsInTheirOrder() {
        // With three waypoints w0 to w2 and seven lines: LOOP jumps back to w0 after w2, PING_PONG
        // turns at each end without saying the end point twice (w2 then w1), and ONCE stops after
        // w2, so walk runs all 400 ticks and returns only three lines.
        assertEquals(List.of("w0", "w1", "w2", "w0", "w1", "w2", "w0"), walk(RouteLoopMode.LOOP, 7));
        assertEquals(List.of("w0", "w1", "w2", "w1", "w0", "w1", "w2"), walk(RouteLoopMode.PING_PONG, 7));
        assertEquals(List.of("w0", "w1", "w2"), walk(RouteLoopMode.ONCE, 7));
    }

    @Test
    void waypointInAnUnloadedWorldIsSkippedAndLaterNpcsStillWalk() {
        // The "lost" NPC is saved first, with a route point whose world is null; the walker then
        // made in walk must still give its three lines, which shows one bad waypoint does not stop
        // other NPCs.
        NpcData lost = plugin.getNpcManager().create("lost", at(0.5, 4.5), "lost");
        lost.getWaypoints().add(new NpcWaypoint(new Location(null, 3, 65, 3), 0, false, "never"));
        lost.setMovementMode(NpcMovementMode.ROUTE);
        plugin.getNpcManager().save(lost);
        assertEquals(List.of("w0", "w1", "w2"), walk(RouteLoopMode.ONCE, 3));
    }

    @Test
    void npcsInAnUnloadedChunkWaitThereUntilItLoads() {
        run("npc create guard");
        run("npc skin guard mirror");
        // After five ticks the chunk must still be unloaded, so the plugin does not force-load it
        // to keep the NPC there.
        server.getWorld().unloadChunk(0, 0);
        tick(5);
        assertFalse(server.getWorld().isChunkLoaded(0, 0));
        server.getWorld().loadChunk(0, 0);
        // Once the chunk loads again, exactly one entity carries the guard id: the NPC is neither
        // lost nor spawned a second time.
        assertEquals(1, server.getWorld().getEntities().stream()
                .filter(e -> "guard".equals(plugin.getNpcManager().getNpcId(e))).count());
    }

    /** Lets a fresh NPC walk its three-point route for a while; returns the waypoint lines it said on arrival. */
    private List<String> walk(RouteLoopMode mode, int max) {
        // The id comes from the mode, e.g. "walker_ping_pong", so every walk in one test has its
        // own NPC and chat prefix.
        String id = "walker_" + mode.name().toLowerCase();
        NpcData npc = plugin.getNpcManager().create(id, at(0.5, 0.5), id);
        // Waypoints sit at x 2.5, 4.5 and 6.5 on the start's z line, 2 blocks apart, with no
        // pause, and speed is at its 2.5 cap to keep the walk well inside 400 ticks.
        for (int i = 0; i < 3; i++) npc.getWaypoints().add(new NpcWaypoint(at(2.5 + 2 * i, 0.5), 0, false, "w" + i));
        npc.setMovementMode(NpcMovementMode.ROUTE);
        npc.setMoveSpeed(2.5);
        npc.setRouteLoopMode(mode);
        plugin.getNpcManager().save(npc);
        // Clearing here drops the lines from joining and creation, so only lines spoken on the
        // route are counted.
        output().clear();
        List<String> said = new ArrayList<>();
        for (int t = 0; t < 400 && said.size() < max; t++) {
            tick(1);
            // A line such as "chat: walker_loop » w1" keeps the text after its last space, "w1";
            // clearing after each tick stops a line from being counted twice.
            for (String line : output()) if (line.startsWith("chat: " + id + " » ")) said.add(line.substring(line.lastIndexOf(' ') + 1));
            output().clear();
        }
        // Deleting stops this walker before the next walk call in the same test starts.
        plugin.getNpcManager().delete(id);
        return said;
    }

    @Test
    void npcCommandErrorPaths() {
        // guard has to exist for the already-exists and clone cases.
        run("npc create guard");
        // An expectation is either a bare message key or "key|name|value", which is split into the
        // key and one placeholder pair.
        Map<String, String> playerCases = new LinkedHashMap<>();
        playerCases.put("npc create", "command.npc.usage-create");
        playerCases.put("npc create b@d", "invalid-id");
        playerCases.put("npc create guard", "npc.already-exists|id|guard");
        playerCases.put("npc clone guard b@d", "invalid-id");
        playerCases.put("npc clone guard guard", "npc.already-exists|id|guard");
        playerCases.put("npc skin guard cape", "command.npc.skin-types");
        playerCases.put("npc morph guard item", "command.npc.morph-living");
        playerCases.put("npc morph guard dragonfly", "command.npc.morph-unknown|type|dragonfly");
        playerCases.put("npc dance", "command.npc.subcommands");
        for (String sub : List.of("edit", "skin ghost nick", "morph ghost cow", "align", "respawn", "kill",
                "movehere", "tp", "route", "clone ghost copy", "delete")) {
            // A bare subcommand gets " ghost" appended, e.g. "npc kill ghost", while entries that
            // already hold arguments run as written, e.g. "npc clone ghost copy".
            playerCases.put("npc " + (sub.contains(" ") ? sub : sub + " ghost"), "not-found|id|ghost");
        }
        playerCases.forEach((command, expect) -> {
            run(command);
            String[] p = expect.split("\\|");
            String want = p.length > 1 ? text(p[0], p[1], p[2]) : text(p[0]);
            // contains is used because text returns the message without its prefix.
            assertTrue(lastOutput().contains(want), command + " -> " + lastOutput());
        });

        List<String> console = new ArrayList<>();
        // The console sender records each message as plain text, so the player-only reply can be
        // compared with the same text the player would get.
        CommandSender sender = server.createCommandSender(c -> console.add(PlainTextComponentSerializer.plainText().serialize(c)));
        // Each of these needs the sender to be a player in the world, bare "npc" included, and
        // must answer player-only.
        for (String command : List.of("npc", "npc create x", "npc edit guard", "npc movehere guard", "npc tp guard",
                "npc route guard", "npc clone guard copy")) {
            server.dispatchCommand(sender, command);
            assertTrue(console.getLast().contains(text("player-only")), command + " -> " + console.getLast());
        }

        // After op is removed, delete must be refused: guard stays the only NPC in memory, and
        // guard.yml stays the only file in npcs.
        player.setOp(false);
        run("npc delete guard");
        assertEquals(List.of("guard"), plugin.getNpcManager().getAll().stream().map(NpcData::getId).toList());
        assertEquals(List.of("guard.yml"), List.of(data("npcs").list()));
    }
}
