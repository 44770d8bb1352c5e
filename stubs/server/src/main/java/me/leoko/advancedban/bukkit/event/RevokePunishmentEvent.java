/*
 * Stand-in for the AdvancedBan plug-in, which cannot be had here: the Bukkit event it calls when
 * a punishment was taken back, carrying that punishment.
 */
package me.leoko.advancedban.bukkit.event;

import me.leoko.advancedban.Punishment;

import org.bukkit.event.Event;

/**
 * Called when a punishment was taken back.
 */
public final class RevokePunishmentEvent extends Event {
    private final Punishment punishment;

    public RevokePunishmentEvent(Punishment punishment) {
        this.punishment = punishment;
    }

    public Punishment getPunishment() {
        return punishment;
    }
}
