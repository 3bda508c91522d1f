/*
 * Builds a five-row editor for one NpcData object's appearance; each button reads the NPC's
 * current value for its label and changes that value on click. Left, right and shift clicks choose
 * different edits on the same button. Text and number entry goes through the dialog input service,
 * with this::open as the cancel action. Visual edits go through saveAndRespawn(), which stores the
 * NPC and rebuilds its spawned form, while look settings and tags are only saved. In-place toggles
 * call redraw(), and finished prompts call open() to show the menu again.
 */
package ru.aldaro.npc.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.MainHand;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.SkinSource;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

/**
 * Editor for an NPC's look and feel: display name, hologram description,
 * extra hologram lines, skin, pose, scale, glow, main hand, gaze, the cosmetic
 * "clothing layers", hitbox collision and free-form tags.
 */
public final class NpcAppearanceMenu extends BaseMenu {

    /**
     * Every handler edits this same NPC object in place and passes it to the manager for saving;
     * no copy is made.
     */
    private final NpcData npc;

    public NpcAppearanceMenu(AldaRoPlugin plugin, Player player, NpcData npc) {
        // super() must run first, so the title takes the ID from the parameter rather than the
        // field.
        super(plugin, player, 5, plugin.getMessages().raw(player, "npc.appearance.title", "id", npc.getId()));
        this.npc = npc;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
        // Translated once and reused as the label for an empty description, skin value or tag
        // list.
        String none = tr("common.none");

        // ===== Row 2: Display name, Description, Extra hologram lines, Skin, Pose, Scale, Glow/Hand =====
        setButton(10,
                TextUtil.item(Material.NAME_TAG, tr("npc.appearance.name.title", "name", npc.getDisplayName()),
                        trList("npc.appearance.name.lore", "visible",
                                npc.isShowName() ? tr("common.yes") : tr("common.no"))),
                e -> {
                    // Right-click flips name visibility at once; any other click prompts for a new
                    // display name, prefilled with the current one.
                    if (e.isRightClick()) {
                        npc.setShowName(!npc.isShowName());
                        saveAndRespawn();
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(player, tr("npc.appearance.name.dialog-title"),
                                tr("npc.appearance.name.dialog-hint"), tr("npc.appearance.name.dialog-label"),
                                npc.getDisplayName(), val -> {
                                    npc.setDisplayName(val);
                                    saveAndRespawn();
                                    open();
                                }, this::open);
                    }
                });

        setButton(11,
                TextUtil.item(Material.OAK_SIGN, tr("npc.appearance.description.title"),
                        trList("npc.appearance.description.lore", "description",
                                npc.getDescription().isEmpty() ? none : npc.getDescription())),
                e -> {
                    if (e.isRightClick()) {
                        // Right-click sets the description to an empty string, which the label
                        // then shows as the none text.
                        npc.setDescription("");
                        saveAndRespawn();
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(player, tr("npc.appearance.description.dialog-title"),
                                tr("npc.appearance.description.dialog-hint"), tr("npc.appearance.description.dialog-label"),
                                npc.getDescription(), val -> {
                                    npc.setDescription(val);
                                    saveAndRespawn();
                                    open();
                                }, this::open);
                    }
                });

        setButton(12,
                TextUtil.item(Material.PAPER, tr("npc.appearance.hologram.title",
                                "count", npc.getExtraHologramLines().size()),
                        trList("npc.appearance.hologram.lore")),
                e -> {
                    // Right-click removes every extra line at once; left-click edits all of them
                    // together as one string joined by ';;'.
                    if (e.isRightClick()) {
                        npc.getExtraHologramLines().clear();
                        saveAndRespawn();
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(player, tr("npc.appearance.hologram.dialog-title"),
                                tr("npc.appearance.hologram.dialog-hint"), tr("npc.appearance.hologram.dialog-label"),
                                String.join(";;", npc.getExtraHologramLines()), 512, val -> {
                                    // Lines are separated by ";;", blank ones are skipped
                                    List<String> lines = new ArrayList<>();
                                    // For example, 'Hello;; ;;World ' becomes [Hello, World]: the
                                    // blank piece is dropped and the others are trimmed. The
                                    // prefill was joined with the same separator, so unchanged
                                    // input gives back the same list.
                                    for (String s : val.split(";;")) {
                                        if (!s.isBlank()) lines.add(s.trim());
                                    }
                                    npc.setExtraHologramLines(lines);
                                    saveAndRespawn();
                                    open();
                                }, this::open);
                    }
                });

        setButton(13,
                TextUtil.item(Material.PLAYER_HEAD,
                        tr("npc.appearance.skin.title", "source", trEnum(npc.getSkin().getSource())),
                        trList("npc.appearance.skin.lore",
                                "value", npc.getSkin().getValue().isEmpty() ? none : npc.getSkin().getValue(),
                                "cache", npc.getSkin().hasCachedTexture()
                                        ? tr("npc.appearance.skin.cached")
                                        : tr("npc.appearance.skin.not-cached"))),
                e -> {
                    // Shift+right must be tested before plain right, because isRightClick() is
                    // also true for a shift right-click.
                    if (e.isShiftClick() && e.isRightClick()) {
                        // Drops only the cached texture; the source and value stay as they are.
                        npc.getSkin().clearCache();
                        saveAndRespawn();
                        redraw();
                    } else if (e.isRightClick()) {
                        // With a MIRROR source, no value prompt is offered and the player gets a
                        // notice instead.
                        if (npc.getSkin().getSource() == SkinSource.MIRROR) {
                            plugin.getMessages().send(player, "npc.appearance.skin.mirror-notice");
                            return;
                        }
                        // The hint depends on the source: NICK, URL and BASE64 each get their own
                        // text, and any other source gets an empty hint.
                        String hint = switch (npc.getSkin().getSource()) {
                            case NICK -> tr("npc.appearance.skin.hint-nick");
                            case URL -> tr("npc.appearance.skin.hint-url");
                            case BASE64 -> tr("npc.appearance.skin.hint-base64");
                            default -> "";
                        };
                        plugin.getDialogInputService().promptText(player, tr("npc.appearance.skin.dialog-title"),
                                hint, tr("npc.appearance.skin.dialog-label"), npc.getSkin().getValue(), 2048, val -> {
                                    // The entered value is trimmed and the cache is cleared, so a
                                    // texture cached for the old value is not kept.
                                    npc.getSkin().setValue(val.trim());
                                    npc.getSkin().clearCache();
                                    saveAndRespawn();
                                    open();
                                }, this::open);
                    } else {
                        // Left-click cycles the skin source and clears the cache, because a
                        // texture cached under the old source no longer belongs to the new one.
                        npc.getSkin().setSource(npc.getSkin().getSource().next());
                        npc.getSkin().clearCache();
                        saveAndRespawn();
                        redraw();
                    }
                });

        setButton(14,
                TextUtil.item(Material.ARMOR_STAND, tr("npc.appearance.pose.title",
                                "pose", trEnum(npc.getPose())),
                        trList("npc.appearance.pose.lore")),
                e -> {
                    // Any click, of any kind, advances to the next pose.
                    npc.setPose(npc.getPose().next());
                    saveAndRespawn();
                    redraw();
                });

        setButton(15,
                TextUtil.item(Material.PUFFERFISH, tr("npc.appearance.scale.title",
                                "scale", String.format("%.2f", npc.getScale())),
                        trList("npc.appearance.scale.lore")),
                e -> {
                    if (e.isRightClick()) {
                        // Right-click adds 0.1 and shift+right subtracts 0.1, then the result is
                        // rounded to two decimals. For example, 1.1 + 0.1 is 1.2000000000000002 in
                        // double arithmetic; times 100 that rounds to 120, and dividing by 100
                        // gives 1.2.
                        double delta = e.isShiftClick() ? -0.1 : 0.1;
                        npc.setScale(Math.round((npc.getScale() + delta) * 100.0) / 100.0);
                        saveAndRespawn();
                        redraw();
                    } else {
                        // Left-click asks for an exact scale, with 0.3 and 3.0 passed as the
                        // prompt's bounds.
                        plugin.getDialogInputService().promptDouble(player, tr("npc.appearance.scale.dialog-title"),
                                tr("npc.appearance.scale.dialog-hint"), npc.getScale(), 0.3, 3.0, val -> {
                                    npc.setScale(val);
                                    saveAndRespawn();
                                    open();
                                }, this::open);
                    }
                });

        setButton(16,
                TextUtil.item(Material.GLOWSTONE_DUST, tr("npc.appearance.glow-hand.title",
                                "glow", npc.isGlowing() ? tr("npc.appearance.state-on") : tr("npc.appearance.state-off")),
                        trList("npc.appearance.glow-hand.lore",
                                "hand", npc.getMainHand() == MainHand.RIGHT
                                        ? tr("npc.appearance.hand-right")
                                        : tr("npc.appearance.hand-left"))),
                e -> {
                    if (e.isRightClick()) {
                        // Right-click swaps the main hand between RIGHT and LEFT; any other click
                        // toggles glowing. Both paths then save, respawn and redraw.
                        npc.setMainHand(npc.getMainHand() == MainHand.RIGHT ? MainHand.LEFT : MainHand.RIGHT);
                    } else {
                        npc.setGlowing(!npc.isGlowing());
                    }
                    saveAndRespawn();
                    redraw();
                });

        // ===== Row 3: Look at player, Model layers, Collidable, Tags =====
        setButton(20,
                TextUtil.item(Material.ENDER_EYE, tr("npc.appearance.look.title",
                                "state", npc.isLookAtPlayer() ? tr("npc.appearance.state-on") : tr("npc.appearance.state-off")),
                        trList("npc.appearance.look.lore", "radius", npc.getLookRadius())),
                e -> {
                    // Right-click prompts for a look radius between 1.0 and 32.0; left-click
                    // toggles whether the NPC looks at players. Both paths only save the NPC and
                    // do not respawn it.
                    if (e.isRightClick()) {
                        plugin.getDialogInputService().promptDouble(player, tr("npc.appearance.look.dialog-title"),
                                tr("npc.appearance.look.dialog-hint"), npc.getLookRadius(), 1.0, 32.0, val -> {
                                    npc.setLookRadius(val);
                                    plugin.getNpcManager().save(npc);
                                    open();
                                }, this::open);
                    } else {
                        npc.setLookAtPlayer(!npc.isLookAtPlayer());
                        plugin.getNpcManager().save(npc);
                        redraw();
                    }
                });

        setButton(21,
                TextUtil.item(Material.LEATHER_CHESTPLATE, tr("npc.appearance.layers.title"),
                        trList("npc.appearance.layers.lore",
                                "hat", yn(npc.isHatEnabled()),
                                "jacket", yn(npc.isJacketEnabled()),
                                "sleeves", yn(npc.isLeftSleeveEnabled()),
                                "pants", yn(npc.isLeftPantsEnabled()),
                                "cape", yn(npc.isCapeEnabled()))),
                e -> {
                    // LMB = cape, RMB = hat, shift+LMB = jacket, shift+RMB = sleeves/pants as one group
                    if (e.isShiftClick() && e.isRightClick()) {
                        // All four limb layers take the negated state of the left sleeve. So if
                        // only the left sleeve was on, shift+right turns all four off. The label
                        // likewise reports only the left sleeve and left pants.
                        boolean next = !npc.isLeftSleeveEnabled();
                        npc.setLeftSleeveEnabled(next); npc.setRightSleeveEnabled(next);
                        npc.setLeftPantsEnabled(next); npc.setRightPantsEnabled(next);
                    } else if (e.isShiftClick()) {
                        // Only shift+left reaches this branch, since shift+right was handled
                        // above.
                        npc.setJacketEnabled(!npc.isJacketEnabled());
                    } else if (e.isRightClick()) {
                        npc.setHatEnabled(!npc.isHatEnabled());
                    } else {
                        npc.setCapeEnabled(!npc.isCapeEnabled());
                    }
                    saveAndRespawn();
                    redraw();
                });

        setButton(22,
                TextUtil.item(Material.TRIPWIRE_HOOK, tr("npc.appearance.collidable.title",
                                "state", npc.isCollidable() ? tr("common.yes") : tr("common.no")),
                        trList("npc.appearance.collidable.lore")),
                e -> {
                    // Collision is a plain toggle on any click, followed by save and respawn.
                    npc.setCollidable(!npc.isCollidable());
                    saveAndRespawn();
                    redraw();
                });

        setButton(23,
                TextUtil.item(Material.BOOK, tr("npc.appearance.tags.title"),
                        trList("npc.appearance.tags.lore", "tags",
                                npc.getTags().isEmpty() ? none : String.join(", ", npc.getTags()))),
                e -> plugin.getDialogInputService().promptText(player, tr("npc.appearance.tags.dialog-title"),
                        tr("npc.appearance.tags.dialog-hint"), tr("npc.appearance.tags.dialog-label"),
                        String.join(", ", npc.getTags()), val -> {
                            List<String> list = new ArrayList<>();
                            // Commas separate tags; blanks are skipped and the rest trimmed, so
                            // 'quest, ,guard ' becomes [quest, guard]. The prefill is joined with
                            // ', ', which splits back into the same tags.
                            for (String t : val.split(",")) if (!t.isBlank()) list.add(t.trim());
                            npc.setTags(list);
                            // Tags are saved without respawning the NPC.
                            plugin.getNpcManager().save(npc);
                            open();
                        }, this::open));

        // ===== Back =====
        setButton(40, TextUtil.item(Material.ARROW, tr("npc.back-to-npc")),
                e -> new NpcEditMenu(plugin, player, npc).open());
    }

    /**
     * Persists the NPC through the manager and then respawns it, so the spawned NPC is rebuilt
     * from the edited data; every visual edit in this menu ends here.
     */
    private void saveAndRespawn() {
        plugin.getNpcManager().save(npc);
        plugin.getNpcManager().respawn(npc);
    }

    /** Formats a yes/no flag as a MiniMessage-colored marker. */
    private static String yn(boolean b) {
        // Returns MiniMessage markup, a green check for true and a red cross for false, for each
        // entry in the layers label.
        return b ? "<green>✔" : "<red>✘";
    }
}
