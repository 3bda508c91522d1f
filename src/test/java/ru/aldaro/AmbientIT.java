/*
 * G. Ambient NPCs: the group list, the brush, the group editor and its monologue, combat and loot menus, and
 * groups living in the world (spawn on chunk load, wander, speak, fight back, drop loot, respawn); then the
 * rules under them: hostility, the group's value ranges and loot chances.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ru.aldaro.ambient.manager.AmbientNpcManager;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ambient.model.HostilityMode;
import ru.aldaro.ambient.model.LootEntry;
import ru.aldaro.util.TextUtil;
import standin.entity.StandInEntity;
import standin.entity.StandInPlayer.Click;

class AmbientIT extends PluginFixture {

    /** Answers the open prompt; its callback runs on the next tick. */
    private void reply(String text) {
        answer(text);
        tick(1);
    }

    /** The chat line the player gets for this message key, prefix included. */
    private String chat(String key, Object... placeholders) {
        return "chat: " + text("prefix") + text(key, placeholders);
    }

    private AmbientGroup group(String id) {
        return plugin.getAmbientNpcManager().get(id);
    }

    /** The live entity of the group's first spawn point, or null. */
    private LivingEntity npc(String id) {
        AmbientGroup g = group(id);
        return g.getSpawns().isEmpty() ? null
                : plugin.getAmbientNpcManager().getSpawnedEntity(id, g.getSpawns().getFirst().getInstanceId());
    }

    /** Writes ambient/<id>.yml with one spawn point "a1" at (x, 65, z) and these settings, then reloads. */
    private AmbientGroup writeGroup(String id, double x, double z, Object... settings) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        for (int i = 0; i < settings.length; i += 2) yaml.set((String) settings[i], settings[i + 1]);
        yaml.set("spawns.a1.location.world", "world");
        yaml.set("spawns.a1.location.x", x);
        yaml.set("spawns.a1.location.y", 65.0);
        yaml.set("spawns.a1.location.z", z);
        yaml.save(data("ambient/" + id + ".yml"));
        run("aldaro reload");
        return group(id);
    }

    private String saved(String id, String key) {
        return String.valueOf(yaml("ambient/" + id + ".yml").get(key));
    }

    @Test
    void listMenuCreatesGroupWithDefaultMonologues() {
        run("ambient");
        assertEquals(text("ambient.gui.list.title"), menuTitle());
        click(49);
        reply("Bad Id");
        assertTrue(output().contains(chat("invalid-id")));
        click(49);
        reply("market");
        assertEquals(text("ambient.gui.edit.title", "id", "market"), menuTitle());
        assertEquals(plugin.getMessages().list(player, "ambient.default-monologues"),
                yaml("ambient/market.yml").getStringList("monologues"));

        click(40);
        assertEquals(text("ambient.gui.list.item-title", "id", "market"), itemName(10));
    }

    @Test
    void brushPlacesAndRemovesSpawnPoints() {
        run("ambient create market");
        click(10);
        assertTrue(output().contains(chat("ambient.brush.given", "id", "market")));
        assertEquals(Material.AMETHYST_SHARD, player.getInventory().getItemInMainHand().getType());

        player.useItem(true, server.getWorld().getBlockAt(3, 64, 3));
        assertTrue(output().contains("sound: minecraft:entity.experience_orb.pickup"));
        assertEquals(1, group("market").getSpawns().size());
        assertEquals(new Location(server.getWorld(), 3.5, 65, 3.5).toVector(), npc("market").getLocation().toVector());
        assertEquals("actionbar: " + text("ambient.brush.added-actionbar", "group", "market", "count", 1,
                "instance", group("market").getSpawns().getFirst().getInstanceId()), lastOutput());
        assertEquals(1, yaml("ambient/market.yml").getConfigurationSection("spawns").getKeys(false).size());

        assertFalse(player.dropHeld());
        assertEquals(chat("ambient.brush.drop-hint"), lastOutput());

        LivingEntity placed = npc("market");
        player.sneak(true);
        player.rightClickEntity(placed);
        player.sneak(false);
        assertTrue(group("market").getSpawns().isEmpty());
        assertFalse(placed.isValid());

        player.useItem(false, null);
        assertTrue(output().contains(chat("ambient.brush.finished", "id", "market", "count", 0)));
        assertEquals(text("ambient.gui.edit.title", "id", "market"), menuTitle());
        assertEquals(Material.AIR, player.getInventory().getItemInMainHand().getType());
    }

    @Test
    void groupEditorRenamesRetypesGlowsKillsRespawnsAndDeletes() {
        run("ambient create market");
        click(11);
        click(49);
        assertEquals(1, plugin.getAmbientNpcManager().getLoadedCount("market"));
        click(48);

        click(12);
        reply("<gold>Baker");
        assertEquals("<gold>Baker", saved("market", "display-name"));
        assertEquals("Baker", TextUtil.plain(npc("market").customName()));

        click(16, Click.SHIFT_LEFT);
        assertTrue(npc("market").isGlowing());

        click(14);
        click(2);
        reply("cow");
        click(10);
        assertEquals("COW", saved("market", "entity-type"));
        assertEquals(EntityType.COW, npc("market").getType());
        click(49);

        click(24, Click.SHIFT_RIGHT);
        assertEquals(chat("command.ambient.killed", "id", "market"), lastOutput());
        assertEquals(0, plugin.getAmbientNpcManager().getLoadedCount("market"));
        click(24);
        assertEquals(1, plugin.getAmbientNpcManager().getLoadedCount("market"));

        click(25);
        assertEquals(chat("ambient.gui.edit.delete-confirm"), lastOutput());
        click(25, Click.SHIFT_LEFT);
        assertFalse(data("ambient/market.yml").exists());
        assertTrue(server.getWorld().getEntities().stream().noneMatch(plugin.getAmbientNpcManager()::isAmbientNpc));
        assertEquals(text("ambient.gui.list.title"), menuTitle());
    }

    @Test
    void monologueMenuAddsPreviewsEditsAndDeletesLines() {
        run("ambient create market");
        int lines = group("market").getMonologues().size();
        click(20);
        assertEquals(text("ambient.gui.monologues.title", "id", "market"), menuTitle());

        click(48);
        reply("Fresh bread, {player}!");
        assertEquals("Fresh bread, {player}!", yaml("ambient/market.yml").getStringList("monologues").getLast());
        int slot = 10 + lines;
        click(slot, Click.RIGHT);
        assertEquals("chat: market » Fresh bread, Alex!", lastOutput());
        click(slot);
        reply("Warm bread!");
        assertEquals("Warm bread!", yaml("ambient/market.yml").getStringList("monologues").getLast());
        click(slot, Click.SHIFT_RIGHT);
        assertEquals(lines, yaml("ambient/market.yml").getStringList("monologues").size());

        click(2);
        reply("30");
        click(4);
        reply("20");
        click(6);
        assertEquals("30", saved("market", "monologue-interval-seconds"));
        assertEquals("20.0", saved("market", "speech-radius"));
        assertEquals("false", saved("market", "scale-monologues-by-count"));
    }

    @Test
    void combatMenuSetsHostilityRangesAttackHealthRespawnAndXp() {
        run("ambient create market");
        click(21);
        click(10);
        click(11);
        reply("12");
        click(11, Click.RIGHT);
        reply("30");
        click(12);
        reply("6.5");
        click(12, Click.RIGHT);
        reply("10");
        click(14);
        click(14, Click.RIGHT);
        reply("40");
        click(15);
        click(16);
        reply("7");
        click(15, Click.RIGHT);
        reply("9999");
        assertTrue(output().contains(chat("dialog.number-out-of-range", "min", 1, "max", 3600)));

        Map<String, String> expected = Map.of("hostility", "NEUTRAL", "aggro-radius", "12.0", "leash-radius", "30.0",
                "attack-damage", "6.5", "attack-cooldown-ticks", "10", "killable", "true", "max-health", "40.0",
                "can-respawn", "false", "drop-xp", "7", "respawn-delay-seconds", "15");
        expected.forEach((key, value) -> assertEquals(value, saved("market", key), key));
    }

    @Test
    void lootMenuAddsFromInventoryAndByNameEditsAndRemoves() {
        player.getInventory().setItem(9, new ItemStack(Material.DIAMOND, 3));
        run("ambient create market");
        click(22);
        player.click(false, 9, Click.LEFT);
        reply("25");
        click(48);
        reply(" gold_nugget ");
        reply("100");
        click(48);
        reply("moon_rock");
        assertTrue(output().contains(chat("ambient.gui.loot.mat-not-found", "material", "moon_rock")));
        assertEquals(3, player.getInventory().getItem(9).getAmount());

        List<LootEntry> loot = group("market").getLootTable();
        assertEquals(List.of(Material.DIAMOND, Material.GOLD_NUGGET), loot.stream().map(e -> e.getItem().getType()).toList());
        assertEquals(3, loot.getFirst().getItem().getAmount());
        click(10);
        reply("12.5");
        click(11, Click.RIGHT);
        click(4);
        reply("3");

        YamlConfiguration file = yaml("ambient/market.yml");
        assertEquals(1, file.getMapList("loot-table").size());
        assertEquals(12.5, file.getMapList("loot-table").getFirst().get("chance"));
        assertEquals(3, file.getInt("drop-xp"));
    }

    @Test
    void groupSpawnsWhenItsChunkLoadsThenWandersAndSpeaks() throws Exception {
        writeGroup("market", 56.5, 8.5, "wander-radius", 3.0, "monologues", List.of("Hello, {player}!"),
                "monologue-interval-seconds", 2, "scale-monologues-by-count", false, "speech-radius", 16.0);
        assertNull(npc("market"));
        server.getWorld().loadChunk(3, 0);
        LivingEntity npc = npc("market");
        assertNotNull(npc);

        player.teleport(new Location(server.getWorld(), 52.5, 65, 8.5));
        Location home = new Location(server.getWorld(), 56.5, 65, 8.5);
        double farthest = 0;
        for (int i = 0; i < 200; i++) {
            tick(1);
            farthest = Math.max(farthest, npc.getLocation().distance(home));
        }
        assertTrue(farthest > 0.5 && farthest < 3.5, "wandered " + farthest);
        assertTrue(output().contains("chat: market » Hello, Alex!"));

        output().clear();
        player.rightClickEntity(npc);
        assertEquals(List.of("chat: market » Hello, Alex!"), output());
    }

    @Test
    void killableNpcDropsRolledLootAndXpThenRespawns() throws Exception {
        List<Integer> xp = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void onDeath(EntityDeathEvent event) {
                xp.add(event.getDroppedExp());
            }
        }, plugin);
        writeGroup("market", 2.5, 0.5, "killable", true, "max-health", 1.0, "drop-xp", 9,
                "respawn-delay-seconds", 1, "wander-radius", 0.0, "loot-table", List.of(
                        Map.of("chance", 100.0, "item", new ItemStack(Material.DIAMOND, 2)),
                        Map.of("chance", 0.0, "item", new ItemStack(Material.DIRT))));
        LivingEntity npc = npc("market");
        assertFalse(((StandInEntity) npc).ignite(5));

        player.hitEntity(npc);
        assertTrue(npc.isDead());
        assertEquals(List.of(9), xp);
        List<ItemStack> drops = server.getWorld().getEntities().stream()
                .filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack()).toList();
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 2)), drops);
        assertNull(npc("market"));

        tick(20);
        assertNotNull(npc("market"));
        assertNotEquals(npc, npc("market"));
    }

    /** Hostility: who gets attacked, with or without hitting first. */
    @ParameterizedTest
    @CsvSource({
            "PASSIVE, SURVIVAL, true, false",
            "NEUTRAL, SURVIVAL, false, false",
            "NEUTRAL, SURVIVAL, true, true",
            "HOSTILE, SURVIVAL, false, true",
            "HOSTILE, CREATIVE, false, false"})
    void hostilityDecidesWhoIsAttacked(HostilityMode mode, GameMode gameMode, boolean hitFirst, boolean attacked)
            throws Exception {
        player.setGameMode(gameMode);
        writeGroup("guards", 3.5, 0.5, "hostility", mode.name(), "wander-radius", 0.0, "attack-damage", 4.0);
        if (hitFirst) player.hitEntity(npc("guards"));
        tick(60);
        assertEquals(attacked, player.getHealth() < 20.0);
        assertEquals(20.0, npc("guards").getHealth());
    }

    @Test
    void chaseEndsAtTheLeashAndTheNpcWalksHome() throws Exception {
        writeGroup("guards", 3.5, 0.5, "hostility", "HOSTILE", "wander-radius", 0.0, "attack-damage", 0.0,
                "aggro-radius", 10.0, "leash-radius", 6.0);
        Location home = npc("guards").getLocation();
        player.teleport(new Location(server.getWorld(), 9.5, 65, 0.5));
        tick(40);
        assertTrue(npc("guards").getLocation().distance(home) > 2.0);

        player.teleport(new Location(server.getWorld(), 40.5, 65, 0.5));
        tick(120);
        assertTrue(npc("guards").getLocation().distance(home) <= 1.25);
    }

    @Test
    void groupValuesAreClampedOnLoad() throws Exception {
        AmbientGroup g = writeGroup("edge", 0.5, 0.5, "scale", 9.0, "look-radius", 0.0, "wander-radius", 99.0,
                "move-speed", 0.0, "monologue-interval-seconds", 1, "speech-radius", 100.0, "aggro-radius", 1.0,
                "leash-radius", 100.0, "attack-damage", -3.0, "attack-cooldown-ticks", 1, "max-health", 0.0,
                "respawn-delay-seconds", 99999, "drop-xp", -5, "entity-type", "ARROW", "hostility", "ANGRY",
                "loot-table", List.of(Map.of("chance", 150.0, "item", new ItemStack(Material.APPLE)),
                        Map.of("item", new ItemStack(Material.BREAD))));
        List<Object> actual = List.of(g.getScale(), g.getLookRadius(), g.getWanderRadius(), g.getMoveSpeed(),
                g.getMonologueIntervalSeconds(), g.getSpeechRadius(), g.getAggroRadius(), g.getLeashRadius(),
                g.getAttackDamage(), g.getAttackCooldownTicks(), g.getMaxHealth(), g.getRespawnDelaySeconds(),
                g.getDropXp(), g.getEntityType(), g.getHostility(),
                g.getLootTable().get(0).getChancePercent(), g.getLootTable().get(1).getChancePercent());
        assertEquals(List.of(4.0, 1.0, 48.0, 0.2, 2, 48.0, 2.0, 64.0, 0.0, 5, 1.0, 3600, 0, EntityType.MANNEQUIN,
                HostilityMode.PASSIVE, 100.0, 100.0), actual);
    }

    @Test
    void lootChancesRollAsWritten() {
        Random random = new Random(7);
        List<LootEntry> table = List.of(new LootEntry(new ItemStack(Material.DIAMOND), 100),
                new LootEntry(new ItemStack(Material.DIRT), 0), new LootEntry(new ItemStack(Material.APPLE), 25),
                new LootEntry(new ItemStack(Material.AIR), 100), new LootEntry(new ItemStack(Material.BREAD), Double.NaN));
        int diamonds = 0;
        int apples = 0;
        for (int i = 0; i < 4000; i++) {
            for (ItemStack drop : AmbientNpcManager.rollLoot(table, random)) {
                assertTrue(drop.getType() == Material.DIAMOND || drop.getType() == Material.APPLE, drop.toString());
                if (drop.getType() == Material.DIAMOND) diamonds++;
                else apples++;
            }
        }
        assertEquals(4000, diamonds);
        assertEquals(1000, apples, 100);
        assertTrue(AmbientNpcManager.rollLoot(List.of(), random).isEmpty());
    }
}
