/*
 * Builds the JSON groups behind the plugin and mod lists: one server group of known server files,
 * then one group per identity declared inside each jar under plugins/ and mods/, each carrying the
 * related paths the sandbox accepts. groups drives everything. It scans both folders through a
 * per-jar cache, where describe opens each changed jar and hands the first descriptor it finds to
 * the matching format reader. It then copies each cached Entry, attaches a data folder or config
 * files, and serialises it. icon later serves the png named by a group's icon field, from the jar
 * named in its jar field. The cache is the only shared mutable state, and it is used only from the
 * synchronized groups method.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The catalog behind the <em>Plugins</em> / <em>Mods</em> lists. For each jar in the server's plugin or mod
 * folder it reads the identity the jar itself declares — never the file name.
 *
 * <h3>What it reads, per format</h3>
 * <ul>
 *   <li><b>Bukkit</b> — <code>plugin.yml</code>, <code>paper-plugin.yml</code></li>
 *   <li><b>Fabric</b> — <code>fabric.mod.json</code></li>
 *   <li><b>Quilt</b> — <code>quilt.mod.json</code></li>
 *   <li><b>Forge</b> — <code>META-INF/mods.toml</code></li>
 *   <li><b>NeoForge</b> — <code>META-INF/neoforge.mods.toml</code></li>
 *   <li><b>Older Forge</b> — <code>mcmod.info</code></li>
 * </ul>
 *
 * <h3>Which files belong to a jar</h3>
 * <ul>
 *   <li><b>Config files</b> of a mod are matched by prefix on the mod <em>id</em> followed by a separator —
 *       never on the jar name.</li>
 *   <li>A plugin's <em>data folder</em> is matched by the plugin's declared <em>name</em>, so a folder is offered
 *       only when a plugin of that name exists.</li>
 * </ul>
 *
 * <p>Jars are cached by path, size and modification time, so repeated requests do not reopen every archive.
 */
public final class PluginCatalog {

    /** Server-owned files that are meaningful on their own, in the order they are shown. */
    static final String[] SERVER_FILES = {
            "server.properties", "bukkit.yml", "spigot.yml", "paper.yml", "config/paper-global.yml",
            "config/paper-world-defaults.yml", "purpur.yml", "pufferfish.yml", "leaves.yml", "commands.yml",
            "permissions.yml", "help.yml", "whitelist.json", "ops.json", "banned-players.json", "banned-ips.json",
            "eula.txt", "logs/latest.log"
    };

    /** Largest icon accepted, in bytes. An archive entry is untrusted. */
    static final int MAX_ICON_BYTES = 512 * 1024;

    /** A quoted TOML value on one line: <code>key = "value"</code>, allowing an inline comment. */
    private static final Pattern TOML_STRING =
            Pattern.compile("^\\s*([A-Za-z]+)\\s*=\\s*(?:\"\"\"|\"|')(.*?)(?:\"\"\"|\"|')\\s*(?:#.*)?$");

    /**
     * Parses fabric.mod.json, quilt.mod.json and mcmod.info text into JSON trees.
     */
    private final Gson gson;
    /**
     * Keyed by a jar's absolute path; a hit is reused only while the jar's size and modification
     * time both still match. It is a plain HashMap, so every access goes through the synchronized
     * groups method.
     */
    private final Map<String, Cached> cache = new HashMap<>();

    public PluginCatalog(Gson gson) {
        this.gson = gson;
    }

    /** One plugin, mod or the server itself, with the paths that belong to it. */
    public static final class Entry {
        /**
         * One of server, plugin or mod; groups uses plugin to choose a data-folder lookup over
         * config-file matching.
         */
        final String kind;
        /**
         * For a plugin this is its declared name; for a mod it is the declared mod id that
         * belongsTo matches config file names against.
         */
        final String id;
        final String name;
        final String version;
        /**
         * Path relative to the sandbox root, such as plugins/Foo.jar, which a caller can pass back
         * to icon; null for the server group.
         */
        final String jar;
        /**
         * Path of the icon inside the jar, as the jar declares it; null when none is declared.
         */
        final String icon;
        /**
         * Related files and folders relative to the root. Cached entries keep this empty, because
         * groups fills only a fresh copy on each call.
         */
        final List<String> paths = new ArrayList<>();

        Entry(String kind, String id, String name, String version, String jar, String icon) {
            this.kind = kind;
            this.id = id;
            this.name = name;
            this.version = version;
            this.jar = jar;
            this.icon = icon;
        }

