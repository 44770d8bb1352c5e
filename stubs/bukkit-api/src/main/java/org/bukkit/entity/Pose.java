/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: the pose of an entity.
 */
package org.bukkit.entity;

/**
 * Poses.
 */
public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    SNEAKING,
    DYING
}
