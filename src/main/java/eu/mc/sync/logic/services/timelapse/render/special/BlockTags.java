/*
 * Expands a block tag into the block paths it covers, following #-prefixed references into other
 * tag files depth-first and returning an unmodifiable copy.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonElement;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;

import java.util.HashSet;
import java.util.Set;

/**
 * Block-id membership in the tag files, resolved recursively (tag
 * references inside tags).
 */
final class BlockTags {
    private BlockTags() {
    }

    static Set<String> resolve(Assets assets, String tag) {
        Set<String> blocks = new HashSet<>();
        collect(assets, tag, blocks, new HashSet<>());
        return Set.copyOf(blocks);
    }

    private static void collect(Assets assets, String tag, Set<String> blocks, Set<String> seen) {
        // The seen set stops reference cycles, and a tag reached twice is expanded only once.
        if (!seen.add(tag)) return;
        JsonElement file = assets.data("tags/block/" + tag + ".json").orElse(null);
        // A missing file, or one without a values list, adds nothing.
        if (file == null || !file.isJsonObject() || !file.getAsJsonObject().has("values")) return;
        for (JsonElement entry : file.getAsJsonObject().getAsJsonArray("values")) {
            // Entries are either plain id strings or objects carrying an id field.
            String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
            if (id.startsWith("#")) collect(assets, Ids.path(id.substring(1)), blocks, seen);
            else blocks.add(Ids.path(id));
        }
    }
}
