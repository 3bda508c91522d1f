/*
 * Registers the eight objective types that come with the plugin. Seven are built by simple, whose
 * handler only supplies type metadata and relies on the interface defaults for count-based
 * completion and labelling. COLLECT_ITEM gets its own handler that reads the player's inventory
 * through countMaterial on every call, so its stored count is used only when no player is given.
 * The registry keeps registration order, which sets the order nextId cycles through.
 */
package ru.aldaro.quest.objectives;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.api.AldaRoAPI;
import ru.aldaro.quest.model.QuestObjective;
import ru.aldaro.quest.model.QuestObjectiveType;
import ru.aldaro.util.Messages;

/**
 * The objective types shipped with AldaRo and their handlers.
 */
public final class BuiltInObjectives {

    /**
     * Type ids, already lower case, used as registry keys and inside translation keys such as
     * quest.objective-types.talk_npc.name.
     */
    public static final String TALK_NPC = "talk_npc";
    public static final String COLLECT_ITEM = "collect_item";
    public static final String DELIVER_ITEM = "deliver_item";
    public static final String KILL_MOB = "kill_mob";
    public static final String REACH_LOCATION = "reach_location";
    public static final String BREAK_BLOCK = "break_block";
    public static final String PLACE_BLOCK = "place_block";
    public static final String WATCH_CUTSCENE = "watch_cutscene";

    private BuiltInObjectives() {}

    public static void registerAll(QuestObjectiveRegistry registry) {
        registry.register(simple(
                new QuestObjectiveType(
                        TALK_NPC,
                        "Talk to NPC",
                        Material.PLAYER_HEAD,
                        "Player must right-click the specified NPC",
                        "NPC ID (e.g. spawn_guide)")));

        // COLLECT_ITEM — counted from the player's inventory when online.
        registry.register(new QuestObjectiveHandler() {
            // Built once per handler so getType returns the same record on every call.
            private final QuestObjectiveType type = new QuestObjectiveType(
                        COLLECT_ITEM,
                        "Collect Items",
                        Material.CHEST,
                        "Player must have the required amount of items",
                        "Material (e.g. IRON_INGOT)");
            @Override
            public QuestObjectiveType getType() {
                return type;
            }

            @Override
            public String formatProgress(Player player, QuestObjective objective, int currentProgress) {
                // An online player's inventory total replaces the stored count; e.g. holding 70
                // iron ingots for an amount of 64 shows 64/64.
                int count = player != null ? BuiltInObjectives.countMaterial(player, objective.getTarget()) : currentProgress;
                int clamped = Math.min(objective.getAmount(), count);
                String label;
                // Same label rule as the interface default: a non-empty description wins,
                // otherwise the localized type name followed by the target in parentheses.
                if (!objective.getDescription().isEmpty()) {
                    label = objective.getDescription();
                } else {
                    // With no plugin instance, messages is null and localizedName falls back to
                    // the type's display name.
                    Messages m = AldaRoAPI.getPlugin() != null ? AldaRoAPI.getPlugin().getMessages() : null;
                    String localizedName = QuestObjectiveRegistry.localizedName(m, player, type);
                    label = localizedName + " (" + objective.getTarget() + ")";
                }
                return label + ": " + clamped + "/" + objective.getAmount();
            }

            @Override
            public boolean isCompleted(Player player, QuestObjective objective, int currentProgress) {
                if (player == null) return currentProgress >= objective.getAmount();
                // Completion is re-evaluated from the current inventory, so dropping the items
                // makes the objective incomplete again.
                int count = BuiltInObjectives.countMaterial(player, objective.getTarget());
                return count >= objective.getAmount();
            }
        });

        registry.register(simple(
                new QuestObjectiveType(
                        DELIVER_ITEM,
                        "Deliver Items to NPC",
                        Material.EMERALD,
                        "Player brings items and hands them to the NPC on click",
                        "Format: NPC_ID:MATERIAL (e.g. guard:IRON_INGOT)")));

        registry.register(simple(
                new QuestObjectiveType(
                        KILL_MOB,
                        "Kill Mobs",
                        Material.IRON_SWORD,
                        "Kill the required number of mobs of the specified type",
                        "EntityType (e.g. ZOMBIE, SKELETON)")));

        registry.register(simple(
                new QuestObjectiveType(
                        REACH_LOCATION,
                        "Reach Location",
                        Material.COMPASS,
                        "Enter the radius of the specified world coordinates",
                        "Any location name (coordinates are set separately)")));

        registry.register(simple(
                new QuestObjectiveType(
                        BREAK_BLOCK,
                        "Mine / Break Blocks",
                        Material.IRON_PICKAXE,
                        "Break the required number of blocks of the specified material",
                        "Block material (e.g. OAK_LOG, COAL_ORE)")));

        registry.register(simple(
                new QuestObjectiveType(
                        PLACE_BLOCK,
                        "Place Blocks",
                        Material.BRICKS,
                        "Place the required number of blocks of the specified material",
                        "Block material (e.g. TORCH, STONE)")));

        registry.register(simple(
                new QuestObjectiveType(
                        WATCH_CUTSCENE,
                        "Watch Cutscene",
                        Material.FILLED_MAP,
                        "Automatically completed when the cutscene finishes",
                        "Cutscene ID (e.g. spawn_intro)")));
    }

    /**
     * Counts how many items of the given material the player currently holds
     * (including everything in the main inventory). Returns 0 for unknown material.
     */
    public static int countMaterial(Player player, String materialName) {
        // A null player, or a null or blank name, counts as 0 without touching the inventory.
        if (player == null || materialName == null || materialName.isBlank()) return 0;
        // The trimmed name is looked up, e.g. IRON_INGOT; a name with no match gives 0.
        Material mat = Material.matchMaterial(materialName.trim());
        if (mat == null) return 0;
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            // Empty slots come back as null and are skipped; amounts of every matching stack are
            // summed, so stacks of 64 and 6 give 70.
            if (item != null && item.getType() == mat) {
                total += item.getAmount();
            }
        }
        return total;
    }

    private static QuestObjectiveHandler simple(QuestObjectiveType type) {
        // getType is the interface's only abstract method, so a lambda returning the fixed type is
        // a complete handler.
        return () -> type;
    }
}
