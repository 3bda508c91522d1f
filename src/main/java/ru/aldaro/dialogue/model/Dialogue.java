/*
 * Holds one dialogue: its display name (the id until set), how it is shown, the node it opens at
 * ("start" by default) and its nodes keyed by id in insertion order. getNodes returns the live map.
 */
package ru.aldaro.dialogue.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Dialogue {

    private final String id;
    private String displayName;
    private DialogueDisplayMode displayMode = DialogueDisplayMode.NATIVE_DIALOG;
    private String startNodeId = "start";
    private final Map<String, DialogueNode> nodes = new LinkedHashMap<>();

    public Dialogue(String id) {
        this.id = id;
        this.displayName = id;
    }

    public String getId() { return id; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName == null ? "" : displayName; }

    public DialogueDisplayMode getDisplayMode() { return displayMode; }
    public void setDisplayMode(DialogueDisplayMode mode) {
        this.displayMode = mode == null ? DialogueDisplayMode.NATIVE_DIALOG : mode;
    }

    public String getStartNodeId() { return startNodeId; }
    public void setStartNodeId(String startNodeId) { this.startNodeId = startNodeId == null ? "" : startNodeId; }

    public Map<String, DialogueNode> getNodes() { return nodes; }
}
