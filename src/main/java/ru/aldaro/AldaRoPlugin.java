/*
 * Starts and stops the whole plugin. On enable it builds the shared services and feature managers
 * in a fixed order, loads stored content definitions, and restores progress for players already
 * online. It then starts the repeating controllers and registers listeners and commands.
 * Components receive this plugin instance and reach each other through the getters, which return
 * null for any field not yet assigned. On disable it stops and restores those components, with
 * null checks so that a partly finished enable can still shut down. reloadAll re-reads
 * configuration and content without rebuilding any component.
 */
package ru.aldaro;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import ru.aldaro.ambient.listener.AmbientNpcListener;
import ru.aldaro.ambient.manager.AmbientBehaviorController;
import ru.aldaro.ambient.manager.AmbientBrushManager;
import ru.aldaro.ambient.manager.AmbientNpcManager;
import ru.aldaro.api.AldaRoAPI;
import ru.aldaro.commands.AmbientCommand;
import ru.aldaro.commands.CutsceneCommand;
import ru.aldaro.commands.DialogueCommand;
import ru.aldaro.commands.NpcCommand;
import ru.aldaro.commands.QuestAdminCommand;
import ru.aldaro.commands.QuestsCommand;
import ru.aldaro.commands.AldaRoCommand;
import ru.aldaro.commands.TriggerCommand;
import ru.aldaro.cutscene.listener.CutsceneEditorToolListener;
import ru.aldaro.cutscene.listener.CutscenePlaybackListener;
import ru.aldaro.cutscene.manager.CutsceneEditorManager;
import ru.aldaro.cutscene.manager.CutsceneManager;
import ru.aldaro.cutscene.manager.CutscenePlayer;
import ru.aldaro.cutscene.manager.CutscenePreviewRenderer;
import ru.aldaro.cutscene.manager.CutsceneRecorder;
import ru.aldaro.demo.DemoContentBootstrap;
import ru.aldaro.dialogue.manager.DialogueManager;
import ru.aldaro.hooks.BStatsHook;
import ru.aldaro.hooks.PlaceholderHook;
import ru.aldaro.hooks.VaultHook;
import ru.aldaro.mcp.McpBridgeServer;
import ru.aldaro.npc.listener.NpcInteractListener;
import ru.aldaro.npc.listener.NpcLifecycleListener;
import ru.aldaro.npc.manager.NpcManager;
import ru.aldaro.npc.manager.NpcMovementController;
import ru.aldaro.npc.manager.NpcRouteEditorManager;
import ru.aldaro.npc.manager.SkinResolverService;
import ru.aldaro.quest.listener.QuestProgressListener;
import ru.aldaro.quest.manager.QuestManager;
import ru.aldaro.quest.manager.QuestTrackerHud;
import ru.aldaro.storage.PlayerDatabase;
import ru.aldaro.trigger.listener.TriggerListener;
import ru.aldaro.trigger.manager.TriggerManager;
import ru.aldaro.trigger.manager.TriggerSelectionManager;
import ru.aldaro.trigger.manager.TriggerVisualizer;
import ru.aldaro.ui.DialogInputService;
import ru.aldaro.ui.GuiManager;
import ru.aldaro.util.Messages;
import ru.aldaro.util.PlaceholderResolver;

/**
 * Main plugin class for AldaRo — storyline, cutscenes, dialogues and quests
 * for Minecraft Paper 26.3.
 */
public final class AldaRoPlugin extends JavaPlugin {

    /**
     * Player-facing text source; reloadAll refreshes it in place rather than replacing the
     * instance.
     */
    private Messages messages;
    /**
     * Player store kept in players.db inside the plugin data folder; it is opened first and closed
     * last.
     */
    private PlayerDatabase database;

    private VaultHook vaultHook;
    private PlaceholderHook placeholderHook;
    private PlaceholderResolver placeholderResolver;
    private DialogInputService dialogInputService;
    private GuiManager guiManager;
    private SkinResolverService skinResolverService;

