/*
 * Gives other code static access to the plugin and its cutscene, NPC, dialogue and quest managers
 * through one stored plugin reference. init must run before any getter: until then getPlugin
 * returns null and every manager getter throws a NullPointerException. Calling init again replaces
 * the stored reference for all later calls.
 */
package ru.aldaro.api;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.manager.CutsceneManager;
import ru.aldaro.cutscene.manager.CutscenePlayer;
import ru.aldaro.dialogue.manager.DialogueManager;
import ru.aldaro.npc.manager.NpcManager;
import ru.aldaro.quest.manager.QuestManager;
import ru.aldaro.quest.objectives.QuestObjectiveHandler;
import ru.aldaro.quest.objectives.QuestObjectiveRegistry;

public final class AldaRoAPI {

    private static AldaRoPlugin instance;

    private AldaRoAPI() {}

    public static void init(AldaRoPlugin plugin) {
        instance = plugin;
    }

    public static AldaRoPlugin getPlugin() {
        return instance;
    }

    public static CutsceneManager getCutsceneManager() {
        return instance.getCutsceneManager();
    }

    public static CutscenePlayer getCutscenePlayer() {
        return instance.getCutscenePlayer();
    }

    public static NpcManager getNpcManager() {
        return instance.getNpcManager();
    }

    public static DialogueManager getDialogueManager() {
        return instance.getDialogueManager();
    }

    public static QuestManager getQuestManager() {
        return instance.getQuestManager();
    }

    public static QuestObjectiveRegistry getQuestObjectiveRegistry() {
        // The registry is fetched through the quest manager on each call, so it is whatever
        // registry that manager holds at the time.
        return instance.getQuestManager().getRegistry();
    }

    public static void registerQuestObjective(QuestObjectiveHandler handler) {
        // Registration goes straight to the quest manager's registry; how duplicates are handled
        // is left to register.
        getQuestObjectiveRegistry().register(handler);
    }
}
