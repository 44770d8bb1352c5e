/*
 * Mirrors the blockstates, items, models and textures of every namespace other than minecraft from
 * the mods folder's jars into a target folder, including jars nested one level deep. sync builds
 * an index from the jars' names, sizes and modification times and does nothing when the stored
 * index matches. Otherwise it deletes the target, extracts every jar in name order and writes the
 * index last. One Budget and one set of written paths are shared by all jars in a pass, so the
 * caps bound the whole folder and the first jar to supply a path keeps it. A failing jar or nested
 * jar is abandoned without stopping the rest.
 */
package eu.mc.sync.logic.services.timelapse.render.assets;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The mods' folder as an asset source. Only the blockstates, items, models and textures of each jar's
 * non-default namespaces are taken, nested jars included, within a size and file budget. Nested jars
 * are streamed from their host and walk the same filters.
 */
final class ModExtraction {

    /** Most bytes one pass stores in total. */
    static final long MAX_BYTES = 1L << 29;

    /** The folders taken from a mod's assets. */
    private static final List<String> FOLDERS = List.of("blockstates/", "items/", "models/", "textures/");

    /** Where jars nest other jars. */
    private static final List<String> NESTED = List.of("META-INF/jars/", "META-INF/jarjar/");

    /** Most asset files one pass keeps. */
    static final int MAX_FILES = 200000;

    /**
     * The largest single asset file kept, counted decompressed, so one crafted entry cannot fill the disk
     * up to {@link #MAX_BYTES} alone.
     */
    static final long MAX_FILE_BYTES = 1L << 24;

    /** What the stored assets were extracted from; a matching index skips the copy outright. */
    static final String INDEX = "index";