    private NpcManager npcManager;
    private NpcMovementController npcMovementController;
    private NpcRouteEditorManager npcRouteEditorManager;
    private CutsceneManager cutsceneManager;
    private CutscenePlayer cutscenePlayer;
    private CutsceneEditorManager cutsceneEditorManager;
    private CutscenePreviewRenderer cutscenePreviewRenderer;
    private CutsceneRecorder cutsceneRecorder;
    private QuestManager questManager;
    private QuestTrackerHud questTrackerHud;
    private DialogueManager dialogueManager;
    private TriggerManager triggerManager;
    private TriggerVisualizer triggerVisualizer;
    private TriggerSelectionManager triggerSelectionManager;
    private AmbientNpcManager ambientNpcManager;
    private AmbientBehaviorController ambientBehaviorController;
    private AmbientBrushManager ambientBrushManager;
    private McpBridgeServer mcpBridgeServer;

    /**
     * Assigned only at the very end of onEnable, so it stays null while every other component is
     * being set up.
     */
    private BStatsHook bStatsHook;

    @Override
    public void onEnable() {
        // Bukkit writes the bundled config.yml only when the data folder has none, so an existing
        // server config is never overwritten here.
        saveDefaultConfig();

        // 1) Core services
        this.messages = new Messages(this);
        this.database = new PlayerDatabase(new File(getDataFolder(), "players.db"), getLogger());
        // A failed database init aborts the enable. Every field assigned below stays null, which
        // is why onDisable checks each one before use.
        try {
            database.init();
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "Failed to initialize SQLite database players.db", e);
            // Disabling from inside onEnable leads Bukkit to call onDisable, where at this point
            // only messages and database are set.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 2) Hooks
        this.vaultHook = new VaultHook(this);
        this.placeholderHook = new PlaceholderHook(this);

        // 3) Utility / UI services
        this.placeholderResolver = new PlaceholderResolver(vaultHook, placeholderHook);
        // Messages is given to the resolver through a setter after construction rather than
        // through the constructor.
        this.placeholderResolver.setMessages(messages);
        this.dialogInputService = new DialogInputService(this);
        this.guiManager = new GuiManager(this);
        this.skinResolverService = new SkinResolverService(this);

        // 4) Functional managers
        this.npcManager = new NpcManager(this);
        this.npcMovementController = new NpcMovementController(this);
        this.npcRouteEditorManager = new NpcRouteEditorManager(this);
        this.cutsceneManager = new CutsceneManager(this);
        this.cutscenePlayer = new CutscenePlayer(this);
        this.cutsceneEditorManager = new CutsceneEditorManager(this);
        this.cutscenePreviewRenderer = new CutscenePreviewRenderer(this);
        this.cutsceneRecorder = new CutsceneRecorder(this);
        this.questManager = new QuestManager(this);
        this.questTrackerHud = new QuestTrackerHud(this);
        this.dialogueManager = new DialogueManager(this);
        this.triggerManager = new TriggerManager(this);
        this.triggerVisualizer = new TriggerVisualizer(this);
        this.triggerSelectionManager = new TriggerSelectionManager(this);
        this.ambientNpcManager = new AmbientNpcManager(this);
        this.ambientBehaviorController = new AmbientBehaviorController(this);
        this.ambientBrushManager = new AmbientBrushManager(this);
        // Every manager is constructed before any listener, command, controller or loadContent
        // call, so later steps can rely on all getters being non-null.
        this.mcpBridgeServer = new McpBridgeServer(this);

        // Wire quest provider for placeholders.
        this.placeholderResolver.setQuestCountProvider((player, kind) ->
                "completed".equals(kind)
                        ? questManager.getCompletedCount(player.getUniqueId())
                        : questManager.getActiveCount(player.getUniqueId())
        );

        // 5) External API
        AldaRoAPI.init(this);

        // 6) Load content definitions
        loadContent();

        // A missing key counts as true, so demo content is created unless the config explicitly
        // turns it off.
        if (getConfig().getBoolean("settings.demo-auto-create", true)) {
            // Create the demo content on the next tick.
            Bukkit.getScheduler().runTask(this, () -> new DemoContentBootstrap(this).ensureDemoCreated());
        }

        // 7) Load progress for already-online players
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players online during enable receive no fresh join event, so their quest and trigger
            // progress is loaded here. This runs after loadContent, so definitions already exist.
            questManager.loadPlayer(p);
            triggerManager.loadPlayer(p);
        }

