/*
 * Filters a client jar's entries down to the asset and data folders the renderer reads, then
 * copies the kept entries into a target folder. extract streams the jar once and asks wanted about
 * each file entry by its full jar path. Each accepted entry is written under the same relative
 * path below the target.
 */
package eu.mc.sync.logic.services.timelapse.render.assets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** What the assets extraction takes from the client jar. */
final class ClientExtraction {

    /** Asset folders the extraction keeps. */
    private static final List<String> ASSET_FOLDERS = List.of(
            "blockstates/", "models/", "items/", "equipment/", "atlases/", "font/", "textures/");

    /** Asset files the extraction keeps whole. */
    private static final List<String> ASSET_FILES = List.of("lang/en_us.json");

    /** Texture subfolders the extraction leaves behind (screen chrome, effect and particle art). */
    private static final List<String> SKIPPED_TEXTURES = List.of(
            "textures/gui/", "textures/mob_effect/", "textures/particle/");

    /** Data folders the extraction keeps. */
    private static final List<String> DATA_FOLDERS = List.of(
            "worldgen/biome/", "dimension_type/", "timeline/", "world_clock/",
            "banner_pattern/", "decorated_pot_pattern/", "trim_material/", "trim_pattern/",
            "tags/block/", "tags/entity_type/", "tags/banner_pattern/", "tags/painting_variant/",
            "tags/timeline/");

    private ClientExtraction() {
    }

    /**
     * Whether the extraction keeps an entry, by its path inside the jar.
     *
     * @param name the entry path
     */
    static boolean wanted(String name) {
        // Directory entries are never kept; their folders are created as the files inside them are
        // written.
        if (name.endsWith("/")) return false;
        if (name.startsWith("assets/minecraft/")) {
            String path = name.substring("assets/minecraft/".length());
            // For instance, assets/minecraft/textures/block/stone.png is kept, while
            // assets/minecraft/textures/gui/icons.png is dropped by the skip list. lang/en_us.json
            // is the only language file taken.
            return (startsWithAny(path, ASSET_FOLDERS) && !startsWithAny(path, SKIPPED_TEXTURES))
                    || ASSET_FILES.contains(path);
        }
        if (name.startsWith("data/minecraft/")) {
            String path = name.substring("data/minecraft/".length());
            int slash = path.indexOf('/');
            String folder = slash < 0 ? "" : path.substring(0, slash);
            // Any top-level data folder whose name ends in _variant is kept, such as cat_variant,
            // except one ending in _sound_variant. A file directly under data/minecraft has an
            // empty folder name, so it is kept only through a listed prefix.
            boolean variant = folder.endsWith("_variant") && !folder.endsWith("_sound_variant");
            return variant || startsWithAny(path, DATA_FOLDERS);
        }
        return false;
    }

    /**
     * Copies the kept entries of a client jar into a folder, replacing what is already there.
     *
     * @param jar    the client jar
     * @param target the asset folder
     * @return the number of entries written
     */
    static int extract(Path jar, Path target) throws IOException {
        Path root = target.toAbsolutePath().normalize();
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory() || !wanted(name)) continue;
                Path file = root.resolve(name).normalize();
                // A normalized path that leaves the target, such as one built from ".." segments,
                // aborts the whole extraction with an IOException; files written before it remain.
                if (!file.startsWith(root)) throw new IOException("jar entry outside the folder: " + name);
                Files.createDirectories(file.getParent());
                // Copies only the current entry's data from the zip stream. Existing files are
                // overwritten, but files the jar lacks are not removed.
                Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                count++;
            }
        }
        return count;
    }

    private static boolean startsWithAny(String path, List<String> prefixes) {
        for (String prefix : prefixes) if (path.startsWith(prefix)) return true;
        return false;
    }
}
