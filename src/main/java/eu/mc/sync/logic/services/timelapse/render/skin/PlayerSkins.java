/*
 * Turns a player profile's JSON into a skin texture and an arm model. It reads the profile's skin
 * URL and model fields and asks SkinCache for the texture, which never downloads. When nothing is
 * cached, it falls back to a bundled asset chosen by the model.
 */
package eu.mc.sync.logic.services.timelapse.render.skin;

import com.google.gson.JsonElement;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

/**
 * The client-side assembly of a player's skin: the texture behind a profile,
 * or the placeholder behind a missing one.
 */
public final class PlayerSkins {

    /** A skin and whether the player uses the slim arm model. */
    public record Skin(Texture texture, boolean slim) {
    }

    private final Assets assets;
    private final SkinCache cache;

    public PlayerSkins(Assets assets, SkinCache cache) {
        this.assets = assets;
        this.cache = cache;
    }

    /** The skin behind one profile, the placeholder when it has none or is uncached. */
    public Skin forProfile(JsonElement profile) {
        // Slim only when the profile is an object whose model field is exactly slim; anything else
        // counts as wide.
        boolean slim = profile != null && profile.isJsonObject()
                && "slim".equals(Json.string(profile.getAsJsonObject(), "model", null));
        return forUrl(urlOf(profile), slim);
    }

    /** One skin by its texture URL, the placeholder when absent or uncached. */
    public Skin forUrl(String url, boolean slim) {
        Texture texture = url != null ? cache.skin(url).orElse(null) : null;
        // The fallback keeps the requested model, and its texture is null when that asset is
        // missing too.
        return texture != null ? new Skin(texture, slim)
                : new Skin(assets.texture(slim ? "entity/player/slim/alex" : "entity/player/wide/steve").orElse(null), slim);
    }

    /** The texture URL carried in one profile's skin field. */
    public static String urlOf(JsonElement profile) {
        return profile != null && profile.isJsonObject() ? Json.string(profile.getAsJsonObject(), "skin", null) : null;
    }
}
