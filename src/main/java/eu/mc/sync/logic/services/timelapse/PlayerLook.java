/*
 * Carries everything needed to draw one player in a capture; PlayerLooks turns it into the entity
 * the renderer draws.
 */
package eu.mc.sync.logic.services.timelapse;

/**
 * How one player looks at a capture: position, rotation, skin, model, pose and equipment.
 *
 * @param skin      the skin, or null or empty when unknown
 * @param slim      the slim model, false for the classic one
 * @param pose      the pose name, or null for standing
 * @param equipment the equipment data, or null when there is none
 * @param uuid      the player's uuid as four ints, or null when unknown
 */
public record PlayerLook(String world, double x, double y, double z, float yaw, float pitch,
                         String skin, boolean slim, String pose, byte[] equipment, int[] uuid) {

    /**
     * A look without a uuid.
     */
    public PlayerLook(final String world, final double x, final double y, final double z,
                      final float yaw, final float pitch, final String skin, final boolean slim,
                      final String pose, final byte[] equipment) {
        // Delegates with a null uuid, so PlayerLooks leaves the identity property out for looks
        // made this way and draws the player from skin, model, pose and equipment alone.
        this(world, x, y, z, yaw, pitch, skin, slim, pose, equipment, null);
    }
}
