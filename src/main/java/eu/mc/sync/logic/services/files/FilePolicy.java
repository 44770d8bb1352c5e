/*
 * Decides, for one request, what its caller may do inside the sandbox. The throwing checks guard
 * the paths a request names and answer with the code the bot shows: forbidden for rights the
 * caller or the mode lack, code for plug-in and mod code while the operator has not allowed
 * changing it. The boolean checks serve the folder walks of list, copy, delete, search and archive,
 * which skip what they may not touch instead of failing as a whole.
 */
package eu.mc.sync.logic.services.files;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

/**
 * What one caller may do under the current settings.
 */
public final class FilePolicy {

    /** Endings of files that run: plug-ins, mods, classes, scripts and native libraries. */
    private static final String[] CODE = {
            ".jar", ".class", ".sh", ".bat", ".cmd", ".ps1", ".command", ".exe", ".dll", ".so", ".dylib", ".jnilib"
    };

    private final FileSandbox fence;
    private final FilesSettings settings;
    private final FileOperations.Caller caller;

    public FilePolicy(FileSandbox fence, FilesSettings settings, FileOperations.Caller caller) {
        this.fence = fence;
        this.settings = settings;
        this.caller = caller;
    }

    public FileSandbox fence() {
        return fence;
    }

    /** Changing files needs a writing mode and a caller granted write. */
    public void requireWriting() throws FileAccessException {
        if (!settings.mode().allowsWriting() || !caller.mayWrite) {
            throw new FileAccessException("forbidden", "write");
        }
    }

    /** Older versions are only for callers whose grant includes them. */
    public void requireRestore() throws FileAccessException {
        if (!caller.mayRestore) {
            throw new FileAccessException("forbidden", "versions");
        }
    }

    /** The path on disk for a path that may be read. */
    public Path mayRead(String relative) throws FileAccessException {
        return fence.resolve(relative);
    }

    /** Whether a path met during a walk may be shown or read. */
    public boolean mayRead(Path path) {
        return !fence.hides(path);
    }

    /** The path on disk for a file that may be changed: not the root, and no code unless allowed. */
    public Path mayModify(String relative) throws FileAccessException {
        Path path = fence.resolve(relative);
        notRoot(path, relative);
        code(path, relative);
        return path;
    }

    /** The path on disk for something new to be made there. */
    public Path mayCreate(String relative) throws FileAccessException {
        return mayModify(relative);
    }

    /** The same check for a path already resolved, such as the target of a move. */
    public Path mayCreate(Path path) throws FileAccessException {
        String relative = fence.relative(path);
        if (fence.hides(path)) {
            throw new FileAccessException("not-found", relative);
        }
        notRoot(path, relative);
        code(path, relative);
        return path;
    }

    /** The path on disk for something to be deleted: never the root, and no code file named outright. */
    public Path mayRemove(String relative) throws FileAccessException {
        Path path = fence.resolve(relative);
        notRoot(path, relative);
        code(path, relative);
        return path;
    }

    /** A move must not take the root with it. */
    public void requireMovable(Path from, String relative) throws FileAccessException {
        notRoot(from, relative);
    }

    /** Code itself may not be moved unless allowed. */
    public void requireNotCode(Path path) throws FileAccessException {
        code(path, fence.relative(path));
    }

    /** A copy must not take the root, nor a code file unless allowed. */
    public void requireCopyable(Path from, String relative) throws FileAccessException {
        notRoot(from, relative);
        code(from, relative);
    }

    /**
     * Whether moving a folder would carry code with it, from where the server loads it or to where it would;
     * code files met in a walk of the folder count.
     */
    public boolean movesCode(Path from, Path to) {
        if (settings.allowCode() || !Files.isDirectory(from)) {
            return false;
        }
        boolean[] found = {false};
        try {
            Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    found[0] = isCode(file);
                    return found[0] ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // A folder that cannot be walked whole is taken to hold code.
            return true;
        }
        return found[0];
    }

    /** Whether a folder met in a copy may be entered and made at the target. */
    public boolean mayCopyInside(Path folder, Path target) {
        return !fence.hides(folder) && !fence.hides(target);
    }

    /** Whether a file met in a copy may be copied to the target. */
    public boolean mayCopyFile(Path file, Path target) {
        return !fence.hides(file) && !fence.hides(target) && (settings.allowCode() || !isCode(file) && !isCode(target));
    }

    /** Whether a folder met in a delete may be entered. */
    public boolean mayRemoveInside(Path folder) {
        return !fence.hides(folder);
    }

    /** Whether a file met in a delete may go; code stays unless allowed. */
    public boolean mayRemoveFile(Path file) {
        return !fence.hides(file) && (settings.allowCode() || !isCode(file));
    }

    /**
     * Refuses content that is code whatever the file is called: a class file or a jar or zip archive, unless
     * code is allowed.
     */
    public void checkContent(byte[] content) throws FileAccessException {
        if (settings.allowCode() || content.length < 4) {
            return;
        }
        boolean classFile = (content[0] & 0xff) == 0xca && (content[1] & 0xff) == 0xfe
                && (content[2] & 0xff) == 0xba && (content[3] & 0xff) == 0xbe;
        boolean archive = content[0] == 'P' && content[1] == 'K' && content[2] == 3 && content[3] == 4;
        if (classFile || archive) {
            throw new FileAccessException("code", "content");
        }
    }

    /** Whether a file of this name runs. */
    static boolean isCode(Path path) {
        Path name = path.getFileName();
        if (name == null) {
            return false;
        }
        String lower = name.toString().toLowerCase(Locale.ROOT);
        for (String ending : CODE) {
            if (lower.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }

    private void code(Path path, String relative) throws FileAccessException {
        if (!settings.allowCode() && isCode(path)) {
            throw new FileAccessException("code", relative);
        }
    }

    private void notRoot(Path path, String relative) throws FileAccessException {
        if (path.equals(fence.root())) {
            throw new FileAccessException("forbidden", relative == null || relative.isEmpty() ? "/" : relative);
        }
    }
}
