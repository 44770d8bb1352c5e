/*
 * Reads the scene block of the render JSON into a record; a missing block yields AREA, which has
 * no surroundings, default radii and no players.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

/**
 * What the scene holds and how far it reaches.
 * <p>
 * {@code radius} is how far the high-detail ring reaches and {@code farRadius} how far the far band
 * reaches, clamped to at least {@code radius}; both are measured in chunks.
 */
public record SceneSettings(boolean surroundings, int radius, int farRadius, boolean players) {

    /**
     * The scene's default high-detail reach (chunks).
     */
    static final int DEFAULT_RADIUS = 32;

    /**
     * The most the high-detail ring can reach (chunks).
     */
    static final int MAX_RADIUS = 64;

    /**
     * The scene's default far-band reach (chunks).
     */
    static final int DEFAULT_FAR_RADIUS = 128;

    /**
     * The most the far band can reach (chunks).
     */
    static final int MAX_FAR_RADIUS = 256;

    static final SceneSettings AREA = new SceneSettings(false, DEFAULT_RADIUS, DEFAULT_FAR_RADIUS, false);

    static SceneSettings parse(JsonObject render) {
        JsonObject scene = render == null ? null : TimelapseJson.object(render, "scene");
        if (scene == null) {
            return AREA;
        }
        int radius = TimelapseJson.clamped(scene, "radius", DEFAULT_RADIUS, 0, MAX_RADIUS);
        int farRadius = TimelapseJson.clamped(scene, "farRadius", DEFAULT_FAR_RADIUS, 0, MAX_FAR_RADIUS);
        // Only a scope of exactly "surroundings" turns surroundings on, and any other text means
        // area. farRadius is raised to radius, so radius 64 with farRadius 20 gives 64 for both.
        return new SceneSettings(
                "surroundings".equals(TimelapseJson.text(scene, "scope", "area")), radius, Math.max(radius, farRadius),
                TimelapseJson.flag(scene, "players", false));
    }
}
