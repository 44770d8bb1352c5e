/*
 * Resolves asset, data and texture requests against an extracted folder: client files sit under
 * assets/minecraft and data/minecraft, mod files under mods/assets/<namespace>. Every lookup goes
 * through file, which normalizes the resolved path and refuses anything outside its base folder or
 * not a regular file. JSON and raw bytes are read from disk on every call. Textures are decoded
 * once and kept in an access-ordered cache whose total pixel weight is capped, and dump.json is
 * re-parsed only when its modification time changes. Missing or malformed content yields an empty
 * Optional; other read errors surface as UncheckedIOException.
 */
package eu.mc.sync.logic.services.timelapse.render.assets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The assets folder as an {@link Assets}: JSON read per request, textures decoded once and kept in a
 * pixel-weight-bounded LRU cache.
 */
public final class FileAssets implements Assets {

    /** Default cache weight in ARGB pixels, about 64 MB of decoded textures. */
    static final long DEFAULT_CACHE_PIXELS = 1 << 24;

    /** The default namespace; it may be written out or omitted. */
    private static final String NAMESPACE = "minecraft:";

    /** Where the mods' folder contents sit under their own namespaces, beside the client assets. */
    static final String MODS = "mods";

    /** Namespaces accepted beyond the default. */
    private static final Pattern MOD_NAMESPACE = Pattern.compile("[a-z0-9_.-]{1,64}");

    private final String version;

    private final Path root;

    private final Path assets;

    private final Path data;

    private final Path modAssets;

    private final long cachePixels;

    /**
     * Access order (the true argument) moves an entry to the end on every get, so iteration starts
     * at the least recently used texture, which evict relies on.
     */
    private final Map<String, Optional<Texture>> textures = new LinkedHashMap<>(256, 0.75f, true);

    /**
     * Sum of weight over every cached entry, updated only while holding the map's lock.
     */
    private long cachedPixels;

    private final Object dumpLock = new Object();

    /**
     * Modification time of dump.json when dump was last parsed; any other time triggers a reparse.
     */
    private FileTime dumpSeen;

    private JsonObject dump;

    /**
     * @param version the data version of the assets
     * @param root    the assets folder
     */
    public FileAssets(String version, Path root) {
        this(version, root, DEFAULT_CACHE_PIXELS);
    }

    FileAssets(String version, Path root, long cachePixels) {
        this.version = version;
        // Normalizing root once makes the startsWith confinement checks in asset and file compare
        // normalized paths on both sides.
        this.root = root.toAbsolutePath().normalize();
        this.assets = this.root.resolve("assets/minecraft");
        this.data = this.root.resolve("data/minecraft");
        this.modAssets = this.root.resolve(MODS).resolve("assets");
        this.cachePixels = cachePixels;
    }

    @Override
    public String version() {
        return version;
    }

    @Override
    public Optional<JsonElement> json(String assetPath) {
        return asset(assetPath).flatMap(FileAssets::parse);
    }

    @Override
    public Optional<JsonElement> data(String dataPath) {
        return file(data, dataPath).flatMap(FileAssets::parse);
    }

    @Override
    public Optional<byte[]> raw(String assetPath) {
        return asset(assetPath).flatMap(FileAssets::bytes);
    }

    @Override
    public Optional<Texture> texture(String id) {
        // Examples: minecraft:block/stone and block/stone share the key block/stone, and
        // examplemod:block/gear keeps its namespace. An id whose namespace fails the pattern gives
        // null.
        String path = textureKey(id);
        // An unreachable id is never cached; missing or undecodable art is cached as empty.
        if (path == null) return Optional.empty();
        synchronized (textures) {
            Optional<Texture> cached = textures.get(path);
            if (cached != null) return cached;
        }
        // Decoding runs unlocked; two threads may decode the same sprite, and the first result stored wins.
        Optional<Texture> texture = decode(path);
        synchronized (textures) {
            Optional<Texture> raced = textures.putIfAbsent(path, texture);
            if (raced != null) return raced;
            // Only the entry actually stored adds its weight, so the running total matches the
            // map's contents.
            cachedPixels += weight(texture);
            evict();
            return texture;
        }
    }

