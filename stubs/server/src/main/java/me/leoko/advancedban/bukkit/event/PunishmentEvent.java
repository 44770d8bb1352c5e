/*
 * Stand-in for the AdvancedBan plug-in, which cannot be had here: the Bukkit event it calls when
 * a punishment was given, carrying that punishment.
 */
package me.leoko.advancedban.bukkit.event;

import me.leoko.advancedban.Punishment;

import org.bukkit.event.Event;

/**
 * Called when a punishment was given.
 */
public final class PunishmentEvent extends Event {
    private final Punishment punishment;

    public PunishmentEvent(Punishment punishment) {
        this.punishment = punishment;
    }

    public Punishment getPunishment() {
        return punishment;
    }
}
