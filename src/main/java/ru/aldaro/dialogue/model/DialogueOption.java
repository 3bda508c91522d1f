/*
 * Holds one answer a player can pick in a dialogue node: its label (the id until set), an optional
 * tooltip, the conditions that must all hold for it to be shown and the actions run in order when
 * it is picked. Null strings become ""; the condition and action lists are live.
 */
package ru.aldaro.dialogue.model;

import java.util.ArrayList;
import java.util.List;

public final class DialogueOption {

    private final String id;
    private String label;
    private String tooltip = "";
    private final List<DialogueCondition> conditions = new ArrayList<>();
    private final List<DialogueAction> actions = new ArrayList<>();

    public DialogueOption(String id) {
        this.id = id;
        this.label = id;
    }

    public String getId() { return id; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label == null ? "" : label; }

    public String getTooltip() { return tooltip; }
    public void setTooltip(String tooltip) { this.tooltip = tooltip == null ? "" : tooltip; }

    public List<DialogueCondition> getConditions() { return conditions; }
    public List<DialogueAction> getActions() { return actions; }
}
