/*
 * Finds files below a folder by name and, when asked, by a text they contain. The walk goes through
 * the caller's policy like list does: hidden paths and upload parts are never visited, links are
 * not followed, and files with secrets are searched in their masked form, so a search cannot probe
 * a secret that read would not show. The walk stops at a number of hits or of visited entries and
 * says so with truncated.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

/**
 * Search by name and content.
 */
public final class FileSearch {

    /** The most hits answered. */
    static final int MAX_HITS = 500;
    /** The most entries looked at in one search. */
    static final int MAX_VISITED = 100_000;
    /** Files larger than this are matched by name only. */
    static final long MAX_TEXT_BYTES = 1024 * 1024;

    private FileSearch() {
    }

    /** The hits of one search, and whether it stopped early. */
    public static final class Result {
        public final boolean truncated;
        /** [[path, kind, size, mtime]], kinds d and f as in list. */
        public final JsonElement hits;

        Result(boolean truncated, JsonElement hits) {
            this.truncated = truncated;
            this.hits = hits;
        }
    }

    /**
     * Searches below the header's path (the root when missing) for entries whose name contains query, and, when
     * text is given, files that also contain text; both compared without case.
     */
    public static Result run(FileFrame request, FilePolicy policy) throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        String path = request.string("path");
        Path start = policy.mayRead(path == null ? "" : path);
        if (!Files.isDirectory(start)) {
            throw new FileAccessException(Files.exists(start) ? "not-a-directory" : "not-found", path);
        }
        String query = lower(request.string("query"));
        String text = lower(request.string("text"));
        if (query.isEmpty() && text.isEmpty()) {
            throw new FileAccessException("bad-request", "query");
        }

        JsonArray hits = new JsonArray();
        boolean[] truncated = {false};
        int[] visited = {0};
        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (!policy.mayRead(dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // A folder matches by name alone, when no text is asked for.
                if (!dir.equals(start) && text.isEmpty() && named(dir, query)) {
                    hit(dir, attrs, "d");
                }
                return more();
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String name = file.getFileName().toString();
                if (!policy.mayRead(file) || FileUploads.isPart(name)) {
                    return FileVisitResult.CONTINUE;
                }
                if (named(file, query) && (text.isEmpty() || contains(file, attrs, text))) {
                    hit(file, attrs, "f");
                }
                return more();
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                return more();
            }

            private void hit(Path found, BasicFileAttributes attrs, String kind) {
                JsonArray entry = new JsonArray();
                entry.add(new JsonPrimitive(fence.relative(found)));
                entry.add(new JsonPrimitive(kind));
                entry.add(new JsonPrimitive(attrs.isDirectory() ? 0L : attrs.size()));
                entry.add(new JsonPrimitive(attrs.lastModifiedTime().toMillis()));
                hits.add(entry);
            }

            private FileVisitResult more() {
                if (++visited[0] >= MAX_VISITED || hits.size() >= MAX_HITS) {
                    truncated[0] = true;
                    return FileVisitResult.TERMINATE;
                }
                return FileVisitResult.CONTINUE;
            }

            private boolean contains(Path file, BasicFileAttributes attrs, String wanted) {
                if (!attrs.isRegularFile() || attrs.size() > MAX_TEXT_BYTES || FileTools.isPacked(file.getFileName().toString())) {
                    return false;
                }
                byte[] bytes;
                try {
                    bytes = Files.readAllBytes(file);
                } catch (IOException e) {
                    return false;
                }
                if (fence.isMasked(file)) {
                    bytes = SecretFiles.mask(fence.realRelative(file), bytes);
                }
                return new String(bytes, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT).contains(wanted);
            }
        });
        return new Result(truncated[0], hits);
    }

    private static boolean named(Path path, String query) {
        return query.isEmpty() || path.getFileName().toString().toLowerCase(Locale.ROOT).contains(query);
    }

    private static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }
}
