// Stand-in server: a player (state, recorded output) and the actions a console or a test performs as that player.
package standin.entity;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;
import io.papermc.paper.registry.data.dialog.type.NoticeType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import standin.inventory.StandInInventory;
import standin.inventory.StandInPlayerInventory;
import standin.inventory.StandInView;
import standin.server.StandInProfile;
import standin.server.StandInServer;
import standin.world.StandInWorld;

/**
 * Simulates one player. It records everything the player receives as text lines and drives the
 * player's actions as event-raising methods. A test or console calls join() first; then move,
 * click, drag, dialog, block and combat calls each raise the event a real server would and apply
 * the result only when it is not cancelled. quit() closes any open menu and takes the player out
 * of the world.
 */
public final class StandInPlayer extends StandInLiving implements Player {
    /** The four inventory clicks a console offers. */
    public enum Click { LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT }

    /** A chat piece that runs a command when clicked. */
    public record Clickable(String text, String command) {}

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private final StandInServer server;
    private final String name;
    private final PlayerProfile profile;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final StandInInventory crafting = new StandInInventory(null, 5, Component.text("Crafting"));
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Set<UUID> hidden = new HashSet<>();
    private final Set<UUID> shown = new HashSet<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final List<String> output = new ArrayList<>();
    private final List<Clickable> clickables = new ArrayList<>();
    private boolean online;
    private boolean joinedBefore;
    private boolean playedBefore;
    private boolean op;
    private Locale locale = Locale.US;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private int totalExp;
    private int foodLevel = 20;
    private StandInInventory openTop;
    private ItemStack cursor;
    private Dialog dialog;
    private Entity spectatorTarget;
    private Long playerTime;
    private boolean playerTimeRelative;
    private WeatherType weather;
    private long particles;

    public StandInPlayer(StandInServer server, String name, Location location) {
        super(EntityType.PLAYER, StandInProfile.offlineId(name), location);
        this.server = server;
        this.name = name;
        this.profile = new StandInProfile(getUniqueId(), name);
    }

    // ---- join, quit, output ----

    /** Puts the player in the world and raises PlayerJoinEvent (hasPlayedBefore is false on the first join). */
    public void join() {
        playedBefore = joinedBefore;
        joinedBefore = true;
        online = true;
        world().addEntity(this);
        world().loadAround(location, 2);
        new PlayerJoinEvent(this).callEvent();
    }

    /** Closes the open inventory, raises PlayerQuitEvent and leaves the world; isOnline() is false after. */
    public void quit() {
        closeInventory();
        new PlayerQuitEvent(this).callEvent();
        online = false;
        dialog = null;
        world().removeEntity(this);
    }

    /** Everything this player received, one line each, prefixed by kind ("chat: ", "title: ", ...). */
    public List<String> getOutput() { return output; }

    public List<Clickable> getClickables() { return clickables; }

    private void record(String line) {
        output.add(line);
        server.onOutput(this, line);
    }

    @Override
    public void sendMessage(Component message) {
        record("chat: " + PLAIN.serialize(message));
        collectClicks(message);
    }

