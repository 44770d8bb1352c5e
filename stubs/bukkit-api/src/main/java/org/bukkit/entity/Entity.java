/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: an entity in a world. As in Bukkit, every entity is also a command sender and can carry
 * metadata.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.Metadatable;

/**
 * An entity.
 */
public interface Entity extends Metadatable, CommandSender {

    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    EntityType getType();

    boolean isInsideVehicle();

    Pose getPose();

    /** The last damage the entity took, or null. */
    EntityDamageEvent getLastDamageCause();
}
