/*
 * Seeds a linked demo set around the first world's spawn: a sphere trigger, a patrolling guide
 * NPC, an intro cutscene, a quest and a branching dialogue. The objects refer to each other only
 * by string ids ("spawn_guide", "spawn_intro", "first_steps", "spawn_welcome"), so renaming one
 * means changing every place that names it. The ground point found for the NPC anchors every other
 * position. All texts are looked up per key in the server locale, and each object is handed to its
 * manager's save; the NPC is also spawned at once.
 */
package ru.aldaro.demo;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.ActorAction;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.EasingType;
import ru.aldaro.cutscene.model.FadeMode;
import ru.aldaro.cutscene.model.InterpolationType;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.dialogue.model.DialogueAction;
import ru.aldaro.dialogue.model.DialogueCondition;
import ru.aldaro.dialogue.model.DialogueDisplayMode;
import ru.aldaro.dialogue.model.DialogueNode;
import ru.aldaro.dialogue.model.DialogueOption;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.NpcMovementMode;
import ru.aldaro.npc.model.NpcWaypoint;
import ru.aldaro.npc.model.RouteLoopMode;
import ru.aldaro.npc.model.SkinConfig;
import ru.aldaro.npc.model.SkinSource;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.quest.model.QuestObjective;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.trigger.model.TriggerShape;
import ru.aldaro.util.Messages;

/**
 * Creates a starter set of content near the spawn of the first world:
 * a trigger, a guide NPC, an intro cutscene, a quest, and a greeting dialogue
 * linking them together.
 *
 * <p>The trigger is created only when there are no triggers yet; the rest is
 * created only when there are no NPCs, cutscenes, dialogues and quests, so
 * existing content is never overwritten. Texts are resolved via {@link Messages}
 * in the server locale.
 */
public final class DemoContentBootstrap {

    /**
     * Used only to reach the managers, messages and logger; the class keeps no other state.
     */
    private final AldaRoPlugin plugin;

