/*
 * Keeps dialogues in memory keyed by id and mirrors each one as a YAML file in the plugin's
 * "dialogues" folder. loadAll rebuilds the map from disk, save writes both the map and the file,
 * and delete removes both. open and openNode filter a node's options by their conditions and pass
 * the visible ones to the chat or native renderer, chosen by the dialogue's display mode. The
 * renderer calls executeOption when a player picks an option; that method runs the option's
 * actions in order and may jump to another node. Static helpers build the placeholder context,
 * parse "material:amount" item specs and convert between Dialogue objects and YAML sections.
 */
package ru.aldaro.dialogue.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.dialogue.model.DialogueAction;
import ru.aldaro.dialogue.model.DialogueCondition;
import ru.aldaro.dialogue.model.DialogueDisplayMode;
import ru.aldaro.dialogue.model.DialogueNode;
import ru.aldaro.dialogue.model.DialogueOption;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.util.Messages;
import ru.aldaro.util.SoundUtil;
import ru.aldaro.util.TextUtil;

public final class DialogueManager {

    private final AldaRoPlugin  plugin;
    private final File              folder;
    /**
     * Insertion-ordered, so getAll lists dialogues in load or first-save order. Saving an existing
     * id replaces its value and keeps its position.
     */
    private final Map<String, Dialogue> dialogues = new LinkedHashMap<>();

    private final NativeDialogueRenderer nativeRenderer;
    private final ChatDialogueRenderer   chatRenderer;

    public DialogueManager(AldaRoPlugin plugin) {
        this.plugin    = plugin;
        this.folder    = new File(plugin.getDataFolder(), "dialogues");
        // The result of mkdirs is ignored. If the folder still does not exist, listFiles later
        // returns null, and loadAll treats that as no dialogues.
        if (!folder.exists()) folder.mkdirs();
        this.nativeRenderer = new NativeDialogueRenderer(plugin);
        this.chatRenderer   = new ChatDialogueRenderer(plugin);
    }

    public ChatDialogueRenderer getChatRenderer() {
        return chatRenderer;
    }

    /* ═══════════════════  load / save  ═══════════════════ */

    public void loadAll() {
        // Clearing first means a reload drops dialogues whose files are gone. A file that now
        // fails to parse also disappears from the map instead of keeping its previous copy.
        dialogues.clear();
        File[] files = folder.listFiles((d, n) -> n.endsWith(".yml"));
        if (files != null) {
            for (File f : files) {
                // Cuts the four characters of ".yml", so "blacksmith.yml" gives id "blacksmith".
                // The filter is case-sensitive, so a file ending in ".YML" is never listed.
                String id = f.getName().substring(0, f.getName().length() - 4);
                try {
                    // Each file is caught on its own, so one broken file is logged and the
                    // remaining files still load.
                    dialogues.put(id, loadFromFile(id, f));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Failed to load dialogue " + f.getName(), e);
                }
            }
        }
        plugin.getLogger().info("Loaded dialogues: " + dialogues.size());
    }

    public Dialogue create(String id) {
        return create(id, null);
    }

    /**
     * sender only picks the language for the default texts, and it is null from the one-argument
     * overload. The result has a start node with one greeting line and a "bye" option whose single
     * action is CLOSE. It is saved at once, so it overwrites any dialogue and file already using
     * this id.
     */
    public Dialogue create(String id, CommandSender sender) {
        Dialogue d = new Dialogue(id);
        String defMode = plugin.getConfig().getString("dialogue.default-display-mode", "NATIVE_DIALOG");
        // A blank or unrecognised configured mode falls back to NATIVE_DIALOG through parseEnum.
        d.setDisplayMode(parseEnum(DialogueDisplayMode.class, defMode, DialogueDisplayMode.NATIVE_DIALOG));

        DialogueNode start = new DialogueNode("start");
        start.getLines().add(plugin.getMessages().raw(sender, "dialogue.default-greeting"));

        DialogueOption bye = new DialogueOption("bye");
        bye.setLabel(plugin.getMessages().raw(sender, "dialogue.default-bye-label"));
        bye.getActions().add(new DialogueAction(DialogueAction.ActionType.CLOSE, ""));
        start.getOptions().add(bye);

        d.getNodes().put("start", start);
        save(d);
        return d;
    }