        /**
         * Always writes kind, id, name and paths, and writes version, jar and icon only when
         * known, so for those three a client sees a missing key rather than a null.
         */
        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("kind", kind);
            json.addProperty("id", id);
            json.addProperty("name", name);
            if (version != null) {
                json.addProperty("version", version);
            }
            if (jar != null) {
                json.addProperty("jar", jar);
            }
            if (icon != null) {
                json.addProperty("icon", icon);
            }
            JsonArray list = new JsonArray();
            for (String path : paths) {
                list.add(new JsonPrimitive(path));
            }
            json.add("paths", list);
            return json;
        }
    }

    /**
     * Snapshot of what describe found in one jar, with the size and modification time it was read
     * at.
     */
    private static final class Cached {
        final long size;
        final long modified;
        final List<Entry> entries;

        Cached(long size, long modified, List<Entry> entries) {
            this.size = size;
            this.modified = modified;
            this.entries = entries;
        }
    }

    /** The groups for a server of unknown kind — see {@link #groups(FileSandbox, String, String)}. */
    public JsonArray groups(FileSandbox sandbox) {
        // Passing nulls leaves the loader and minecraft keys off the server group.
        return groups(sandbox, null, null);
    }

    /**
     * The server group first, carrying the given loader and Minecraft version when known, followed by one group
     * per declared plugin or mod, sorted by name.
     */
    public synchronized JsonArray groups(FileSandbox sandbox, String loader, String minecraft) {
        // Synchronized because the shared cache is read, filled and trimmed during the call, and
        // concurrent calls would otherwise race on the HashMap.
        File root = sandbox.root().toFile();
        JsonArray groups = new JsonArray();

        // The server's own files, kept only when the user is allowed to see them.
        Entry server = new Entry("server", "server", "Server", null, null, null);
        // Existence is checked first, so a missing file never costs a sandbox resolve; the order
        // of SERVER_FILES is kept as the display order.
        for (String path : SERVER_FILES) {
            if (new File(root, path).exists() && visible(sandbox, path)) {
                server.paths.add(path);
            }
        }
        JsonObject serverJson = server.toJson();
        // Adds dirs alongside paths so a client can tell folders from files without another
        // request.
        addDirs(serverJson, root, server.paths);
        if (loader != null && !loader.isEmpty()) {
            serverJson.addProperty("loader", loader);
        }
        if (minecraft != null && !minecraft.isEmpty()) {
            serverJson.addProperty("minecraft", minecraft);
        }
        groups.add(serverJson);

        List<Entry> found = new ArrayList<>();
        // Both folders are always scanned; a missing folder yields an empty list, so plugin
        // servers and mod servers take the same path.
        found.addAll(scan(new File(root, "plugins"), "plugins/"));
        found.addAll(scan(new File(root, "mods"), "mods/"));
        // Every name is non-null here: a plugin without one is never created and a mod falls back
        // to its id, so the comparison never sees null.
        Collections.sort(found, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });

        // Listed once and reused for every mod; it is null when config is missing or unreadable,
        // and then mods get no config paths.
        File[] config = new File(root, "config").listFiles();
        for (Entry entry : found) {
            // A copy, not the cached entry itself: adding paths to the cached Entry would pile up
            // duplicates on each call and keep paths that no longer exist.
            Entry copy = new Entry(entry.kind, entry.id, entry.name, entry.version, entry.jar, entry.icon);
            if ("plugin".equals(entry.kind)) {
                // The plugin's own name is the only link to its data folder.
                String folder = pluginFolder(new File(root, "plugins"), entry.name);
                if (folder != null && visible(sandbox, "plugins/" + folder)) {
                    copy.paths.add("plugins/" + folder);
                }
            } else if (config != null) {
                // Only direct children of config are tested, and each one must pass both belongsTo
                // and the sandbox.
                for (File candidate : config) {
                    String name = candidate.getName();
                    if (belongsTo(name, entry.id) && visible(sandbox, "config/" + name)) {
                        copy.paths.add("config/" + name);
                    }
                }
                // listFiles returns no fixed order, so sorting keeps a mod's paths stable between
                // calls.
                Collections.sort(copy.paths);
            }
            JsonObject json = copy.toJson();
            addDirs(json, root, copy.paths);
            groups.add(json);
        }

        // Trimmed after the scans, so this call still benefits from every entry it just used.
        trimCache();
        return groups;
    }

    /**
     * The bytes of a <code>.png</code> entry inside a <code>.jar</code> that the sandbox accepts. Anything else is
     * refused as a bad request; a missing, oversized or unreadable entry is reported as not found.
     */
    public byte[] icon(FileSandbox sandbox, String jar, String entry) throws FileAccessException {
        // The extension checks ignore case; a wrong type on either argument is a bad-request, kept
        // distinct from the not-found cases below.
        if (entry == null || !entry.toLowerCase(Locale.ROOT).endsWith(".png")
                || jar == null || !jar.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new FileAccessException("bad-request", "not an icon");
        }
        // This is outside the try, so a FileAccessException from resolve propagates unchanged;
        // only an IOException is turned into not-found.
        File file = sandbox.resolve(jar).toFile();
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            // Zip entry names carry no leading slash, so an icon declared as /assets/x/icon.png is
            // looked up as assets/x/icon.png.
            ZipEntry entryRef = zip.getEntry(entry.startsWith("/") ? entry.substring(1) : entry);
            // Bounded: an icon is small, and an archive entry is untrusted input.
            if (entryRef == null || entryRef.getSize() > MAX_ICON_BYTES) {
                throw new FileAccessException("not-found", entry);
            }
            // getSize can be -1 when the size is unknown, which passes the check above, so read
            // enforces the same cap while streaming; going over it throws an IOException that is
            // reported as not-found.
            return read(zip.getInputStream(entryRef), MAX_ICON_BYTES);
        } catch (IOException e) {
            throw new FileAccessException("not-found", entry);
        } finally {
            // Closes the archive on every path, including after a not-found is thrown.
            closeQuietly(zip);
        }
    }

    // ---- directories ----

    /** The paths of a group that are directories. */
    private static void addDirs(JsonObject json, File root, List<String> paths) {
        // Tests each path on disk at call time, so a path that is a file, or has vanished, is left
        // out of dirs but stays in paths.
        JsonArray dirs = new JsonArray();
        for (String path : paths) {
            if (new File(root, path).isDirectory()) {
                dirs.add(new JsonPrimitive(path));
            }
        }
        json.add("dirs", dirs);
    }

    /** Whether the sandbox accepts a path. */
    private static boolean visible(FileSandbox sandbox, String path) {
        // Resolution is used purely as a test: the resolved path is discarded and any refusal
        // becomes false.
        try {
            sandbox.resolve(path);
            return true;
        } catch (FileAccessException e) {
            return false;
        }
    }

    // ---- matching ----

    /** Whether <code>fileName</code> carries the plugin or mod <code>id</code> as a prefix. */
    static boolean belongsTo(String fileName, String id) {
        // An empty or missing id would be a prefix of every name, so it matches nothing instead.
        if (id == null || id.isEmpty()) {
            return false;
        }
        // Both sides are lowered with Locale.ROOT, so Create and create match whatever the default
        // locale is.
        String name = fileName.toLowerCase(Locale.ROOT);
        String wanted = id.toLowerCase(Locale.ROOT);
        if (!name.startsWith(wanted)) {
            return false;
        }
        // An exact match, such as a folder named create for the id create, belongs.
        if (name.length() == wanted.length()) {
            return true;
        }
        // A following letter or digit means a different id that merely shares this text (worldedit vs worldedit2).
        char next = name.charAt(wanted.length());
        // Only these separators end the id. For the id create, create-common.toml and create.toml
        // match, while createaddition.toml does not.
        return next == '-' || next == '_' || next == '.' || next == ' ';
    }

    /**
     * The folder in {@code plugins} that is a specific plugin's data folder — the one literally named after the
     * plugin, differing only in case — or {@code null} when the plugin has none.
     */
    static String pluginFolder(File plugins, String name) {
        // The exact name is tried first, which needs no listing; on a case-insensitive file system
        // this already finds any casing.
        File exact = new File(plugins, name);
        if (exact.isDirectory()) {
            return name;
        }
        // Falls back to a case-insensitive scan that returns the folder's real name, so the added
        // path is the one on disk: a plugin Essentials with a folder essentials yields essentials.
        // Returns null when plugins is missing or unreadable.
        File[] entries = plugins.listFiles();
        if (entries == null) {
            return null;
        }
        // When several folders differ only in case, the first one in listing order wins.
        for (File entry : entries) {
            if (entry.isDirectory() && entry.getName().equalsIgnoreCase(name)) {
                return entry.getName();
            }
        }
        return null;
    }

    // ---- jar inspection ----

    private List<Entry> scan(File folder, String prefix) {
        List<Entry> entries = new ArrayList<>();
        // Null when the folder is missing or is not a directory, which gives an empty list.
        File[] jars = folder.listFiles();
        if (jars == null) {
            return entries;
        }
        for (File jar : jars) {
            // Only regular files whose name ends in .jar, in any case, are read; subfolders are
            // not descended into.
            if (!jar.isFile() || !jar.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                continue;
            }
            String key = jar.getAbsolutePath();
            Cached cached = cache.get(key);
            // A changed size or modification time forces a fresh describe. The entries of an
            // unchanged jar are reused as they are, even when that list is empty.
            if (cached == null || cached.size != jar.length() || cached.modified != jar.lastModified()) {
                // The prefix plus the file name becomes the Entry's jar path: mods/ and create.jar
                // give mods/create.jar.
                cached = new Cached(jar.length(), jar.lastModified(), describe(jar, prefix + jar.getName()));
                cache.put(key, cached);
            }
            entries.addAll(cached.entries);
        }
        return entries;
    }

    /**
     * Bounds the cache so a folder that once held many jars does not pin them forever. Dropping everything is
     * safe because the cache holds only metadata already on disk; losing it costs one re-read per jar.
     */
    private void trimCache() {
        // Acts once 2048 jars are cached, and then empties the cache entirely rather than evicting
        // single entries.
        if (cache.size() < 2048) {
            return;
        }
        cache.clear();
    }

    /** Reads every identity a jar declares. A jar may declare several, or none it can be read from. */
    List<Entry> describe(File file, String path) {
        List<Entry> entries = new ArrayList<>();
        JarFile jar = null;
        try {
            // Opened with verification off, so signatures are not checked; only entry text and the
            // manifest are read.
            jar = new JarFile(file, false);
            String text;
            // Bukkit descriptors take priority and return at once, so a jar that also carries a
            // mod manifest is listed only as a plugin; plugin.yml wins over paper-plugin.yml.
            if ((text = text(jar, "plugin.yml")) != null || (text = text(jar, "paper-plugin.yml")) != null) {
                String name = yamlValue(text, "name");
                // A descriptor without a name yields no entry, and the name serves as both id and
                // display name.
                if (name != null) {
                    entries.add(new Entry("plugin", name, name, yamlValue(text, "version"), path, yamlValue(text, "icon")));
                }
                return entries;
            }
            // Among the mod formats only the first one found is read: Fabric, then Quilt, then
            // NeoForge before Forge, then mcmod.info.
            if ((text = text(jar, "fabric.mod.json")) != null) {
                fabric(text, path, entries);
            } else if ((text = text(jar, "quilt.mod.json")) != null) {
                quilt(text, path, entries);
            } else if ((text = text(jar, "META-INF/neoforge.mods.toml")) != null
                    || (text = text(jar, "META-INF/mods.toml")) != null) {
                // The manifest's Implementation-Version is passed in as the fallback for versions
                // that are missing or templated.
                modsToml(text, path, implementationVersion(jar), entries);
            } else if ((text = text(jar, "mcmod.info")) != null) {
                mcmodInfo(text, path, entries);
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable or hostile jar simply yields nothing; it must never break the listing.
        } finally {
            // Closes the jar even when an oversized entry or bad content ended the read; entries
            // added before a failure are still returned.
            closeQuietly(jar);
        }
        return entries;
    }

    private void fabric(String text, String path, List<Entry> entries) {
        JsonObject json = object(text);
        if (json == null) {
            return;
        }
        // The id is required, and without it the jar contributes nothing; the name falls back to
        // the id.
        String id = string(json, "id");
        if (id == null) {
            return;
        }
        String name = string(json, "name");
        // The icon field may be a single path or a map of sizes to paths, and icon picks one.
        entries.add(new Entry("mod", id, name == null ? id : name, string(json, "version"), path, icon(json.get("icon"))));
    }

    private void quilt(String text, String path, List<Entry> entries) {
        JsonObject json = object(text);
        // The identity lives under quilt_loader, while the name and icon sit one level lower under
        // quilt_loader.metadata, so a missing metadata object costs only the name and icon.
        JsonObject loader = json == null ? null : child(json, "quilt_loader");
        if (loader == null || string(loader, "id") == null) {
            return;
        }
        String id = string(loader, "id");
        JsonObject metadata = child(loader, "metadata");
        String name = metadata == null ? null : string(metadata, "name");
        entries.add(new Entry("mod", id, name == null ? id : name, string(loader, "version"), path,
                metadata == null ? null : icon(metadata.get("icon"))));
    }

    /**
     * Reads one or more {@code [[mods]]} tables from a Forge or NeoForge manifest. The id, name and version belong
     * to the table they appear under; the last {@code logoFile} seen, at any level, is carried over to the mods
     * that follow it.
     */
    static void modsToml(String text, String path, String jarVersion, List<Entry> entries) {
        // logo is never reset at a table header, unlike id, name and version, which start fresh
        // for each table.
        String logo = null;
        String id = null;
        String name = null;
        String version = null;
        boolean inMods = false;
        // Parsing is line by line: a value is read only when its opening and closing quotes sit on
        // the same line.
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) {
                // A new table closes the one in progress. Only an [[mods]] table declares a mod;
                // [dependencies.*] closes one too and declares nothing of its own.
                if (inMods && id != null) {
                    // A mod is emitted only when the next header starts, so its keys are complete
                    // once the following table or the end of the text is reached.
                    entries.add(new Entry("mod", id, name == null ? id : name,
                            version(version, jarVersion), path, logo));
                }
                // Any other header, such as [dependencies.x], sets inMods to false, so the keys
                // under it are ignored until the next [[mods]].
                inMods = trimmed.equals("[[mods]]");
                id = null;
                name = null;
                version = null;
                continue;
            }
            // The match runs on the untrimmed line, which the pattern allows through its leading
            // whitespace; keys are letters only, so dotted keys never match. modId = "create" #
            // main yields the key modId and the value create.
            Matcher matcher = TOML_STRING.matcher(line);
            if (!matcher.matches()) {
                continue;
            }
            String key = matcher.group(1);
            String value = matcher.group(2);
            if ("logoFile".equals(key)) {
                // Tracked at any level, so a top-level logoFile applies to the mods below it.
                logo = value;
            } else if (inMods && "modId".equals(key)) {
                id = value;
            } else if (inMods && "displayName".equals(key)) {
                name = value;
            } else if (inMods && "version".equals(key)) {
                version = value;
            }
        }
        // The last table has no header after it, so it is flushed here. Trace: logoFile="l.png",
        // [[mods]], modId="a", [[mods]], modId="b", displayName="B" gives a (name a, logo l.png)
        // at the second header and b (name B, logo l.png) here.
        if (inMods && id != null) {
            entries.add(new Entry("mod", id, name == null ? id : name, version(version, jarVersion), path, logo));
        }
    }

    /**
     * The version to show for one table: the declared one, or the jar's own when nothing is declared or the
     * declared value still holds a <code>${...}</code> placeholder.
     */
    private static String version(String declared, String jarVersion) {
        // A declared ${file.jarVersion} with a manifest version of 1.2 gives 1.2, and a declared
        // 1.0 gives 1.0. When both are missing the result is null, and toJson then leaves version
        // out.
        return declared == null || declared.contains("${") ? jarVersion : declared;
    }

    private void mcmodInfo(String text, String path, List<Entry> entries) {
        JsonElement parsed;
        try {
            // The parsed != null checks below cover any input that gson maps to no element.
            parsed = gson.fromJson(text, JsonElement.class);
        } catch (JsonParseException e) {
            return;
        }
        JsonArray list;
        // Accepts two shapes: a bare array of mods, or an object whose modList holds that array.
        // Anything else yields nothing.
        if (parsed != null && parsed.isJsonArray()) {
            list = parsed.getAsJsonArray();
        } else if (parsed != null && parsed.isJsonObject() && parsed.getAsJsonObject().has("modList")) {
            JsonElement modList = parsed.getAsJsonObject().get("modList");
            list = modList.isJsonArray() ? modList.getAsJsonArray() : null;
        } else {
            return;
        }
        if (list == null) {
            return;
        }
        // Non-object elements and mods without a modid are skipped one at a time, so one bad
        // element does not hide the rest.
        for (JsonElement element : list) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject mod = element.getAsJsonObject();
            String id = string(mod, "modid");
            if (id == null) {
                continue;
            }
            String name = string(mod, "name");
            String logo = string(mod, "logoFile");
            // An empty logoFile counts as none.
            entries.add(new Entry("mod", id, name == null ? id : name, string(mod, "version"), path,
                    logo == null || logo.isEmpty() ? null : logo));
        }
    }

    /**
     * Reads a top-level scalar from YAML with a tiny line-based reader — exactly what <code>plugin.yml</code>
     * needs (<code>name</code>, <code>version</code>, <code>icon</code>), without pulling in a YAML library.
     * Nested keys (commands, permissions) are ignored because they sit below the top-level indentation.
     */
    static String yamlValue(String text, String key) {
        for (String line : text.split("\\R")) {
            // The key must start at column 0 and be followed directly by a colon, so indented keys
            // never match, and the first matching line wins.
            if (!line.startsWith(key + ":")) {
                continue;
            }
            String value = line.substring(key.length() + 1).trim();
            // Only a space followed by # starts a comment, so version: 1.0 # beta gives 1.0, while
            // a # with no space before it stays in the value.
            int comment = value.indexOf(" #");
            if (comment >= 0) {
                value = value.substring(0, comment).trim();
            }
            // One pair of matching quotes is stripped, so name: "My Plugin" gives My Plugin; a
            // value that is empty after this is treated as absent.
            if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                    || value.startsWith("'") && value.endsWith("'"))) {
                value = value.substring(1, value.length() - 1);
            }
            return value.isEmpty() ? null : value;
        }
        return null;
    }

    /**
     * An icon is one path, or a map of pixel sizes to paths. From a map, the smallest size of at least 64 pixels
     * is preferred, otherwise the largest one below that.
     */
    private static String icon(JsonElement icon) {
        if (icon == null || icon.isJsonNull()) {
            return null;
        }
        if (icon.isJsonPrimitive()) {
            // A bare string, or any other primitive, is taken as the path itself.
            return icon.getAsString();
        }
        if (!icon.isJsonObject()) {
            return null;
        }
        // Trace over the keys 16, 128 and 64 in that order: 16 is taken first, 128 replaces it
        // because 16 is below 64 and 128 is larger, then 64 replaces 128 as a smaller size that is
        // still at least 64. The result is the 64 path. With only 16 and 32, the result is 32.
        String best = null;
        int bestSize = -1;
        for (Map.Entry<String, JsonElement> size : icon.getAsJsonObject().entrySet()) {
            try {
                int pixels = Integer.parseInt(size.getKey());
                boolean fits = best == null || (bestSize < 64 ? pixels > bestSize : pixels >= 64 && pixels < bestSize);
                // A size whose value is not a primitive is skipped and leaves the current best
                // unchanged.
                if (fits && size.getValue().isJsonPrimitive()) {
                    best = size.getValue().getAsString();
                    bestSize = pixels;
                }
            } catch (NumberFormatException ignored) {
                // Not a size key.
            }
        }
        return best;
    }

    private JsonObject object(String text) {
        try {
            JsonElement parsed = gson.fromJson(text, JsonElement.class);
            // Returns null for unparsable text or a root that is not an object, so callers need
            // only a null check.
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static JsonObject child(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        // Values are trimmed and an empty string counts as missing, so the fallback of a name to
        // the id also covers blank names; numbers come back as their text.
        String text = value.getAsString().trim();
        return text.isEmpty() ? null : text;
    }

    private static String implementationVersion(JarFile jar) {
        try {
            Manifest manifest = jar.getManifest();
            // Null when the jar has no manifest or the manifest has no Implementation-Version
            // attribute.
            return manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        } catch (IOException e) {
            return null;
        }
    }

    private static String text(ZipFile zip, String name) throws IOException {
        // Null means absent, which lets describe try the next descriptor; a directory entry of
        // that name also counts as absent.
        ZipEntry entry = zip.getEntry(name);
        if (entry == null || entry.isDirectory()) {
            return null;
        }
        // Descriptors are capped at 1 MiB and decoded as UTF-8; an oversized one throws, and
        // describe then drops the whole jar.
        return new String(read(zip.getInputStream(entry), 1024 * 1024), StandardCharsets.UTF_8);
    }

    /** Reads a stream into memory, refusing input larger than {@code limit} so an untrusted archive cannot exhaust it. */
    private static byte[] read(InputStream in, int limit) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Stops at the end of the stream, when read returns -1. It throws as soon as the total
            // passes limit, so memory stays within limit plus one buffer.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                if (out.size() > limit) {
                    throw new IOException("entry too large");
                }
            }
            return out.toByteArray();
        } finally {
            // The stream is closed on every exit, including the size failure.
            in.close();
        }
    }

    private static void closeQuietly(ZipFile zip) {
        // Accepts null so that finally blocks can call it when opening failed; JarFile is a
        // ZipFile, so describe uses it too.
        if (zip == null) {
            return;
        }
        try {
            zip.close();
        } catch (IOException ignored) {
            // Nothing to recover.
        }
    }
}
