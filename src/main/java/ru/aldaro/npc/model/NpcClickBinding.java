/*
 * Holds what clicking an NPC triggers: dialogue, quest and cutscene ids, a greeting text and a
 * list of commands. Setters turn null into "" or an empty list, so readers never see null. copy
 * returns an instance whose command list can be changed without affecting this one.
 */
package ru.aldaro.npc.model;

import java.util.ArrayList;
import java.util.List;

public final class NpcClickBinding {
    private String dialogueId = "";
    private String questId = "";
    private String cutsceneId = "";
    private String greetingMessage = "";
    /**
     * getCommands hands out this live list, so adding to the result changes the binding directly;
     * setCommands instead stores a copy of the list it is given.
     */
    private List<String> commands = new ArrayList<>();

    public String getDialogueId() { return dialogueId; }
    public void setDialogueId(String dialogueId) { this.dialogueId = dialogueId == null ? "" : dialogueId; }

    public String getQuestId() { return questId; }
    public void setQuestId(String questId) { this.questId = questId == null ? "" : questId; }

    public String getCutsceneId() { return cutsceneId; }
    public void setCutsceneId(String cutsceneId) { this.cutsceneId = cutsceneId == null ? "" : cutsceneId; }

    public String getGreetingMessage() { return greetingMessage; }
    public void setGreetingMessage(String greetingMessage) { this.greetingMessage = greetingMessage == null ? "" : greetingMessage; }

    public List<String> getCommands() { return commands; }
    public void setCommands(List<String> commands) { this.commands = commands != null ? new ArrayList<>(commands) : new ArrayList<>(); }

    public NpcClickBinding copy() {
        NpcClickBinding copy = new NpcClickBinding();
        copy.dialogueId = dialogueId;
        copy.questId = questId;
        copy.cutsceneId = cutsceneId;
        copy.greetingMessage = greetingMessage;
        // Only the list is duplicated; the strings are shared, since they cannot change.
        copy.commands = new ArrayList<>(commands);
        return copy;
    }
}
