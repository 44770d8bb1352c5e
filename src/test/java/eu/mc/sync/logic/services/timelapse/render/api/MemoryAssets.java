/*
 * Test support: an Assets held in maps, so renderer tests can hand the real code just the block
 * states, models, textures and dump sections they need. Missing entries are empty, as they are
 * for the file-backed assets.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Assets from in-memory JSON and textures. */
public final class MemoryAssets implements Assets {

    private final Map<String, JsonElement> json = new HashMap<>();
    private final Map<String, JsonElement> dump = new HashMap<>();
    private final Map<String, Texture> textures = new HashMap<>();

    /** An asset JSON file, such as {@code blockstates/stone.json}. */
    public MemoryAssets file(String path, String text) {
        json.put(path, JsonParser.parseString(text));
        return this;
    }

    /** A dump section. */
    public MemoryAssets section(String section, String text) {
        dump.put(section, JsonParser.parseString(text));
        return this;
    }

    /** An opaque 16×16 texture under a sprite id. */
    public MemoryAssets sprite(String id) {
        int[] argb = new int[16 * 16];
        Arrays.fill(argb, 0xFF808080);
        textures.put(id, Texture.still("minecraft:" + id, 16, 16, argb));
        return this;
    }

    @Override
    public String version() {
        return "test";
    }

    @Override
    public Optional<JsonElement> json(String path) {
        return Optional.ofNullable(json.get(path));
    }

    @Override
    public Optional<JsonElement> data(String path) {
        return Optional.empty();
    }

    @Override
    public Optional<Texture> texture(String path) {
        return Optional.ofNullable(textures.get(path));
    }

    @Override
    public Optional<byte[]> raw(String path) {
        return Optional.empty();
    }

    @Override
    public Optional<JsonElement> dump(String name) {
        return Optional.ofNullable(dump.get(name));
    }
}