    public void save(Dialogue dlg) {
        // The map is updated before the write, so the in-memory copy is current even when the file
        // write fails and is only logged.
        dialogues.put(dlg.getId(), dlg);
        File f = new File(folder, dlg.getId() + ".yml");
        // A fresh configuration means the file is rewritten entirely from the object, and any keys
        // that serialize does not produce are dropped.
        YamlConfiguration yaml = new YamlConfiguration();
        serialize(dlg, yaml);
        try {
            yaml.save(f);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save dialogue " + dlg.getId(), e);
        }
    }

    public boolean delete(String id) {
        Dialogue removed = dialogues.remove(id);
        if (removed == null) return false;
        File f = new File(folder, id + ".yml");
        // The boolean from File.delete is ignored, so the method returns true once the map entry
        // is gone, even if the file remains.
        if (f.exists()) f.delete();
        return true;
    }

    public Dialogue get(String id) { return dialogues.get(id); }
    public boolean exists(String id) { return dialogues.containsKey(id); }
    public Collection<Dialogue> getAll() { return Collections.unmodifiableCollection(dialogues.values()); }

    /* ═══════════════════  open dialogue  ═══════════════════ */

    /** Open dialogue from its start node. */
    public void open(Player player, Dialogue dialogue, NpcData npc) {
        // The start node id comes from the dialogue; deserialize sets it to "start" when the file
        // omits it.
        openNode(player, dialogue, dialogue.getStartNodeId(), npc);
    }

    public void openNode(Player player, Dialogue dialogue, String nodeId, NpcData npc) {
        DialogueNode node = dialogue.getNodes().get(nodeId);
        // Any unknown node id ends here, including a GOTO_NODE target. The player gets the
        // no-start-node message and nothing is rendered.
        if (node == null) {
            plugin.getMessages().send(player, "dialogue.no-start-node", Map.of("id", dialogue.getId()));
            return;
        }

        // Options are filtered each time the node is shown, so conditions reflect the player's
        // current quest and inventory state. Options that pass keep their original order.
        List<DialogueOption> visible = new ArrayList<>();
        for (DialogueOption opt : node.getOptions()) {
            if (checkConditions(player, opt.getConditions())) {
                visible.add(opt);
            }
        }

        // Every mode other than CHAT, including the NATIVE_DIALOG default, goes to the native
        // renderer.
        if (dialogue.getDisplayMode() == DialogueDisplayMode.CHAT) {
            chatRenderer.showNode(player, dialogue, node, npc, visible);
        } else {
            nativeRenderer.showNode(player, dialogue, node, npc, visible);
        }
    }

    /* ═══════════════════  conditions  ═══════════════════ */

    public boolean checkConditions(Player player, List<DialogueCondition> conditions) {
        // Conditions are ANDed and stop at the first failure. An empty list returns true, so an
        // option without conditions is always shown.
        for (DialogueCondition c : conditions) {
            if (!checkCondition(player, c)) return false;
        }
        return true;
    }