        // 8) Start controllers
        npcMovementController.start();
        // Controllers start only after content and online players are loaded, so their first ticks
        // see populated managers.
        ambientBehaviorController.start();
        questTrackerHud.start();

        // 9) Listeners + commands
        registerListeners();
        // Commands are bound only after every manager exists. Handlers built here therefore
        // receive a fully wired plugin.
        registerCommands();

        // 10) MCP bridge
        mcpBridgeServer.start();

        // 11) bStats
        this.bStatsHook = new BStatsHook(this);

        getLogger().info("AldaRo enabled successfully! (Paper 26.3 / Java 25)");
    }

    /**
     * Playback, editors and renderers are shut down before NPCs are despawned, and the database is
     * closed after every other component has stopped.
     */
    @Override
    public void onDisable() {
        // The synchronous variant is used because the plugin is going away and scheduled tasks
        // would no longer run.
        if (cutscenePlayer != null) cutscenePlayer.stopAllSync();
        if (cutsceneEditorManager != null) cutsceneEditorManager.restoreAllOnShutdown();
        if (cutscenePreviewRenderer != null) cutscenePreviewRenderer.shutdown();
        if (cutsceneRecorder != null) cutsceneRecorder.shutdown();
        if (triggerVisualizer != null) triggerVisualizer.shutdown();
        if (triggerSelectionManager != null) triggerSelectionManager.restoreAllOnShutdown();
        // Movement is stopped before npcManager.despawnAll so the controller does not act on NPCs
        // that are being removed.
        if (npcMovementController != null) npcMovementController.stop();
        if (npcRouteEditorManager != null) npcRouteEditorManager.shutdown();
        if (npcManager != null) npcManager.despawnAll();
        if (ambientBehaviorController != null) ambientBehaviorController.stop();
        // Ambient behaviour is stopped first, then ambient NPCs are despawned, mirroring the story
        // NPC order just above.
        if (ambientNpcManager != null) ambientNpcManager.despawnAll();
        if (mcpBridgeServer != null) mcpBridgeServer.stop();
        if (questTrackerHud != null) questTrackerHud.stop();
        // Closed last so that any component stopped above still had an open database during its
        // own shutdown.
        if (database != null) database.close();
        getLogger().info("AldaRo shut down cleanly.");
    }

    /**
     * Reloads config, messages and content, then refreshes the quest HUD of online players.
     */
    public void reloadAll() {
        // Re-reads config.yml from disk. Managers, listeners, commands and controllers keep their
        // existing instances, and demo creation and player loading are not repeated.
        reloadConfig();
        messages.reload();
        loadContent();
        // Only the HUD is refreshed per player. Quest and trigger progress for online players is
        // not reloaded here.
        for (Player p : Bukkit.getOnlinePlayers()) {
            questTrackerHud.refreshPlayer(p);
        }
    }

    /**
     * Shared by onEnable and reloadAll. The order is cutscenes, quests, dialogues, NPCs, triggers,
     * then ambient NPCs.
     */
    private void loadContent() {
        cutsceneManager.loadAll();
        questManager.loadAll();
        dialogueManager.loadAll();
        npcManager.loadAll();
        triggerManager.loadAll();
        ambientNpcManager.loadAll();
    }

    /**
     * Each call registers fresh listener instances with Bukkit, so calling it twice would deliver
     * every event twice. It is only called once, from onEnable.
     */
    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new CutscenePlaybackListener(this), this);
        pm.registerEvents(new CutsceneEditorToolListener(this), this);
        pm.registerEvents(new NpcInteractListener(this), this);
        pm.registerEvents(new NpcLifecycleListener(this), this);
        pm.registerEvents(new QuestProgressListener(this), this);
        pm.registerEvents(new TriggerListener(this), this);
        pm.registerEvents(new AmbientNpcListener(this), this);
    }

    private void registerCommands() {
        bindCommand("aldaro", new AldaRoCommand(this));
        bindCommand("cutscene", new CutsceneCommand(this));
        bindCommand("npc", new NpcCommand(this));
        bindCommand("dialogue", new DialogueCommand(this));
        bindCommand("questadmin", new QuestAdminCommand(this));
        bindCommand("quests", new QuestsCommand(this));
        bindCommand("trigger", new TriggerCommand(this));
        bindCommand("ambient", new AmbientCommand(this));
    }

    /**
     * The handler is taken as Object so one class can serve as executor, tab completer, or both. A
     * handler implementing neither leaves the command unbound without any warning.
     */
    private void bindCommand(String name, Object handler) {
        PluginCommand cmd = getCommand(name);
        // A command name absent from plugin.yml yields null from getCommand. The command is
        // skipped with a warning instead of failing the enable.
        if (cmd == null) {
            getLogger().warning("Command '" + name + "' is missing from plugin.yml!");
            return;
        }
        // Executor and completer are checked independently, so a handler implementing both
        // interfaces is bound for both roles.
        if (handler instanceof CommandExecutor exec) cmd.setExecutor(exec);
        if (handler instanceof TabCompleter tab) cmd.setTabCompleter(tab);
    }

    // --- Getters --------------------------------------------------------------

    public Messages getMessages() { return messages; }
    /**
     * These getters return the live fields, not copies. Any of them returns null if called before
     * its assignment in onEnable or after an early return from a failed database init.
     */
    public PlayerDatabase getDatabase() { return database; }
    public VaultHook getVaultHook() { return vaultHook; }
    public PlaceholderHook getPlaceholderHook() { return placeholderHook; }
    public PlaceholderResolver getPlaceholderResolver() { return placeholderResolver; }
    public DialogInputService getDialogInputService() { return dialogInputService; }
    public GuiManager getGuiManager() { return guiManager; }
    public SkinResolverService getSkinResolverService() { return skinResolverService; }
    public NpcManager getNpcManager() { return npcManager; }
    public NpcMovementController getNpcMovementController() { return npcMovementController; }
    public NpcRouteEditorManager getNpcRouteEditorManager() { return npcRouteEditorManager; }
    public CutsceneManager getCutsceneManager() { return cutsceneManager; }
    public CutscenePlayer getCutscenePlayer() { return cutscenePlayer; }
    public CutsceneEditorManager getCutsceneEditorManager() { return cutsceneEditorManager; }
    public CutscenePreviewRenderer getCutscenePreviewRenderer() { return cutscenePreviewRenderer; }
    public CutsceneRecorder getCutsceneRecorder() { return cutsceneRecorder; }
    public QuestManager getQuestManager() { return questManager; }
    public QuestTrackerHud getQuestTrackerHud() { return questTrackerHud; }
    public DialogueManager getDialogueManager() { return dialogueManager; }
    public TriggerManager getTriggerManager() { return triggerManager; }
    public TriggerVisualizer getTriggerVisualizer() { return triggerVisualizer; }
    public TriggerSelectionManager getTriggerSelectionManager() { return triggerSelectionManager; }
    public AmbientNpcManager getAmbientNpcManager() { return ambientNpcManager; }
    public AmbientBehaviorController getAmbientBehaviorController() { return ambientBehaviorController; }
    public AmbientBrushManager getAmbientBrushManager() { return ambientBrushManager; }
    public McpBridgeServer getMcpBridgeServer() { return mcpBridgeServer; }
    /**
     * Null for every caller that runs during onEnable, since this hook is created after listeners,
     * commands and the bridge are started.
     */
    public BStatsHook getBStatsHook() { return bStatsHook; }
}
