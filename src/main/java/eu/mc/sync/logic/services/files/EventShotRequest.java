/*
 * What the bot's event pipeline asks of the timelapse part when a death or an advancement wants a
 * picture: the kind of event, the player, where it happened and how far around it to show. A plain
 * record, built by InteractionService and read by the timelapse EventShots.
 */
package eu.mc.sync.logic.services.files;

/**
 * One event shot to take.
 *
 * @param kind   the interaction type, such as "death" or "advancement"
 * @param uuid   the player's UUID as text
 * @param world  the world name the event happened in, or null when unknown
 * @param yaw    the camera's yaw; 0 lets the shot choose
 * @param pitch  the camera's pitch; 0 lets the shot choose
 * @param radius how many blocks around the spot the shot covers
 */
public record EventShotRequest(String kind, String uuid, String world, double x, double y, double z,
                               float yaw, float pitch, int radius) {
}
