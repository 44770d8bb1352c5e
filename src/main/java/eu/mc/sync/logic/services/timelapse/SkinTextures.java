/*
 * A player's skin as the renderer needs it: the texture URL and whether the slim arm model is
 * used. Live players give both directly; a profile saved in NBT gives them through its
 * "textures" property, a base64 JSON text of the form
 * {"textures":{"SKIN":{"url":"...","metadata":{"model":"slim"}}}}, which of() decodes.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import eu.mc.sync.logic.services.timelapse.render.api.Json;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A skin URL (null when there is no skin) and the model it is drawn on.
 */
public record SkinTextures(String url, boolean slim) {

    /** No skin: the renderer draws the default one. */
    public static final SkinTextures NONE = new SkinTextures(null, false);

    /**
     * The skin in a profile's base64 "textures" property value; NONE when the value cannot be
     * decoded or names no skin. Only the model "slim" counts as slim.
     */
    public static SkinTextures of(String texturesValue) {
        try {
            JsonObject root = JsonParser.parseString(new String(Base64.getDecoder().decode(texturesValue.strip()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject skin = Json.object(Json.object(root, "textures"), "SKIN");
            String url = Json.string(skin, "url", null);
            if (url == null || url.isEmpty()) {
                return NONE;
            }
            return new SkinTextures(url, "slim".equals(Json.string(Json.object(skin, "metadata"), "model", null)));
        } catch (RuntimeException e) {
            // Not base64, not JSON or not an object: the profile simply has no usable skin.
            return NONE;
        }
    }
}