    @Override
    public Optional<JsonElement> dump(String section) {
        Path file = root.resolve("dump.json");
        synchronized (dumpLock) {
            FileTime modified;
            try {
                modified = Files.getLastModifiedTime(file);
            } catch (IOException missing) {
                return Optional.empty();
            }
            // The time is recorded even when parsing fails, so a broken dump.json is not re-read
            // until it changes again.
            if (!modified.equals(dumpSeen)) {
                dump = parse(file).filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject).orElse(null);
                dumpSeen = modified;
            }
            JsonElement sections = dump == null ? null : dump.get("sections");
            // A dump without an object-valued sections member, or without the requested section,
            // gives an empty result.
            return sections == null || !sections.isJsonObject() ? Optional.empty()
                    : Optional.ofNullable(sections.getAsJsonObject().get(section));
        }
    }

    private Optional<Texture> decode(String path) {
        int colon = path.indexOf(':');
        String namespace = colon < 0 ? null : path.substring(0, colon);
        String inside = colon < 0 ? path : path.substring(colon + 1);
        // For block/stone the lookup is textures/block/stone.png in the client assets. For
        // examplemod:block/gear it is examplemod:textures/block/gear.png, which asset routes to
        // the mod folder.
        String prefix = namespace == null ? "" : namespace + ":";
        // Missing art yields an empty result, not a failure
        Optional<Path> png = asset(prefix + "textures/" + inside + ".png");
        Optional<byte[]> bytes = png.flatMap(FileAssets::bytes);
        if (bytes.isEmpty()) return Optional.empty();
        // The optional .png.mcmeta beside the image is passed on as an object, or as null when it
        // is absent or not a JSON object.
        JsonObject mcmeta = asset(prefix + "textures/" + inside + ".png.mcmeta").flatMap(FileAssets::parse)
                .filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject).orElse(null);
        try {
            // The id handed to TextureReader always carries a namespace; minecraft: is added back
            // for default-namespace keys.
            return Optional.of(TextureReader.read(namespace == null ? NAMESPACE + path : path, bytes.get(), mcmeta));
        } catch (IOException | RuntimeException malformed) {
            // Undecodable art counts as missing
            return Optional.empty();
        }
    }

    private void evict() {
        Iterator<Optional<Texture>> eldest = textures.values().iterator();
        // Removes least recently used entries until the total fits. If one new texture alone
        // outweighs the cap, every entry is dropped, the new one last, yet texture still returns
        // it.
        while (cachedPixels > cachePixels && eldest.hasNext()) {
            cachedPixels -= weight(eldest.next());
            eldest.remove();
        }
    }

    private static long weight(Optional<Texture> texture) {
        // Weight is the length of argb. An empty result weighs 1, so cached misses also count
        // toward the cap and can be evicted. The default of 1 << 24 pixels at 4 bytes each is
        // about 64 MB.
        return texture.<Long>map(t -> (long) t.argb().length).orElse(1L);
    }

    /**
     * The path without its namespace, or {@code null} if it belongs to another one.
     */
    private static String withoutNamespace(String id) {
        int colon = id.indexOf(':');
        if (colon < 0) return id;
        // Any other namespace yields null; minecraft:block/stone gives block/stone, and
        // block/stone stays as it is.
        return id.startsWith(NAMESPACE) ? id.substring(NAMESPACE.length()) : null;
    }

    /**
     * The texture identifier the cache and the lookup share: a path in the default namespace loses its
     * namespace, a path in an accepted mod namespace keeps it, and anything else is unreachable.
     */
    private static String textureKey(String id) {
        String path = withoutNamespace(id);
        if (path != null) return path;
        // Reached only when id has a colon, because withoutNamespace returns non-null for ids
        // without one.
        String namespace = id.substring(0, id.indexOf(':'));
        return MOD_NAMESPACE.matcher(namespace).matches() ? id : null;
    }

    /**
     * An asset file by its resource path: a path in the default namespace is the client's assets, one in
     * another namespace reads the mods' assets under that namespace; anything else is unreachable.
     */
    private Optional<Path> asset(String relative) {
        int colon = relative.indexOf(':');
        if (colon < 0 || relative.startsWith(NAMESPACE)) return file(assets, relative);
        String namespace = relative.substring(0, colon);
        // The pattern admits dots, so a namespace of ".." would match; it is rejected here, and
        // the normalized base must still lie under modAssets.
        if (!MOD_NAMESPACE.matcher(namespace).matches() || namespace.contains("..")) {
            return Optional.empty();
        }
        Path base = modAssets.resolve(namespace).normalize();
        if (!base.startsWith(modAssets)) return Optional.empty();
        // Only the part after the colon is passed on, so a second namespace inside it, other than
        // minecraft:, makes file return empty.
        return file(base, relative.substring(colon + 1));
    }

    /**
     * A file by a resource path, confined to its base folder.
     */
    private static Optional<Path> file(Path base, String relative) {
        String path = withoutNamespace(relative);
        // An empty path would resolve to the base folder itself, so it is refused before
        // resolving.
        if (path == null || path.isEmpty()) return Optional.empty();
        Path file = base.resolve(path).normalize();
        return file.startsWith(base) && Files.isRegularFile(file) ? Optional.of(file) : Optional.empty();
    }

    /**
     * The bytes behind a path; a file that vanished since its existence was checked counts as missing.
     */
    private static Optional<byte[]> bytes(Path file) {
        try {
            return Optional.of(Files.readAllBytes(file));
        } catch (NoSuchFileException vanished) {
            return Optional.empty();
        } catch (IOException unreadable) {
            // Other read failures are not treated as missing; they propagate unchecked out of
            // json, data, raw and texture.
            throw new UncheckedIOException(unreadable);
        }
    }

    private static Optional<JsonElement> parse(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return Optional.of(JsonParser.parseReader(reader));
        } catch (NoSuchFileException | JsonParseException malformed) {
            // Malformed JSON counts as missing
            return Optional.empty();
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
    }
}
