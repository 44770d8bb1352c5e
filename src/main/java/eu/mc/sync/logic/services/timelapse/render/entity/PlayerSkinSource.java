/*
 * Supplies the skin texture for a player's skin URL, or nothing when no texture is available.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Optional;

/**
 * The skin texture for a player's skin URL.
 */
@FunctionalInterface
public interface PlayerSkinSource {
    Optional<Texture> skin(String url);

    /**
     * Always empty, so looks built with it fall back to the default alex or steve textures.
     */
    PlayerSkinSource NONE = url -> Optional.empty();
}