    /** Namespaces are lowercase identifier tokens; rejecting anything else keeps paths confined. */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]{1,64}");

    private ModExtraction() {
    }

    /**
     * Rebuilds the stored assets from the mods' folder, unless the index says they already match it.
     *
     * @param mods   the mods' folder, absent or empty meaning no jars
     * @param target the stored assets, an {@code assets/} folder inside
     * @return the number of files written by this call
     */
    static int sync(Path mods, Path target) throws IOException {
        List<Path> jars = jars(mods);
        if (jars.isEmpty()) {
            RenderAssets.deleteTree(target);
            return 0;
        }
        String index = index(jars);
        Path indexFile = target.resolve(INDEX);
        // The whole index text is compared, so any added, removed, resized or touched jar, or a
        // changed folder list, forces a complete rebuild.
        if (Files.isRegularFile(indexFile) && index.equals(Files.readString(indexFile, StandardCharsets.UTF_8))) {
            return 0;
        }
        RenderAssets.deleteTree(target);
        Files.createDirectories(target);
        Budget budget = new Budget();
        Set<String> written = new HashSet<>();
        Path root = target.toAbsolutePath().normalize();
        // A broken jar is skipped; the other jars still get extracted.
        for (Path jar : jars) {
            try (InputStream in = Files.newInputStream(jar)) {
                extract(in, root, written, budget, true);
            } catch (IOException | RuntimeException ignored) {
                // Whatever was copied before the failure stays
            }
            // Once a jar fills the budget, the remaining jars are not opened. The index is still
            // written, so the truncated result counts as current until the jars change.
            if (budget.full()) break;
        }
        // Written last, so an extraction dying before it re-extracts the mods next time
        Files.writeString(indexFile, index, StandardCharsets.UTF_8);
        // Counts distinct stored paths, so entries skipped as duplicates or for exceeding a limit
        // are excluded.
        return written.size();
    }

    private static final class Budget {

        private long bytes;

        private int files;

        boolean full() {
            return bytes >= MAX_BYTES || files >= MAX_FILES;
        }
    }

    /** The stored path of an entry, or null when it is not taken. */
    static String wanted(String name) {
        // Maps a jar entry to its path under assets/: assets/examplemod/textures/block/gear.png
        // becomes examplemod/textures/block/gear.png. An entry under assets/minecraft,
        // assets/examplemod/lang/en_us.json, assets/x.png and assets//y.png all give null.
        if (!name.startsWith("assets/") || name.endsWith("/")) return null;
        String rest = name.substring("assets/".length());
        int slash = rest.indexOf('/');
        if (slash <= 0) return null;
        String namespace = rest.substring(0, slash);
        // The default namespace is the client's jar, not a mod's
        if ("minecraft".equals(namespace) || !NAMESPACE.matcher(namespace).matches()) return null;
        String path = rest.substring(slash + 1);
        for (String folder : FOLDERS) {
            if (path.startsWith(folder)) {
                // A path containing ".." or a backslash is refused outright rather than left to
                // the later normalization check alone.
                return path.contains("..") || path.contains("\\") ? null : rest;
            }
        }
        return null;
    }

    /** One jar as stored assets, nested jars one level deep, sharing the pass's files and budget. */
    private static void extract(InputStream in, Path root, Set<String> written, Budget budget, boolean outer)
            throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        // The budget is checked after fetching each entry, so reading stops once either cap is
        // reached, also inside a nested jar sharing the budget.
        while ((entry = zip.getNextEntry()) != null && !budget.full()) {
            String name = entry.getName();
            if (entry.isDirectory()) continue;
            // Only the outermost jar's entries are tried as nested jars. Inside a nested one, the
            // same names fall through to wanted and are ignored, so nesting goes one level deep.
            if (outer && isNested(name)) {
                // The wrapper ignores close so the nested read never shuts the shared outer stream.
                try {
                    extract(new FilterInputStream(zip) {

                        @Override
                        public void close() {
                        }
                    }, root, written, budget, false);
                } catch (IOException | RuntimeException ignored) {
                    // A damaged inner jar must not stop the host's later entries
                }
                continue;
            }
            String path = wanted(name);
            // A path already stored by an earlier entry or jar is skipped, so the first supplier
            // in jar name order wins.
            if (path == null || written.contains(path)) continue;
            Path file = root.resolve("assets").resolve(path).normalize();
            if (!file.startsWith(root)) continue;
            Files.createDirectories(file.getParent());
            long size = copy(zip, file, budget);
            if (size < 0) {
                // Over a limit: drop the partial file
                Files.deleteIfExists(file);
                continue;
            }
            written.add(path);
            // A file counts toward the file cap only once it is fully copied.
            budget.files++;
        }
    }

    private static long copy(InputStream in, Path file, Budget budget) throws IOException {
        byte[] buffer = new byte[16384];
        long size = 0;
        int read;
        try (OutputStream out = Files.newOutputStream(file)) {
            while ((read = in.read(buffer)) > 0) {
                size += read;
                // The budget bounds the whole folder, not just each jar.
                if (size > MAX_FILE_BYTES || budget.bytes + size > MAX_BYTES) return -1;
                out.write(buffer, 0, read);
            }
        }
        // Bytes are charged only for a completed file, so an aborted copy leaves the budget
        // unchanged.
        budget.bytes += size;
        return size;
    }

    private static boolean isNested(String name) {
        // The .jar suffix is matched case-insensitively, but the META-INF prefixes only exactly.
        if (!name.toLowerCase(Locale.ROOT).endsWith(".jar")) return false;
        for (String prefix : NESTED) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The folder's jars in a stable order, so every check agrees on what was extracted. */
    static List<Path> jars(Path mods) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (mods == null || !Files.isDirectory(mods)) return jars;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(mods, "*.jar")) {
            for (Path jar : files) if (Files.isRegularFile(jar)) jars.add(jar);
        }
        // Sorting by file name makes the index text and the first-wins handling of duplicate paths
        // independent of directory listing order.
        jars.sort(Comparator.comparing(jar -> jar.getFileName().toString()));
        return jars;
    }

    /** Name, size and modification stamp per jar plus this set of folders - any of them differing flags a change, and a folder change re-extracts every jar. */
    private static String index(List<Path> jars) throws IOException {
        // The text is a header line listing the four folders, then one tab-separated line per jar,
        // such as gear.jar, 1048576 and the modification time in milliseconds.
        StringBuilder index = new StringBuilder("folders\t").append(String.join(",", FOLDERS)).append('\n');
        for (Path jar : jars) {
            BasicFileAttributes attributes = Files.readAttributes(jar, BasicFileAttributes.class);
            index.append(jar.getFileName()).append('\t')
                    .append(attributes.size()).append('\t')
                    .append(attributes.lastModifiedTime().toMillis()).append('\n');
        }
        return index.toString();
    }

    /** Whether the stored assets hold a folder for the namespace. */
    static boolean has(Path target, String namespace) {
        try (Stream<Path> files = Files.list(target.resolve("assets"))) {
            // A missing or unreadable assets folder counts as holding no namespace folder.
            return files.anyMatch(path -> path.getFileName().toString().equals(namespace));
        } catch (IOException missing) {
            return false;
        }
    }
}