    public DemoContentBootstrap(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each part checks its manager first, so once the managers report content a later call adds
     * nothing.
     */
    public void ensureDemoCreated() {
        // With no loaded world there is nowhere to place content, so the method returns without
        // doing anything.
        World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst();
        if (world == null) return;
        Messages m = plugin.getMessages();
        String loc = m.getServerLocale();
        Location spawn = world.getSpawnLocation();

        // The NPC stands 3.5 blocks along x and 2.5 along z from spawn, on the ground there or at
        // spawn height as fallback; spawn (100, 64, 200) gives x 103.5, z 202.5.
        Location npcLoc = findGround(world, spawn.getX() + 3.5, spawn.getZ() + 2.5, spawn.getY());

        // Trigger: a sphere near spawn that shows a message and plays a sound.
        if (plugin.getTriggerManager().getAll().isEmpty()) {
            TriggerData plaza = new TriggerData("spawn_plaza");
            plaza.setDisplayName(m.rawLocale(loc, "demo.trigger.display-name"));
            plaza.setShape(TriggerShape.SPHERE);
            // The trigger centre is 6 blocks back on x and 4 on z from the NPC, at its height;
            // with the NPC at (103.5, 65, 202.5) that is (97.5, 65, 198.5), and radius 4 makes a
            // ball around it.
            plaza.setCenter(world.getName(), npcLoc.getX() - 6, npcLoc.getY(), npcLoc.getZ() - 4);
            plaza.setRadius(4.0);
            // Not once per player, so anyone re-entering gets the message and sound again, limited
            // only by the 30-second cooldown.
            plaza.setOncePerPlayer(false);
            plaza.setCooldownSeconds(30);
            plaza.setMessage(m.rawLocale(loc, "demo.trigger.message"));
            plaza.setSound("ENTITY_EXPERIENCE_ORB_PICKUP");
            plugin.getTriggerManager().save(plaza);
        }

        // Independent of the trigger check: all four managers must be empty, so a server with even
        // one NPC, cutscene, dialogue or quest gets none of the remaining demo objects.
        boolean allEmpty = plugin.getNpcManager().getAll().isEmpty()
                && plugin.getCutsceneManager().getAll().isEmpty()
                && plugin.getDialogueManager().getAll().isEmpty()
                && plugin.getQuestManager().getAll().isEmpty();
        if (!allEmpty) return;

        // NPC: the demo guide, set to patrol between two waypoints.
        // Facing is set on npcLoc before it is given to the NPC and cloned into the first
        // waypoint, so both carry it.
        npcLoc.setYaw(145f);
        npcLoc.setPitch(0f);
        NpcData guide = new NpcData("spawn_guide");
        guide.setDisplayName(m.rawLocale(loc, "demo.npc.display-name"));
        guide.setDescription(m.rawLocale(loc, "demo.npc.description"));
        guide.setExtraHologramLines(List.of(
                m.rawLocale(loc, "demo.npc.hologram")
        ));
        guide.setLocation(npcLoc);
        guide.setSkin(new SkinConfig(SkinSource.NICK, "Notch"));
        guide.setLookAtPlayer(true);
        guide.setLookRadius(10.0);
        guide.setMovementMode(NpcMovementMode.ROUTE);
        guide.setMoveSpeed(0.85);
        guide.setRouteLoopMode(RouteLoopMode.PING_PONG);
        guide.getEquipment().put(EquipmentSlot.HAND,
                new ItemStack(Material.SPYGLASS));
        // The first waypoint is a copy of the standing point, so the route starts where the NPC
        // spawns and the waypoint does not share the npcLoc instance.
        guide.getWaypoints().add(new NpcWaypoint(npcLoc.clone(), 4.0, ""));
        // The second waypoint is 3 blocks along x and 1.5 back on z from the NPC, grounded the
        // same way, with the NPC's height as fallback.
        Location wp2 = findGround(world, npcLoc.getX() + 3.0, npcLoc.getZ() - 1.5, npcLoc.getY());
        guide.getWaypoints().add(new NpcWaypoint(wp2, 3.0,
                m.rawLocale(loc, "demo.npc.waypoint-say")));
        // Only the id string is stored; the dialogue with this id is built at the end of this
        // method.
        guide.getClickBinding().setDialogueId("spawn_welcome");
        guide.setTags(m.listLocale(loc, "demo.npc.tags"));
        // Saved and then spawned right away, so the guide is in the world immediately.
        plugin.getNpcManager().save(guide);
        plugin.getNpcManager().spawn(guide);

        // Cutscene: a short 5-keyframe flythrough ending close to the guide.
        Cutscene intro = new Cutscene("spawn_intro");
        intro.setDisplayName(m.rawLocale(loc, "demo.cutscene.display-name"));
        intro.setAllowSkip(true);
        intro.setHideOtherPlayers(true);
        intro.setFadeInMode(FadeMode.DARKNESS);
        intro.setFadeOutMode(FadeMode.DARKNESS);
        intro.setBossBarTitle(m.rawLocale(loc, "demo.cutscene.bossbar"));
        // The keyframe durations add up to 16 seconds. The last row is computed so that adding
        // spawn back puts the camera at the NPC's x minus 4 and z minus 4; with the NPC at (103.5,
        // 65, 202.5) the last camera point is (99.5, 67.2, 198.5).
        double[][] offsets = { // x from spawn, y above npc, z from spawn, seconds
                {-10, 8, -10, 3.5}, {12, 12, -8, 3.5}, {14, 10, 12, 3.5},
                {-8, 7, 14, 3.0}, {npcLoc.getX() - spawn.getX() - 4, 2.2, npcLoc.getZ() - spawn.getZ() - 4, 2.5}};
        // One look target, two blocks above the NPC's feet, is shared as the same Location
        // instance by every keyframe, so each shot aims at the guide.
        Location centerLook = npcLoc.clone().add(0, 2, 0);
        for (int i = 0; i < offsets.length; i++) {
            double[] off = offsets[i];
            Location camLoc = new Location(world, spawn.getX() + off[0], npcLoc.getY() + off[1], spawn.getZ() + off[2]);
            CameraKeyframe kf = new CameraKeyframe(camLoc, off[3]);
            kf.setInterpolation(InterpolationType.CATMULL_ROM);
            kf.setEasing(EasingType.EASE_IN_OUT);
            kf.setLookAtLocation(centerLook);
            // Extras are tied to indexes: the first keyframe has the title, subtitle and sound,
            // the third makes the guide swing, and the fifth, the close-up, makes it speak;
            // reordering the offsets means updating these indexes.
            if (i == 0) {
                kf.setTitle(m.rawLocale(loc, "demo.cutscene.title"));
                kf.setSubtitle(m.rawLocale(loc, "demo.cutscene.subtitle"));
                kf.setSound("UI_TOAST_CHALLENGE_COMPLETE");
            } else if (i == 2) {
                kf.setActionBar(m.rawLocale(loc, "demo.cutscene.actionbar"));
                // The actor is addressed by the NPC id saved above.
                kf.getActorActions().add(new ActorAction("spawn_guide", ActorAction.ActionType.SWING, null, "", 1.0));
            } else if (i == 4) {
                kf.getActorActions().add(new ActorAction("spawn_guide", ActorAction.ActionType.SAY, null,
                        m.rawLocale(loc, "demo.cutscene.actor-say"), 1.0));
            }
            intro.getKeyframes().add(kf);
        }
        plugin.getCutsceneManager().save(intro);

        // Quest: watch the intro, then talk to the guide.
        Quest tour = new Quest("first_steps");
        tour.setDisplayName(m.rawLocale(loc, "demo.quest.display-name"));
        tour.setDescription(m.rawLocale(loc, "demo.quest.description"));
        // Objectives point at the cutscene and NPC by id string, each needing a count of 1.
        tour.getObjectives().add(new QuestObjective("watch_intro", "watch_cutscene",
                "spawn_intro", 1, m.rawLocale(loc, "demo.quest.obj-watch")));
        tour.getObjectives().add(new QuestObjective("talk_guide", "talk_npc",
                "spawn_guide", 1, m.rawLocale(loc, "demo.quest.obj-talk")));
        // Reward totals 120 XP, 3 emeralds and one compass.
        tour.getReward().setXp(120);
        tour.getReward().getItems().add(new ItemStack(Material.EMERALD, 3));
        tour.getReward().getItems().add(new ItemStack(Material.COMPASS, 1));
        tour.getReward().setCompletionTitle(m.rawLocale(loc, "demo.quest.completion-title"));
        plugin.getQuestManager().save(tour);

        // Dialogue: branching choices wired to the cutscene + quest.
        Dialogue dlg = new Dialogue("spawn_welcome");
        dlg.setDisplayName(m.rawLocale(loc, "demo.dialogue.display-name"));
        dlg.setDisplayMode(DialogueDisplayMode.NATIVE_DIALOG);
        // Must equal the key the start node is stored under below.
        dlg.setStartNodeId("start");

        DialogueNode start = new DialogueNode("start");
        start.setSpeakerName("<gold>{npc}</gold>");
        start.setLines(m.listLocale(loc, "demo.dialogue.start-lines"));
        DialogueOption optCutscene = new DialogueOption("show_spawn");
        optCutscene.setLabel(m.rawLocale(loc, "demo.dialogue.opt-cutscene-label"));
        optCutscene.setTooltip(m.rawLocale(loc, "demo.dialogue.opt-cutscene-tooltip"));
        optCutscene.getActions().add(new DialogueAction(DialogueAction.ActionType.PLAY_CUTSCENE, "spawn_intro"));
        DialogueOption optQuest = new DialogueOption("take_quest");
        optQuest.setLabel(m.rawLocale(loc, "demo.dialogue.opt-quest-label"));
        optQuest.setTooltip(m.rawLocale(loc, "demo.dialogue.opt-quest-tooltip"));
        // Gated by a QUEST_NOT_STARTED condition on "first_steps"; its actions are listed so the
        // quest starts first and the dialogue then moves to the quest_taken node.
        optQuest.getConditions().add(new DialogueCondition(
                DialogueCondition.ConditionType.QUEST_NOT_STARTED, "first_steps"));
        optQuest.getActions().add(new DialogueAction(DialogueAction.ActionType.START_QUEST, "first_steps"));
        optQuest.getActions().add(new DialogueAction(DialogueAction.ActionType.GOTO_NODE, "quest_taken"));
        DialogueOption optBye = new DialogueOption("bye");
        optBye.setLabel(m.rawLocale(loc, "demo.dialogue.opt-bye-label"));
        // CLOSE takes no argument, hence the empty string.
        optBye.getActions().add(new DialogueAction(DialogueAction.ActionType.CLOSE, ""));
        start.setOptions(List.of(optCutscene, optQuest, optBye));

        DialogueNode questTaken = new DialogueNode("quest_taken");
        questTaken.setSpeakerName("<gold>{npc}</gold>");
        questTaken.setLines(m.listLocale(loc, "demo.dialogue.quest-taken-lines"));
        DialogueOption launchNow = new DialogueOption("launch_now");
        launchNow.setLabel(m.rawLocale(loc, "demo.dialogue.opt-launch-now"));
        launchNow.getActions().add(new DialogueAction(DialogueAction.ActionType.PLAY_CUTSCENE, "spawn_intro"));
        DialogueOption later = new DialogueOption("later");
        later.setLabel(m.rawLocale(loc, "demo.dialogue.opt-later"));
        later.getActions().add(new DialogueAction(DialogueAction.ActionType.CLOSE, ""));
        questTaken.setOptions(List.of(launchNow, later));

        // Map keys equal the node ids, and "start" matches setStartNodeId, so the entry point
        // resolves.
        dlg.getNodes().put("start", start);
        dlg.getNodes().put("quest_taken", questTaken);
        plugin.getDialogueManager().save(dlg);

        // Logs the NPC's ground position with one decimal per axis.
        plugin.getLogger().info("Created starter AldaRo demo content at spawn ("
                + String.format("%.1f, %.1f, %.1f", npcLoc.getX(), npcLoc.getY(), npcLoc.getZ()) + ").");
    }

    /**
     * Returns a point at the given x and z on top of the column's highest block, or at a fallback
     * height when that block is air or not solid. Coordinates are floored to the block column, so
     * x -0.5 reads block -1, not 0.
     */
    private static Location findGround(World world, double x, double z, double fallbackY) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int highest = world.getHighestBlockYAt(bx, bz);
        Block top = world.getBlockAt(bx, highest, bz);
        if (top.getType().isAir() || !top.getType().isSolid()) {
            // The fallback stays at least 5 blocks above the world minimum; with minimum -64 and
            // fallbackY -70 the result is y -59.
            return new Location(world, x, Math.max(world.getMinHeight() + 5, fallbackY), z);
        }
        // One above the top block, so the location is on its surface; a top block at y 64 gives y
        // 65.
        return new Location(world, x, highest + 1.0, z);
    }
}
