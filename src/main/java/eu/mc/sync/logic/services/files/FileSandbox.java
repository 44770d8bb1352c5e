/*
 * The fence around what the bot's file manager can reach: the server folder, less the plug-in's
 * own data and storage (its token, settings, nonces and history) and less what the operator hides.
 * resolve turns a path from a request into a path on disk and refuses one that climbs out of the
 * server folder; a hidden path is answered as not found, so the bot cannot tell it exists. Masking
 * is decided on the real file a path leads to, links followed, so a link cannot show a secret file
 * unmasked under another name.
 */
package eu.mc.sync.logic.services.files;

import eu.mc.sync.config.McSyncPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The server folder as the file manager may see it.
 */
public final class FileSandbox {

    private final Path root;
    /** Folders hidden with everything below them. */
    private final List<Path> hiddenFolders = new ArrayList<>();
    /** Shared config folders in which only the plug-in's own files are hidden. */
    private final List<Path> sharedFolders = new ArrayList<>();
    private final List<PathMatcher> hiddenPatterns = new ArrayList<>();

    /**
     * @param server the server folder
     * @param data   the plug-in's data folder, hidden; when it is the shared config folder, only the plug-in's own
     *               files in it are
     * @param store  the plug-in's storage folder, hidden the same way; may be null
     * @param hidden the operator's hidden paths and patterns, relative to the root
     */
    public FileSandbox(File server, File data, File store, List<String> hidden) throws IOException {
        // Without a server folder there is nothing to browse; the data folder is no stand-in, it holds the token.
        if (server == null) {
            throw new IOException("no server folder");
        }
        this.root = real(server.toPath());
        for (File own : new File[]{data, store}) {
            if (own == null) {
                continue;
            }
            Path folder = real(own.toPath());
            // The root itself cannot be hidden, or nothing would be left to show.
            if (folder.equals(root)) {
                continue;
            }
            if (McSyncPaths.isSharedConfig(own)) {
                sharedFolders.add(folder);
            } else {
                hiddenFolders.add(folder);
            }
        }
        if (store != null) {
            // The work folders are hidden even where the storage folder is the shared config folder.
            hiddenFolders.add(real(McSyncPaths.filesFolder(store).toPath()));
            hiddenFolders.add(real(McSyncPaths.timelapseFolder(store).toPath()));
        }
        for (String pattern : hidden) {
            try {
                hiddenPatterns.add(FileSystems.getDefault().getPathMatcher("glob:" + strip(pattern)));
            } catch (IllegalArgumentException ignored) {
                // A pattern that does not parse hides nothing.
            }
        }
    }

    /** The server folder, links resolved. */
    public Path root() {
        return root;
    }

    /**
     * The path on disk for a path of a request, relative to the root; "" and "/" are the root.
     *
     * @throws FileAccessException bad-request for a missing or malformed path, forbidden for one outside the
     *                             root, not-found for a hidden one
     */
    public Path resolve(String relative) throws FileAccessException {
        if (relative == null || relative.indexOf('\0') >= 0) {
            throw new FileAccessException("bad-request", "path");
        }
        String clean = strip(relative);
        Path path;
        try {
            path = clean.isEmpty() ? root : root.resolve(clean).normalize();
        } catch (InvalidPathException e) {
            throw new FileAccessException("bad-request", "path");
        }
        // Checked after normalising, so "a/../../b" is refused however it is spelled.
        if (!path.startsWith(root) || Paths.get(clean).isAbsolute()) {
            throw new FileAccessException("forbidden", relative);
        }
        if (hides(path)) {
            throw new FileAccessException("not-found", relative);
        }
        return path;
    }

    /** Whether the path is hidden: outside the root, the plug-in's own, or matched by the operator's list. */
    boolean hides(Path path) {
        Path normal = path.toAbsolutePath().normalize();
        if (!normal.startsWith(root)) {
            return true;
        }
        Path real = realOrSelf(normal);
        for (Path candidate : new Path[]{normal, real}) {
            for (Path folder : hiddenFolders) {
                if (candidate.startsWith(folder)) {
                    return true;
                }
            }
            for (Path folder : sharedFolders) {
                if (candidate.startsWith(folder) && !candidate.equals(folder)
                        && folder.relativize(candidate).getName(0).toString().toLowerCase(Locale.ROOT).startsWith("mc-sync")) {
                    return true;
                }
            }
        }
        // The pattern is tried on the path and on each folder above it, so a hidden folder hides its content.
        Path relative = root.relativize(normal);
        for (int i = 1; i <= relative.getNameCount() && !relative.toString().isEmpty(); i++) {
            Path part = relative.subpath(0, i);
            for (PathMatcher pattern : hiddenPatterns) {
                if (pattern.matches(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The path relative to the root, with forward slashes; "" for the root. */
    public String relative(Path path) {
        return root.relativize(path.toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
    }

    /** Whether a read of this path shows masked secrets instead of the file as it is. */
    public boolean isMasked(Path path) {
        return SecretFiles.covers(realRelative(path));
    }

    /**
     * The path of the file this path really leads to, links followed, relative to the root; for a file outside
     * the root, its absolute path.
     */
    public String realRelative(Path path) {
        Path real = realOrSelf(path.toAbsolutePath().normalize());
        return real.startsWith(root) ? relative(real) : real.toString().replace(File.separatorChar, '/');
    }

    /** Strips leading slashes and turns backslashes into slashes. */
    private static String strip(String relative) {
        String clean = relative.replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        return clean;
    }

    private static Path real(Path path) throws IOException {
        Path absolute = path.toAbsolutePath().normalize();
        return Files.exists(absolute) ? absolute.toRealPath() : absolute;
    }

    private static Path realOrSelf(Path path) {
        try {
            return Files.exists(path) ? path.toRealPath() : path;
        } catch (IOException e) {
            return path;
        }
    }
}
