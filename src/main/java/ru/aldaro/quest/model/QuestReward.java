/*
 * Holds what completing a quest gives: experience, Vault money, console commands, reward items,
 * and the title and sound shown on completion (an empty title or sound means none). Null strings
 * become "", the list setters copy, and the getters return the live lists.
 */
package ru.aldaro.quest.model;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public final class QuestReward {

    private int xp;
    private double money;
    private List<String> commands = new ArrayList<>();
    private String completionTitle = "<gold><bold>Quest Completed!</bold></gold>";
    private String completionSound = "UI_TOAST_CHALLENGE_COMPLETE";
    private List<ItemStack> items = new ArrayList<>();

    public int getXp() { return xp; }
    public void setXp(int xp) { this.xp = xp; }

    public double getMoney() { return money; }
    public void setMoney(double money) { this.money = money; }

    public List<String> getCommands() { return commands; }
    public void setCommands(List<String> commands) {
        this.commands = commands != null ? new ArrayList<>(commands) : new ArrayList<>();
    }

    public String getCompletionTitle() { return completionTitle; }
    public void setCompletionTitle(String title) { this.completionTitle = title == null ? "" : title; }

    public String getCompletionSound() { return completionSound; }
    public void setCompletionSound(String sound) { this.completionSound = sound == null ? "" : sound; }

    public List<ItemStack> getItems() { return items; }
    public void setItems(List<ItemStack> items) {
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
    }
}