    private boolean checkCondition(Player player, DialogueCondition c) {
        // The argument is only trimmed here; unlike action arguments, it is not passed through the
        // placeholder resolver.
        String arg = c.getArgument().trim();
        return switch (c.getType()) {
            case QUEST_NOT_STARTED -> plugin.getQuestManager().getStatus(player.getUniqueId(), arg) == QuestStatus.NOT_STARTED;
            case QUEST_ACTIVE      -> plugin.getQuestManager().getStatus(player.getUniqueId(), arg) == QuestStatus.ACTIVE;
            case QUEST_READY       -> plugin.getQuestManager().isReadyToComplete(player, arg);
            case QUEST_COMPLETED   -> plugin.getQuestManager().getStatus(player.getUniqueId(), arg) == QuestStatus.COMPLETED;
            case HAS_PERMISSION    -> player.hasPermission(arg);
            // Uses the same "material:amount" spec as the item actions. For example, "diamond:3"
            // passes when the inventory holds at least three diamonds.
            case HAS_ITEM          -> hasMaterialAmount(player, arg);
        };
    }

    /* ═══════════════════  execute actions / options  ═══════════════════ */

    public void executeOption(Player player, Dialogue dialogue, DialogueOption option, NpcData npc) {
        // Builds the {npc} context once and reuses it for every action argument of this option.
        Map<String, String> ctx = buildContext(plugin.getMessages(), player, npc);

        for (DialogueAction a : option.getActions()) {
            // Each argument is placeholder-resolved and then trimmed, so commands and item specs
            // can contain placeholders.
            String arg = plugin.getPlaceholderResolver()
                    .resolve(player, a.getArgument(), ctx).trim();
            switch (a.getType()) {
                case GOTO_NODE -> {
                    openNode(player, dialogue, arg, npc);
                    // Returning here means actions listed after a GOTO_NODE never run. Actions
                    // before it have already taken effect.
                    return;
                }
                // CLOSE does nothing here, and the loop continues with any actions that follow it.
                case CLOSE -> { /* no further action */ }
                case START_QUEST -> plugin.getQuestManager().tryStartQuest(player, arg, true);
                case COMPLETE_QUEST -> plugin.getQuestManager().tryCompleteQuest(player, arg);
                case PLAY_CUTSCENE -> {
                    Cutscene cs = plugin.getCutsceneManager().get(arg);
                    // An unknown cutscene id is ignored without a message.
                    if (cs != null) plugin.getCutscenePlayer().play(player, cs);
                }
                case RUN_CONSOLE_CMD -> {
                    if (!arg.isEmpty()) {
                        // Only one leading slash is removed. For example, "/say hi" becomes "say
                        // hi", which then runs as the console.
                        String clean = arg.startsWith("/") ? arg.substring(1) : arg;
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), clean);
                    }
                }
                case RUN_PLAYER_CMD -> {
                    if (!arg.isEmpty()) {
                        // Runs under the player's own permissions, unlike RUN_CONSOLE_CMD.
                        player.performCommand(arg.startsWith("/") ? arg.substring(1) : arg);
                    }
                }
                case GIVE_ITEM -> giveMaterialAmount(player, arg);
                case TAKE_ITEM -> takeMaterialAmount(player, arg);
                // Plays at fixed volume 1 and pitch 1.
                case PLAY_SOUND -> SoundUtil.play(player, arg, 1f, 1f);
            }
        }
    }

    /* ═══════════════════  placeholder context  ═══════════════════ */

    /** Context without Messages: NPC display name only. */
    public static Map<String, String> buildContext(NpcData npc) {
        // The map's only key is "npc". Without an NPC it holds the literal "Character", and Map.of
        // returns an immutable map.
        if (npc == null) {
            return Map.of("npc", "Character");
        }
        return Map.of("npc", TextUtil.stripMiniMessage(npc.getDisplayName()));
    }

    /** Context builder that uses localized fallback when no NPC is attached. */
    public static Map<String, String> buildContext(Messages messages, Player player, NpcData npc) {
        // Without an NPC the speaker is localized for this player. The literal "Character" is used
        // only when messages is null.
        if (npc == null) {
            String fallback = messages != null
                    ? messages.raw(player, "dialogue.default-speaker")
                    : "Character";
            return Map.of("npc", fallback);
        }
        // MiniMessage tags are stripped so the NPC name is inserted as plain text wherever {npc}
        // appears.
        return Map.of("npc", TextUtil.stripMiniMessage(npc.getDisplayName()));
    }

    /* ═══════════════════  item helpers  ═══════════════════ */

    private static boolean hasMaterialAmount(Player player, String spec) {
        ItemStack parsed = parseItemSpec(spec);
        // An unparseable spec yields false, so a HAS_ITEM condition with a bad argument hides its
        // option.
        return parsed != null && player.getInventory().containsAtLeast(parsed, parsed.getAmount());
    }

    private static void giveMaterialAmount(Player player, String spec) {
        ItemStack parsed = parseItemSpec(spec);
        if (parsed != null) {
            // addItem returns whatever did not fit; that remainder is ignored here, so a full
            // inventory receives fewer items.
            player.getInventory().addItem(parsed);
        }
    }

    private static void takeMaterialAmount(Player player, String spec) {
        ItemStack parsed = parseItemSpec(spec);
        if (parsed != null) {
            // removeItem takes as many as the player has, up to the amount, so a player holding
            // fewer loses all of them without an error.
            player.getInventory().removeItem(parsed);
        }
    }

    /**
     * Parses "material[:amount]". For example, "iron_ingot:5" gives five iron ingots and
     * "iron_ingot" gives one. "iron_ingot:0", "iron_ingot:-2" and "iron_ingot:x" all give one,
     * through Math.max or the ignored parse error. Parts after the second colon are ignored.
     */
    private static ItemStack parseItemSpec(String spec) {
        if (spec == null || spec.isBlank()) return null;
        String[] parts = spec.split(":");
        Material mat = Material.matchMaterial(parts[0].trim());
        if (mat == null) return null;
        int amount = 1;
        if (parts.length > 1) {
            try { amount = Math.max(1, Integer.parseInt(parts[1].trim())); }
            catch (NumberFormatException ignored) { }
        }
        return new ItemStack(mat, amount);
    }

    /* ═══════════════════  serialization  ═══════════════════ */

    public static Dialogue loadFromFile(String id, File file) {
        return deserialize(id, YamlConfiguration.loadConfiguration(file));
    }

    /**
     * Missing keys get defaults: display name equals the id, start node "start", speaker "{npc}",
     * line delay 18 ticks, and option label equals the option id. Any entry that is not a section
     * is skipped.
     */
    public static Dialogue deserialize(String id, ConfigurationSection yaml) {
        Dialogue dlg = new Dialogue(id);
        dlg.setDisplayName(yaml.getString("display-name", id));
        dlg.setDisplayMode(parseEnum(DialogueDisplayMode.class, yaml.getString("display-mode"), DialogueDisplayMode.NATIVE_DIALOG));
        dlg.setStartNodeId(yaml.getString("start-node", "start"));

        ConfigurationSection nodesSec = yaml.getConfigurationSection("nodes");
        if (nodesSec == null) return dlg;

        for (String nodeId : nodesSec.getKeys(false)) {
            ConfigurationSection ns = nodesSec.getConfigurationSection(nodeId);
            if (ns == null) continue;
            DialogueNode node = new DialogueNode(nodeId);
            node.setSpeakerName(ns.getString("speaker", "{npc}"));
            node.setLines(ns.getStringList("lines"));
            node.setSound(ns.getString("sound", "ENTITY_VILLAGER_AMBIENT"));
            node.setLineDelayTicks(ns.getInt("line-delay-ticks", 18));

            ConfigurationSection optsSec = ns.getConfigurationSection("options");
            if (optsSec != null) {
                for (String optId : optsSec.getKeys(false)) {
                    ConfigurationSection os = optsSec.getConfigurationSection(optId);
                    if (os == null) continue;
                    DialogueOption opt = new DialogueOption(optId);
                    opt.setLabel(os.getString("label", optId));
                    opt.setTooltip(os.getString("tooltip", ""));

                    ConfigurationSection condSec = os.getConfigurationSection("conditions");
                    if (condSec != null) {
                        // Condition and action keys are read in file order, and serialize writes
                        // them as "0", "1" and so on, so their order survives a save-load round
                        // trip.
                        for (String cKey : condSec.getKeys(false)) {
                            ConfigurationSection cs = condSec.getConfigurationSection(cKey);
                            if (cs == null) continue;
                            // A missing or unknown condition type becomes QUEST_NOT_STARTED.
                            opt.getConditions().add(new DialogueCondition(
                                    parseEnum(DialogueCondition.ConditionType.class, cs.getString("type"),
                                            DialogueCondition.ConditionType.QUEST_NOT_STARTED),
                                    cs.getString("argument", "")));
                        }
                    }

                    ConfigurationSection actSec = os.getConfigurationSection("actions");
                    if (actSec != null) {
                        for (String aKey : actSec.getKeys(false)) {
                            ConfigurationSection as = actSec.getConfigurationSection(aKey);
                            if (as == null) continue;
                            // A missing or unknown action type becomes CLOSE, which executeOption
                            // treats as a no-op.
                            opt.getActions().add(new DialogueAction(
                                    parseEnum(DialogueAction.ActionType.class, as.getString("type"),
                                            DialogueAction.ActionType.CLOSE),
                                    as.getString("argument", "")));
                        }
                    }
                    node.getOptions().add(opt);
                }
            }
            dlg.getNodes().put(nodeId, node);
        }
        return dlg;
    }

    public static void serialize(Dialogue dlg, YamlConfiguration yaml) {
        yaml.set("display-name", dlg.getDisplayName());
        yaml.set("display-mode", dlg.getDisplayMode().name());
        yaml.set("start-node", dlg.getStartNodeId());
        // Clearing "nodes" first means nodes removed from the object also disappear when the same
        // configuration is serialized into again.
        yaml.set("nodes", null);
        for (DialogueNode node : dlg.getNodes().values()) {
            ConfigurationSection ns = yaml.createSection("nodes." + node.getId());
            ns.set("speaker", node.getSpeakerName());
            ns.set("lines", node.getLines());
            ns.set("sound", node.getSound());
            ns.set("line-delay-ticks", node.getLineDelayTicks());

            // An options section is always written, even for a node with no options.
            ConfigurationSection optsSec = ns.createSection("options");
            for (DialogueOption opt : node.getOptions()) {
                ConfigurationSection os = optsSec.createSection(opt.getId());
                os.set("label", opt.getLabel());
                // An empty tooltip is omitted, and deserialize reads it back as "".
                if (!opt.getTooltip().isEmpty()) os.set("tooltip", opt.getTooltip());

                if (!opt.getConditions().isEmpty()) {
                    ConfigurationSection condSec = os.createSection("conditions");
                    for (int i = 0; i < opt.getConditions().size(); i++) {
                        DialogueCondition c = opt.getConditions().get(i);
                        // The list index is the key, so original keys from a loaded file are
                        // replaced by "0", "1" and so on.
                        ConfigurationSection cs = condSec.createSection(String.valueOf(i));
                        cs.set("type", c.getType().name());
                        cs.set("argument", c.getArgument());
                    }
                }

                if (!opt.getActions().isEmpty()) {
                    ConfigurationSection actSec = os.createSection("actions");
                    for (int i = 0; i < opt.getActions().size(); i++) {
                        DialogueAction a = opt.getActions().get(i);
                        ConfigurationSection as = actSec.createSection(String.valueOf(i));
                        as.set("type", a.getType().name());
                        as.set("argument", a.getArgument());
                    }
                }
            }
        }
    }

    /**
     * Trims and upper-cases the value, so " chat " gives CHAT. A null, blank or unknown value
     * returns def.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> cls, String raw, E def) {
        if (raw == null || raw.isBlank()) return def;
        try {
            return Enum.valueOf(cls, raw.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return def;
        }
    }
}