    private void collectClicks(Component c) {
        ClickEvent click = c.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            clickables.add(new Clickable(PLAIN.serialize(c), click.value()));
        }
        for (Component child : c.children()) collectClicks(child);
    }

    @Override
    public void sendActionBar(Component message) { record("actionbar: " + PLAIN.serialize(message)); }

    @Override
    public void showTitle(Title title) {
        record("title: " + PLAIN.serialize(title.title()) + " / " + PLAIN.serialize(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) record("bossbar: " + PLAIN.serialize(bar.name()) + " (" + Math.round(bar.progress() * 100) + "%)");
    }

    @Override
    public void hideBossBar(BossBar bar) { bossBars.remove(bar); }

    public Set<BossBar> getBossBars() { return bossBars; }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) { record("sound: " + sound.getKey()); }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) { record("sound: " + sound); }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound) { record("sound: " + sound.name().asString()); }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        // The particle type, place and data are ignored; only the running count is kept.
        particles += count;
    }

    public long getParticleCount() { return particles; }

    // ---- identity, permissions ----

    @Override
    public String getName() { return name; }

    @Override
    public Component displayName() { return Component.text(name); }

    @Override
    public Server getServer() { return server; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    @Override
    public PlayerProfile getPlayerProfile() { return profile; }

    @Override
    public boolean isOp() { return op; }

    @Override
    public void setOp(boolean value) { op = value; }

    /** Set explicitly first; then the permission's plugin.yml default; an unknown node is for ops. */
    @Override
    public boolean hasPermission(String name) {
        Boolean set = permissions.get(name.toLowerCase(Locale.ROOT));
        return set != null ? set : server.permissionDefault(name).getValue(op);
    }

    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(Locale.ROOT), value); }

    public void unsetPermission(String name) { permissions.remove(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Locale locale() { return locale; }

    public void setLocale(Locale locale) { this.locale = locale; }

    @Override
    public boolean performCommand(String command) { return server.getCommandMap().dispatch(this, command); }

    // ---- position ----

    /** Raises PlayerTeleportEvent; false when cancelled. */
    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        if (!event.callEvent()) return false;
        arrive(event.getTo());
        return true;
    }

    private void arrive(Location to) {
        setLocation(to);
        ((StandInWorld) to.getWorld()).loadAround(to, 2);
    }

    /** Walks to the location in steps of at most one block, raising PlayerMoveEvent for each; false when one was cancelled. */
    public boolean move(Location to) {
        Location from = getLocation();
        int steps = Math.max(1, (int) Math.ceil(from.distance(to)));
        for (int i = 1; i <= steps; i++) {
            Location next = from.clone().add(to.toVector().subtract(from.toVector()).multiply((double) i / steps));
            next.setYaw(to.getYaw());
            next.setPitch(to.getPitch());
            PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), next);
            if (!event.callEvent()) return false;
            arrive(event.getTo());
        }
        return true;
    }

    /** A spectating player is where its target is. */
    @Override
    public Location getLocation() {
        if (spectatorTarget != null && spectatorTarget.isValid()) location = spectatorTarget.getLocation();
        return super.getLocation();
    }

    @Override
    public Location getEyeLocation() { return getLocation().add(0, sneaking ? 1.27 : 1.62, 0); }

    // ---- game state ----

    @Override
    public GameMode getGameMode() { return gameMode; }

    /** Leaving spectator mode stops spectating (PlayerStopSpectatingEntityEvent, not cancellable here). */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode != GameMode.SPECTATOR && spectatorTarget != null) {
            new PlayerStopSpectatingEntityEvent(this, spectatorTarget).callEvent();
            spectatorTarget = null;
        }
        gameMode = mode;
        // Switching back to survival or adventure leaves allowFlight and flying as they were,
        // whereas a real server clears both for those modes.
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) allowFlight = true;
        if (mode == GameMode.SPECTATOR) flying = true;
    }

    @Override
    protected boolean immune() { return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR; }

    /** A player does not leave the world on death: EntityDeathEvent, then respawn at the world spawn. */
    @Override
    protected void die() {
        // The event raised is a plain EntityDeathEvent with no drops, not a real server's
        // PlayerDeathEvent. The player respawns at once at the world spawn with full health and
        // keeps the whole inventory, while a real player stays dead until respawning.
        new EntityDeathEvent(this, new ArrayList<>(), 0).callEvent();
        setHealth(getMaxHealth());
        setLocation(getWorld().getSpawnLocation());
    }

    @Override
    public boolean isSneaking() { return sneaking; }

    @Override
    public void setSneaking(boolean sneak) { sneaking = sneak; }

    /** The sneak key: pressed while spectating an entity it stops spectating, unless the event is cancelled. */
    public void sneak(boolean sneak) {
        if (sneak && spectatorTarget != null) {
            if (new PlayerStopSpectatingEntityEvent(this, spectatorTarget).callEvent()) spectatorTarget = null;
            return;
        }
        sneaking = sneak;
    }

    @Override
    public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override
    public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override
    public int getLevel() {
        int level = 0;
        for (int left = totalExp; left >= toNext(level); level++) left -= toNext(level);
        return level;
    }

    private static int toNext(int level) { return level >= 30 ? 9 * level - 158 : level >= 15 ? 5 * level - 38 : 2 * level + 7; }

    @Override
    public void setLevel(int level) {
        // Unlike a real server, where setLevel changes only the level, this rebuilds the total
        // experience from zero, so getTotalExperience changes as well. For example, setLevel(2)
        // gives 7 + 9 = 16 points, and getLevel then counts back to 2.
        totalExp = 0;
        for (int l = 0; l < level; l++) totalExp += toNext(l);
    }

    @Override
    public int getTotalExperience() { return totalExp; }

    @Override
    public void giveExp(int amount) { totalExp = Math.max(0, totalExp + amount); }

    @Override
    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }

    @Override
    public Entity getSpectatorTarget() { return spectatorTarget; }

    /** Changing or clearing the target raises PlayerStopSpectatingEntityEvent for the old one; cancelled keeps it. */
    @Override
    public void setSpectatorTarget(Entity entity) {
        if (spectatorTarget != null && entity != spectatorTarget
                && !new PlayerStopSpectatingEntityEvent(this, spectatorTarget).callEvent()) return;
        spectatorTarget = entity;
        if (entity != null) setLocation(entity.getLocation());
    }

    @Override
    public void setPlayerTime(long time, boolean relative) {
        playerTime = time;
        playerTimeRelative = relative;
    }

    @Override
    public void resetPlayerTime() { playerTime = null; }

    public long getPlayerTime() {
        return playerTime == null ? getWorld().getTime() : playerTimeRelative ? getWorld().getTime() + playerTime : playerTime;
    }

    @Override
    public void setPlayerWeather(WeatherType type) { weather = type; }

    @Override
    public void resetPlayerWeather() { weather = null; }

    public WeatherType getPlayerWeather() { return weather; }

    @Override
    public void hidePlayer(Plugin plugin, Player player) { hideEntity(plugin, player); }

    @Override
    public void showPlayer(Plugin plugin, Player player) { showEntity(plugin, player); }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        hidden.add(entity.getUniqueId());
        shown.remove(entity.getUniqueId());
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
        shown.add(entity.getUniqueId());
    }

    @Override
    public boolean canSee(Entity entity) {
        return !hidden.contains(entity.getUniqueId()) && (entity.isVisibleByDefault() || shown.contains(entity.getUniqueId()));
    }

    // ---- dialogs ----

    @Override
    public void showDialog(DialogLike dialog) {
        this.dialog = (Dialog) dialog;
        record("dialog: " + PLAIN.serialize(this.dialog.base().title()));
    }

    @Override
    public void closeDialog() { dialog = null; }

    public Dialog getDialog() { return dialog; }

    /** The open dialog's buttons in screen order (a multi-action dialog's exit button last). */
    public List<ActionButton> getDialogButtons() {
        List<ActionButton> out = new ArrayList<>();
        if (dialog == null) return out;
        switch (dialog.type()) {
            case NoticeType n -> out.add(n.action());
            case ConfirmationType c -> {
                out.add(c.yesButton());
                out.add(c.noButton());
            }
            case MultiActionType m -> {
                out.addAll(m.actions());
                if (m.exitAction() != null) out.add(m.exitAction());
            }
            default -> { }
        }
        return out;
    }

    /** Presses a button: the dialog closes and its customClick callback runs with the inputs (initial values by default). */
    public boolean pressDialogButton(int index, Map<String, String> inputs) {
        ActionButton button = getDialogButtons().get(index);
        Map<String, String> values = new HashMap<>();
        for (DialogInput in : dialog.base().inputs()) if (in instanceof TextDialogInput t) values.put(t.key(), t.initial());
        values.putAll(inputs);
        dialog = null;
        return button.action() instanceof DialogAction.CustomClickAction c && c.run(values::get, this);
    }

    /** Esc: closes the dialog without a callback when it allows that. */
    public boolean escapeDialog() {
        if (dialog == null || !dialog.base().canCloseWithEscape()) return false;
        dialog = null;
        return true;
    }

    /** Clicks a recorded chat piece: runs its command as this player. */
    public boolean clickChatLine(int n) {
        String command = clickables.get(n).command();
        return performCommand(command.startsWith("/") ? command.substring(1) : command);
    }

    // ---- inventories ----

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public EntityEquipment getEquipment() { return inventory; }

    private Inventory top() { return openTop != null ? openTop : crafting; }

    @Override
    public InventoryView getOpenInventory() {
        return new StandInView(top(), inventory, this, openTop != null ? openTop.title() : crafting.title());
    }

    /** Closes what is open first (InventoryCloseEvent), then opens the inventory. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        openTop = (StandInInventory) inv;
        record("menu: " + PLAIN.serialize(openTop.title()));
        return getOpenInventory();
    }

    /** Raises InventoryCloseEvent when a menu is open; the cursor item goes back to the inventory. */
    @Override
    public void closeInventory() {
        if (openTop == null) return;
        InventoryView was = getOpenInventory();
        openTop = null;
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
            cursor = null;
        }
        new InventoryCloseEvent(was).callEvent();
    }

    @Override
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }

    @Override
    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }

    /**
     * Clicks a slot of the open (top) inventory or of the player's own (bottom); slot -1 is outside both.
     * Raises InventoryClickEvent; unless cancelled, picks up / places / swaps with the cursor or shift-moves.
     */
    public boolean click(boolean topInventory, int slot, Click kind) {
        Inventory clicked = slot < 0 ? null : topInventory ? top() : inventory;
        boolean right = kind == Click.RIGHT || kind == Click.SHIFT_RIGHT;
        boolean shift = kind == Click.SHIFT_LEFT || kind == Click.SHIFT_RIGHT;
        ItemStack current = clicked == null ? null : clicked.getItem(slot);
        if (!new InventoryClickEvent(getOpenInventory(), clicked, slot, current, right, shift).callEvent()) return false;
        if (clicked == null) {
            if (cursor != null) getWorld().dropItemNaturally(getEyeLocation(), split(right ? 1 : cursor.getAmount()));
        } else if (shift) {
            if (current == null || openTop == null) return true;
            Inventory other = clicked == inventory ? openTop : inventory;
            clicked.setItem(slot, other.addItem(current).get(0));
        } else if (cursor == null) {
            if (current == null) return true;
            int take = right ? (current.getAmount() + 1) / 2 : current.getAmount();
            cursor = current.clone();
            cursor.setAmount(take);
            current.setAmount(current.getAmount() - take);
            clicked.setItem(slot, current.getAmount() > 0 ? current : null);
        } else if (current == null) {
            clicked.setItem(slot, split(right ? 1 : cursor.getAmount()));
        } else if (current.isSimilar(cursor)) {
            // Stacks are capped at a fixed 64 here, not at the item's own maximum stack size as on
            // a real server, so items that stack to 16 or 1 can overfill. For example, a right
            // click with 10 on the cursor onto a slot of 63 moves min(1, 1) = 1, leaving 9 on the
            // cursor.
            int moved = Math.min(right ? 1 : cursor.getAmount(), 64 - current.getAmount());
            current.setAmount(current.getAmount() + moved);
            split(moved);
        } else {
            clicked.setItem(slot, cursor);
            cursor = current;
        }
        return true;
    }

    /** Takes amount off the cursor stack and returns it. */
    private ItemStack split(int amount) {
        ItemStack part = cursor.clone();
        part.setAmount(amount);
        cursor.setAmount(cursor.getAmount() - amount);
        if (cursor.getAmount() <= 0) cursor = null;
        return part;
    }

    /**
     * Drags the cursor stack over raw slots (below the top size: top slots; the rest: bottom slot raw - top size),
     * raising InventoryDragEvent; unless cancelled, spreads the stack evenly over them.
     */
    public boolean drag(Set<Integer> rawSlots) {
        if (cursor == null || rawSlots.isEmpty()) return false;
        Inventory top = top();
        if (!new InventoryDragEvent(getOpenInventory(), rawSlots).callEvent()) return false;
        // The share is the cursor amount divided by the number of slots, rounded down but at least
        // one. For example, 10 items over 3 slots gives 3 each with 1 left on the cursor, and 2
        // items over 3 slots fills the first two slots that take them. The same fixed cap of 64
        // applies per slot.
        int each = Math.max(1, cursor.getAmount() / rawSlots.size());
        for (int raw : rawSlots) {
            if (cursor == null) break;
            Inventory inv = raw < top.getSize() ? top : inventory;
            int slot = raw < top.getSize() ? raw : raw - top.getSize();
            ItemStack there = inv.getItem(slot);
            if (there == null) inv.setItem(slot, split(Math.min(each, cursor.getAmount())));
            else if (there.isSimilar(cursor)) {
                int moved = Math.min(Math.min(each, cursor.getAmount()), 64 - there.getAmount());
                there.setAmount(there.getAmount() + moved);
                split(moved);
            }
        }
        return true;
    }

    /** Drops the held stack: PlayerDropItemEvent; unless cancelled it leaves the hand and lies in the world. */
    public boolean dropHeld() {
        ItemStack held = inventory.getItemInMainHand();
        if (held.getType().isAir()) return false;
        Item item = (Item) StandInEntity.create(EntityType.ITEM, getEyeLocation());
        item.setItemStack(held.clone());
        if (!new PlayerDropItemEvent(this, item).callEvent()) return false;
        inventory.setItemInMainHand(null);
        world().addEntity((StandInEntity) item);
        return true;
    }

    // ---- world interaction ----

    /** Right-clicks an entity with the main hand: PlayerInteractAtEntityEvent, then PlayerInteractEntityEvent. */
    public void rightClickEntity(Entity entity) {
        new PlayerInteractAtEntityEvent(this, entity, new Vector(0, 1, 0), EquipmentSlot.HAND).callEvent();
        new PlayerInteractEntityEvent(this, entity, EquipmentSlot.HAND).callEvent();
    }

    /** Hits a living entity with what the main hand holds (EntityDamageByEntityEvent, damage, maybe death). */
    public void hitEntity(Entity entity) {
        if (entity instanceof LivingEntity living) living.damage(attackDamage(), this);
    }

    private double attackDamage() {
        // Damage depends only on the held item's name here: sword tiers from 4 to 8, any axe 7,
        // anything else 1. Attack attributes, enchantments and cooldown are not taken into
        // account.
        String type = inventory.getItemInMainHand().getType().name();
        if (type.endsWith("_SWORD")) {
            return switch (type) {
                case "NETHERITE_SWORD" -> 8;
                case "DIAMOND_SWORD" -> 7;
                case "IRON_SWORD" -> 6;
                case "STONE_SWORD" -> 5;
                default -> 4;
            };
        }
        return type.endsWith("_AXE") ? 7 : 1;
    }

    /** Left or right click with the held item at the air (block null) or at a block: PlayerInteractEvent. */
    public PlayerInteractEvent useItem(boolean right, Block block) {
        Action action = right ? (block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK)
                : (block == null ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK);
        ItemStack held = inventory.getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(this, action, held.getType().isAir() ? null : held, block,
                EquipmentSlot.HAND);
        event.callEvent();
        return event;
    }

    /** BlockBreakEvent; unless cancelled the block becomes air. */
    public boolean breakBlock(int x, int y, int z) {
        Block block = getWorld().getBlockAt(x, y, z);
        if (block.isEmpty() || !new BlockBreakEvent(block, this).callEvent()) return false;
        block.setType(Material.AIR);
        return true;
    }

    /** Places the held block: sets it, raises BlockPlaceEvent, undoes it when cancelled, else uses one up. */
    public boolean placeBlock(int x, int y, int z) {
        ItemStack held = inventory.getItemInMainHand();
        Block block = getWorld().getBlockAt(x, y, z);
        if (!held.getType().isBlock() || !block.isEmpty()) return false;
        Material was = block.getType();
        block.setType(held.getType());
        if (!new BlockPlaceEvent(block, held, this).callEvent()) {
            block.setType(was);
            return false;
        }
        if (gameMode != GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
            if (held.getAmount() <= 0) inventory.setItemInMainHand(null);
        }
        return true;
    }
}
