/*
 * Says which interaction kinds carry a scene and how far around the player it reaches. Deaths and
 * advancements are the moments a picture says something about, so they get the surrounding
 * blocks and, where the timelapse can render, an ordered image. A death looks at a wider area than
 * an advancement, because where and into what the player fell matters. The radii are in blocks
 * and lie within the timelapse's event-shot bounds.
 */
package eu.mc.sync.logic.services.scene;

/**
 * The scene each interaction kind asks for.
 */
public final class SceneRequests {

    /** Radius of the image of a death, in blocks. */
    static final int DEATH_RADIUS = 24;
    /** Radius of the image of an advancement, in blocks. */
    static final int ADVANCEMENT_RADIUS = 16;

    private SceneRequests() {
    }

    /** Whether events of this kind carry the blocks around the player. */
    public static boolean wants(String kind) {
        return "death".equals(kind) || "advancement".equals(kind);
    }

    /** Whether events of this kind order a rendered image of the place. */
    public static boolean wantsRender(String kind) {
        return wants(kind);
    }

    /** The image's radius around the player for this kind; 0 (the renderer's default) for any other kind. */
    public static int radius(String kind) {
        if ("death".equals(kind)) {
            return DEATH_RADIUS;
        }
        return "advancement".equals(kind) ? ADVANCEMENT_RADIUS : 0;
    }
}
