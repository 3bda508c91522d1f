/*
 * Holds one dialogue node: the speaker's name, the lines shown one after another with a delay in
 * ticks between them, the sound played and the options offered. Defaults: speaker "{npc}", sound
 * ENTITY_VILLAGER_AMBIENT, 18 ticks. Null strings become "", the list setters copy (callers may
 * pass immutable lists), and the getters return the live lists.
 */
package ru.aldaro.dialogue.model;

import java.util.ArrayList;
import java.util.List;

public final class DialogueNode {

    private final String id;
    private String speakerName = "{npc}";
    private List<String> lines = new ArrayList<>();
    private String sound = "ENTITY_VILLAGER_AMBIENT";
    private int lineDelayTicks = 18;
    private List<DialogueOption> options = new ArrayList<>();

    public DialogueNode(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    public String getSpeakerName() { return speakerName; }
    public void setSpeakerName(String speakerName) { this.speakerName = speakerName == null ? "" : speakerName; }

    public List<String> getLines() { return lines; }
    public void setLines(List<String> lines) {
        this.lines = lines != null ? new ArrayList<>(lines) : new ArrayList<>();
    }

    public String getSound() { return sound; }
    public void setSound(String sound) { this.sound = sound == null ? "" : sound; }

    public int getLineDelayTicks() { return lineDelayTicks; }
    public void setLineDelayTicks(int lineDelayTicks) { this.lineDelayTicks = lineDelayTicks; }

    public List<DialogueOption> getOptions() { return options; }
    public void setOptions(List<DialogueOption> options) {
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<>();
    }
}
