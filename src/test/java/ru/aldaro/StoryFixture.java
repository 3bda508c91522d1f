/*
 * Helpers shared by the dialogue, quest and trigger tests: answering a prompt (whose callback runs
 * on the next tick), reading what a message key shows, pressing native dialog buttons by label,
 * and setting up the quests, cutscenes and NPCs that the tests play through.
 */
package ru.aldaro;

import java.util.List;
import java.util.Map;

import io.papermc.paper.registry.data.dialog.ActionButton;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.quest.model.QuestObjective;
import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.util.TextUtil;

abstract class StoryFixture extends PluginFixture {

    /** Types into the open prompt, confirms it and lets its callback run. */
    protected void submit(String text) {
        answer(text);
        tick(1);
    }


    protected List<String> buttons() {
        return player.getDialogButtons().stream().map(b -> TextUtil.plain(b.label())).toList();
    }

    /** Presses the open dialog's button with this label and runs what it schedules. */
    protected void press(String label) {
        List<ActionButton> all = player.getDialogButtons();
        for (int i = 0; i < all.size(); i++) {
            if (TextUtil.plain(all.get(i).label()).equals(label)) {
                player.pressDialogButton(i, Map.of());
                tick(1);
                return;
            }
        }
        throw new AssertionError("No button " + label + " in " + buttons());
    }

    protected String dialogTitle() {
        return player.getDialog() == null ? "" : TextUtil.plain(player.getDialog().base().title());
    }

    protected QuestStatus status(String questId) {
        return plugin.getQuestManager().getStatus(player.getUniqueId(), questId);
    }

    /** A saved quest with one objective of the given type, target and amount. */
    protected Quest quest(String id, String type, String target, int amount) {
        Quest q = new Quest(id);
        q.getObjectives().add(new QuestObjective("o1", type, target, amount, ""));
        plugin.getQuestManager().save(q);
        return q;
    }

    /** A saved cutscene of two short keyframes beside the spawn. */
    protected Cutscene cutscene(String id) {
        Cutscene cs = plugin.getCutsceneManager().create(id);
        Location at = server.getWorld().getSpawnLocation();
        cs.getKeyframes().add(new CameraKeyframe(at.clone().add(3, 2, 0), 0.5));
        cs.getKeyframes().add(new CameraKeyframe(at.clone().add(6, 2, 0), 0.5));
        plugin.getCutsceneManager().save(cs);
        return cs;
    }

    /** A spawned story NPC beside the spawn, clickable without the click cooldown. */
    protected Entity npc(String id) {
        plugin.getConfig().set("npc.interact-cooldown-ms", 0);
        plugin.getNpcManager().create(id, server.getWorld().getSpawnLocation().add(2, 0, 0), id);
        tick(1);
        return plugin.getNpcManager().getPrimaryEntity(id);
    }

    protected void give(Material material, int amount) {
        player.getInventory().addItem(new ItemStack(material, amount));
    }

    protected int count(Material material) {
        int n = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) n += item.getAmount();
        }
        return n;
    }
}
