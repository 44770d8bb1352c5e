/*
 * Serves a remote file browser over the server's directories. handle takes a FileFrame request and
 * reads the current settings. It runs a throttled sweep of archives, uploads and history, then
 * builds a FilePolicy from a fresh FileSandbox and the Caller and dispatches on the op string.
 * Every failure comes back as a failure frame. Read paths answer with content hashes so clients
 * can skip unchanged data. The write, patch, rename, copy and delete paths keep older copies in
 * FileHistory and call forget on the shared FileHashes for changed files. Secret-masked files are
 * always presented in masked form: sizes, offsets, hashes and patch positions all refer to the
 * masked bytes, and real values are restored only just before writing.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.mc.sync.platform.LogText;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FileOperations {

    /**
     * Upper bound on bytes returned by one read. hello advertises it as maxChunk, and read clamps
     * every requested length to it.
     */
    public static final int MAX_CHUNK = 1024 * 1024;
    /**
     * Maximum number of entries list serializes. The full visible count is still reported, and
     * truncated is set when it is exceeded.
     */
    static final int LIST_LIMIT = 5000;
    /**
     * Minimum gap between sweeps that handle triggers; forced sweeps ignore it.
     */
    static final long SWEEP_MILLIS = 60_000;

    /** How the caller identified itself, with the access it was granted. */
    public static final class Caller {
        /**
         * hello reports write only when both this flag and the current mode allow writing.
         */
        final boolean mayWrite;

        /**
         * Reported to clients as versions in hello. The two-argument constructor sets it to true.
         */
        final boolean mayRestore;
        final String name;

        public Caller(boolean mayWrite, String name) {
            this(mayWrite, true, name);
        }

        public Caller(boolean mayWrite, boolean mayRestore, String name) {
            this.mayWrite = mayWrite;
            this.mayRestore = mayRestore;
            // A null or blank name falls back to "dashboard"; any other name is trimmed, so log
            // lines carry no padding.
            this.name = name == null || name.trim().isEmpty() ? "dashboard" : name.trim();
        }

        public String name() {
            return name;
        }

        /**
         * The grant must be exactly "write" or "read"; a missing or different value fails as
         * forbidden. The user field becomes the name, with the fallback above.
         */
        public static Caller of(FileFrame request) throws FileAccessException {
            String grant = request.string("grant");
            if (!"write".equals(grant) && !"read".equals(grant)) {
                throw new FileAccessException("forbidden", "grant");
            }
            return new Caller("write".equals(grant), mayRestore(request.string("versions")), request.string("user"));
        }

        /**
         * Only the exact string "no" denies restore access. Null, "yes" or "No" all grant it,
         * because the comparison is case-sensitive.
         */
        static boolean mayRestore(String versions) {
            return versions == null || !"no".equals(versions);
        }
    }

    /** Where the log lines about file operations go. */
    public interface Log {
        void info(String message);
    }

    /** Reads whether P2P transfers work right now. */
    public interface Direct {
        boolean available();
    }

    /** What the loaders grouped list needs to know about this running server. */
    public interface Runtime {

        /**
         * Both values go to PluginCatalog.groups for the roots op and may be null.
         */
        String loader();

        String minecraft();
    }

    /**
     * Stands in when no Runtime is given, so handle can call loader and minecraft without null
     * checks. Both return null.
     */
    private static final Runtime UNKNOWN = new Runtime() {
        @Override
        public String loader() {
            return null;
        }

        @Override
        public String minecraft() {
            return null;
        }
    };

    private final Gson gson;

    /**
     * get is called on every request, so each op sees the settings as they are at that moment.
     */
    private final FilesSettings.Source settings;
    private final java.io.File serverDirectory;
    private final java.io.File dataDirectory;
    private final java.io.File storeDirectory;
    /**
     * May be null. Then FileHistory gets no directory, and hello reports history as false.
     */
    private final java.io.File work;
    private final FileHistory history;
    private final PluginCatalog catalog;

    /**
     * Per-file hash lookups. Code that rewrites, moves or deletes a single file calls forget on it
     * afterwards.
     */
    private final FileHashes hashes = new FileHashes();

    private final Log log;
    private final Direct direct;
    private final Runtime runtime;

    final FileArchives archives;
    private final FileUploads uploads;

    /**
     * Time of the last sweep in milliseconds. It is volatile so handle calls on different threads
     * read the latest stamp.
     */
    private volatile long lastSweep;

    public FileOperations(Gson gson, FilesSettings.Source settings, File serverDirectory, File dataDirectory,
                          File work, Log log, Direct direct) {
        this(gson, settings, serverDirectory, dataDirectory, work, log, direct, null);
    }

    public FileOperations(Gson gson, FilesSettings.Source settings, File serverDirectory, File dataDirectory,
                          File work, Log log, Direct direct, Runtime runtime) {
        this(gson, settings, serverDirectory, dataDirectory, null, work, log, direct, runtime);
    }

    public FileOperations(Gson gson, FilesSettings.Source settings, File serverDirectory, File dataDirectory,
                          File storeDirectory, File work, Log log, Direct direct, Runtime runtime) {
        this.gson = gson;
        this.settings = settings;
        this.serverDirectory = serverDirectory;
        this.dataDirectory = dataDirectory;
        this.storeDirectory = storeDirectory;
        this.work = work;
        // History lives in a history folder under the work directory.
        this.history = new FileHistory(work == null ? null : new File(work, "history"));
        this.catalog = new PluginCatalog(gson);
        // Wraps the given log so every message first passes through LogText.oneLine. The wrapper
        // is also handed to FileUploads.
        this.log = message -> log.info(LogText.oneLine(message));
        this.direct = direct;
        this.runtime = runtime == null ? UNKNOWN : runtime;

        // Archives and uploads share one TempSpace under the work directory. Uploads gets a
        // callback that forces a full sweep.
        TempSpace temp = new TempSpace(work);
        this.archives = new FileArchives(temp);
        this.uploads = new FileUploads(temp, history, hashes, this.log, () -> sweep(true));
    }

    public FilesSettings settings() {
        return settings.get();
    }

    /**
     * Steps run in a fixed order: take a settings snapshot, sweep, answer hello, reject everything
     * else when the mode is OFF, build the policy, check the write right, then dispatch.
     */
    public FileFrame handle(FileFrame request, Caller caller) {
        String op = request.string("op");
        try {
            FilesSettings current = settings.get();

            sweep(false);

            // hello is answered before the OFF check, so a client can still learn the mode when
            // file access is disabled.
            if ("hello".equals(op)) {
                return hello(request, current, caller);
            }
            if (current.mode() == FilesSettings.Mode.OFF) {
                throw new FileAccessException("disabled", null);
            }

            // A new sandbox and policy are built per request, so changes to the hidden list apply
            // from the next request on.
            FilePolicy policy = new FilePolicy(sandbox(current), current, caller);

            // One check here covers all seven mutating ops listed in isWrite, so their handlers do
            // not repeat it.
            if (isWrite(op)) {
                policy.requireWriting();
            }

            if ("roots".equals(op)) {
                return json(request.answer(), catalog.groups(policy.fence(), runtime.loader(), runtime.minecraft()));
            }
            if ("list".equals(op)) {
                return list(request, policy);
            }
            if ("stat".equals(op)) {
                return stat(request, policy);
            }
            if ("read".equals(op)) {
                // Reading an older version needs the restore right; reading the live file does
                // not.
                if (request.number("version", 0) > 0) {
                    policy.requireRestore();
                }
                return read(request, policy);
            }
            if ("history".equals(op)) {
                policy.requireRestore();
                return history(request, policy);
            }
            if ("search".equals(op)) {
                FileSearch.Result result = FileSearch.run(request, policy);
                JsonObject answer = request.answer();
                if (result.truncated) {
                    answer.addProperty("truncated", true);
                }
                return json(answer, result.hits);
            }
            if ("icon".equals(op)) {
                return new FileFrame(request.answer(), catalog.icon(
                        policy.fence(), request.string("jar"), request.string("entry")));
            }
            if ("archive".equals(op)) {
                return archives.create(request, policy, caller);
            }
            // discard is not in isWrite, so read-only callers may also drop archive tokens.
            if ("discard".equals(op)) {
                archives.discard(request.string("token"));
                return new FileFrame(request.answer());
            }
            if ("write".equals(op)) {
                return write(request, policy, current, caller);
            }
            if ("patch".equals(op)) {
                return patch(request, policy, current, caller);
            }
            if ("upload".equals(op)) {
                return uploads.piece(request, policy, current, caller);
            }
            if ("mkdir".equals(op)) {
                return mkdir(request, policy, caller);
            }
            if ("rename".equals(op)) {
                return rename(request, policy, caller);
            }
            if ("copy".equals(op)) {
                return copy(request, policy, caller);
            }
            if ("delete".equals(op)) {
                return delete(request, policy, caller);
            }
            // A missing op lands here too, with the detail "unknown op null".
            throw new FileAccessException("bad-request", "unknown op " + op);
        } catch (FileAccessException e) {
            // FileAccessException details are returned unchanged. Other exceptions are reduced to
            // the code "io" plus the exception's simple class name, so their messages are not sent
            // to the client.
            return request.failure(e);
        } catch (IOException e) {
            return request.failure(new FileAccessException("io", e.getClass().getSimpleName()));
        } catch (RuntimeException e) {
            return request.failure(new FileAccessException("io", e.getClass().getSimpleName()));
        }
    }

    private FileSandbox sandbox(FilesSettings current) throws IOException {
        return new FileSandbox(serverDirectory, dataDirectory, storeDirectory, current.hidden());
    }

    private FileFrame hello(FileFrame request, FilesSettings current, Caller caller) {
        JsonObject answer = request.answer();
        answer.addProperty("protocol", 1);
        answer.addProperty("mode", current.mode().wire());
        // p2p is reported only when the setting is on, a Direct was supplied and it is available
        // right now. history is reported true whenever a work directory exists.
        answer.addProperty("write", current.mode().allowsWriting() && caller.mayWrite);
        answer.addProperty("p2p", current.p2p() && direct != null && direct.available());
        answer.addProperty("maxChunk", MAX_CHUNK);
        answer.addProperty("maxUpload", current.maxUploadBytes());
        answer.addProperty("allowCode", current.allowCode());
        answer.addProperty("history", work != null);
        answer.addProperty("versions", caller.mayRestore);

        // Label only: the on-disk folder name, no host path.
        java.io.File root = serverDirectory.getAbsoluteFile();
        String name = root.getName();
        // When the server directory was given as ".", the absolute file ends in "." and getName
        // returns ".". For example, /srv/mc/. has the name "."; the parent's name is used instead,
        // giving "mc".
        if (".".equals(name) && root.getParentFile() != null) {
            name = root.getParentFile().getName();
        }
        answer.addProperty("root", name);

        // The STUN list the file browser's transfers should use.
        JsonArray stun = new JsonArray();
        for (String server : current.stunServers()) {
            stun.add(new JsonPrimitive(server));
        }
        answer.add("stun", stun);

        return new FileFrame(answer);
    }

    /**
     * Lists one directory. It resolves the path through the policy and tells a path that exists
     * but is not a directory apart from a missing one. It drops upload part files and children the
     * policy hides, then sorts, caps and hashes the result.
     */
    private FileFrame list(FileFrame request, FilePolicy policy) throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        Path directory = policy.mayRead(request.string("path"));
        if (!Files.isDirectory(directory)) {
            throw new FileAccessException(
                    Files.exists(directory) ? "not-a-directory" : "not-found",
                    request.string("path"));
        }

        java.io.File[] children = directory.toFile().listFiles();
        List<java.io.File> visible = new ArrayList<java.io.File>();
        if (children != null) {
            for (java.io.File child : children) {
                if (FileUploads.isPart(child.getName())) {
                    continue;
                }
                // Each child is checked again on its own, so hidden entries never appear, even
                // inside a readable folder.
                if (policy.mayRead(child.toPath())) {
                    visible.add(child);
                }
            }
        }
        // Directories come first, then names compared without case. For example, a directory b,
        // A.txt and c.txt sort as b, A.txt, c.txt.
        Collections.sort(visible, new Comparator<java.io.File>() {
            @Override
            public int compare(java.io.File a, java.io.File b) {
                boolean aDir = a.isDirectory();
                boolean bDir = b.isDirectory();
                if (aDir != bDir) {
                    return aDir ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });

        JsonArray entries = new JsonArray();
        int count = 0;
        for (java.io.File child : visible) {
            // The post-increment lets exactly LIST_LIMIT entries through: indices 0 to 4999 are
            // added, and the 5001st entry breaks the loop.
            if (count++ >= LIST_LIMIT) {
                break;
            }
            JsonArray entry = new JsonArray();
            boolean link = Files.isSymbolicLink(child.toPath()); //NOSONAR - not following the link is the point
            boolean dir = child.isDirectory();
            entry.add(new JsonPrimitive(child.getName()));
            // isDirectory follows links and isSymbolicLink does not. The kinds are d (directory),
            // D (linked directory), f (file) and L (link whose target is not a directory,
            // including a broken link).
            entry.add(new JsonPrimitive(dir ? (link ? "D" : "d") : (link ? "L" : "f")));
            entry.add(new JsonPrimitive(dir ? 0L : child.length()));
            entry.add(new JsonPrimitive(child.lastModified()));
            entries.add(entry);
        }

        String body = gson.toJson(entries);
        // The hash covers the exact JSON sent: every name, kind, size and mtime within the cap.
        // Any change gives a new value, which the client sends back as have.
        String hash = FileHashes.of(body.getBytes(StandardCharsets.UTF_8)).substring(0, 16);

        JsonObject answer = request.answer();
        answer.addProperty("path", fence.relative(directory));
        answer.addProperty("hash", hash);
        // count is the full visible total, not the capped number of entries.
        answer.addProperty("count", visible.size());
        if (visible.size() > LIST_LIMIT) {
            answer.addProperty("truncated", true);
        }
        // A notModified answer still carries path, hash and count, but no body.
        if (hash.equals(request.string("have"))) {
            answer.addProperty("notModified", true);
            return new FileFrame(answer);
        }
        return FileTools.packed(answer, body.getBytes(StandardCharsets.UTF_8), true);
    }

    /**
     * Reports kind (links followed), size, mtime and, when one can be computed, the same hash that
     * read and written report for this path.
     */
    private FileFrame stat(FileFrame request, FilePolicy policy) throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        Path path = policy.mayRead(request.string("path"));
        if (!Files.exists(path)) {
            throw new FileAccessException("not-found", request.string("path"));
        }

        JsonObject answer = request.answer();
        java.io.File file = path.toFile();
        answer.addProperty("kind", file.isDirectory() ? "d" : "f");
        // A masked file is read and masked once, for both its size and its hash.
        byte[] shown = shown(fence, path);
        answer.addProperty("size", shown != null ? shown.length : file.isDirectory() ? 0L : file.length());
        answer.addProperty("mtime", file.lastModified());
        String hash = shown != null ? FileHashes.of(shown) : hashOf(fence, path);
        if (hash != null) {
            answer.addProperty("hash", hash);
        }
        return new FileFrame(answer);
    }

    /**
     * The bytes come from one of three sources: an archive token, a history version of the live
     * path, or the live file. Masking applies only to the last two. The directory and not-a-file
     * checks below apply to all three.
     */
    private FileFrame read(FileFrame request, FilePolicy policy) throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        String token = request.string("archive");
        java.io.File file;
        String name;
        String masked = null;
        if (token != null) {
            file = archives.file(token);
            name = file.getName();
        } else if (request.number("version", 0) > 0) {
            Path resolved = policy.mayRead(request.string("path"));
            String path = fence.relative(resolved);
            file = history.version(path, request.number("version", 0));
            if (file == null) {
                throw new FileAccessException("not-found", request.string("path"));
            }
            name = path;
            // For a history version, masking is decided by the live path's status in the sandbox.
            masked = fence.isMasked(resolved) ? fence.realRelative(resolved) : null;
        } else {
            Path path = policy.mayRead(request.string("path"));
            file = path.toFile();
            name = file.getName();
            masked = fence.isMasked(path) ? fence.realRelative(path) : null;
        }
        if (file.isDirectory()) {
            throw new FileAccessException("is-a-directory", request.string("path"));
        }
        if (!file.isFile()) {
            throw new FileAccessException("not-found", request.string("path"));
        }

        // A negative offset becomes 0. length defaults to MAX_CHUNK and is clamped to the range 0
        // to MAX_CHUNK: 5,000,000 becomes 1,048,576, and -3 becomes 0.
        long offset = Math.max(0, request.number("offset", 0));
        int length = (int) Math.min(MAX_CHUNK, Math.max(0, request.number("length", MAX_CHUNK)));

        if (masked != null) {
            return readMasked(request, file, masked, offset, length);
        }

        long size = file.length();
        JsonObject answer = request.answer();
        answer.addProperty("size", size);
        answer.addProperty("mtime", file.lastModified());

        // The hash is computed only for the first chunk of a non-archive read, so later chunks
        // skip rehashing.
        if (offset == 0 && token == null) {
            String hash = hashes.of(file);
            if (hash != null) {
                answer.addProperty("hash", hash);
                if (hash.equals(request.string("have"))) {
                    answer.addProperty("notModified", true);
                    return new FileFrame(answer);
                }
            }
        }

        // The buffer size is min(length, size - offset), floored at 0. With size 100, offset 90
        // and length MAX_CHUNK it holds 10 bytes; with offset 150 it holds 0 bytes.
        byte[] bytes = new byte[(int) Math.max(0, Math.min(length, size - offset))];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            // The seek is clamped to the file size, so an offset past the end reads nothing. The
            // answer still echoes the requested offset.
            in.seek(Math.min(offset, size));
            in.readFully(bytes);
        } finally {
            in.close();
        }
        answer.addProperty("offset", offset);
        answer.addProperty("length", bytes.length);
        return FileTools.packed(answer, bytes, !FileTools.isPacked(name));
    }

    /**
     * The whole file is loaded and masked on every chunk, so size, hash and offsets describe the
     * masked bytes, whose length can differ from the file on disk. Files over the fixed size cap
     * are refused.
     */
    private FileFrame readMasked(FileFrame request, java.io.File file, String relative, long offset, int length)
            throws IOException, FileAccessException {
        if (file.length() > FileUploads.MAX_MASKED_BYTES) {
            throw new FileAccessException("too-large", null);
        }

        byte[] shown = SecretFiles.mask(relative, Files.readAllBytes(file.toPath()));

        JsonObject answer = request.answer();
        answer.addProperty("size", shown.length);
        answer.addProperty("mtime", file.lastModified());

        if (offset == 0) {
            String hash = FileHashes.of(shown);
            answer.addProperty("hash", hash);
            if (hash.equals(request.string("have"))) {
                answer.addProperty("notModified", true);
                return new FileFrame(answer);
            }
        }

        int from = (int) Math.min(offset, shown.length);
        // The end index is computed as a long before clamping. For example, with 300 masked bytes,
        // offset 250 and length MAX_CHUNK, bytes 250 to 299 are returned.
        byte[] bytes = Arrays.copyOfRange(shown, from, (int) Math.min(shown.length, (long) from + length));
        answer.addProperty("offset", offset);
        answer.addProperty("length", bytes.length);
        return FileTools.packed(answer, bytes, true);
    }

    /**
     * Lists the stored versions of the live relative path as [time, size] pairs, in the order
     * FileHistory.versions returns them.
     */
    private FileFrame history(FileFrame request, FilePolicy policy) throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        String path = fence.relative(policy.mayRead(request.string("path")));
        JsonArray versions = new JsonArray();
        for (FileHistory.Version version : history.versions(path)) {
            JsonArray entry = new JsonArray();
            entry.add(new JsonPrimitive(version.time));
            entry.add(new JsonPrimitive(version.size));
            versions.add(entry);
        }
        return json(request.answer(), versions);
    }

    /**
     * Removes leftover archives, then forces a full sweep, then a forced history sweep; the
     * periodic sweep runs the history sweep unforced.
     */
    public void cleanUp() {
        archives.removeLeftovers();
        sweep(true);
        history.sweep(true);
    }

    /**
     * With now false it returns early until SWEEP_MILLIS have passed since the last stamp. The
     * stamp is set before the work, so calls arriving meanwhile return early.
     */
    void sweep(boolean now) {
        long time = System.currentTimeMillis();
        if (!now && time - lastSweep < SWEEP_MILLIS) {
            return;
        }
        lastSweep = time;
        archives.expire();
        uploads.sweep(time);
        history.sweep(false);
    }


    /**
     * Replaces the whole file. The size cap and checkContent run on the content as the client sent
     * it, before unmasking. The base check follows, and only then are real secret values restored
     * and the file replaced.
     */
    private FileFrame write(FileFrame request, FilePolicy policy, FilesSettings current, Caller caller)
            throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        Path path = policy.mayModify(request.string("path"));
        java.io.File file = path.toFile();
        if (file.isDirectory()) {
            throw new FileAccessException("is-a-directory", request.string("path"));
        }

        // The size cap is compared against the payload as received, before secrets are restored.
        byte[] content = request.payload();
        if (content.length > current.maxUploadBytes()) {
            throw new FileAccessException("too-large", null);
        }
        policy.checkContent(content);
        expect(fence, path, request.string("base"));

        // A secret enters the file as asterisks; the real values go back in.
        if (fence.isMasked(path) && file.isFile()) {
            // Unmasking needs the current bytes on disk, so it runs only when the file already
            // exists as a regular file.
            content = SecretFiles.unmask(fence.realRelative(path), content, Files.readAllBytes(path));
        }

        String relative = fence.relative(path);
        replace(file, relative, content);

        log.info("[Files] " + caller.name + " saved " + relative + " (" + content.length + " bytes)");
        return written(request, fence, path);
    }

    /**
     * Applies a splice (at, del, insert) to the masked view of an existing file. The spliced
     * result must hash to target. It is checked against the policy and restored to real secrets
     * before it replaces the file.
     */
    private FileFrame patch(FileFrame request, FilePolicy policy, FilesSettings current, Caller caller)
            throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        Path path = policy.mayModify(request.string("path"));
        java.io.File file = path.toFile();
        if (!file.isFile()) {
            throw new FileAccessException("not-found", request.string("path"));
        }
        if (file.length() > 16777216L) {
            throw new FileAccessException("too-large", null);
        }
        // The client patched masked text, so its base is the hash of the MASKED bytes.
        expect(fence, path, request.string("base"));

        byte[] real = Files.readAllBytes(path);
        boolean masked = fence.isMasked(path);
        // Positions from the client refer to the masked view, so the splice is done on it rather
        // than on the raw bytes.
        byte[] old = masked ? SecretFiles.mask(fence.realRelative(path), real) : real;

        long at = request.number("at", -1);
        long del = request.number("del", -1);
        byte[] insert = request.payload();
        // Writing the check as del > old.length - at keeps at + del from overflowing. Valid ranges
        // are 0 <= at <= length and 0 <= del <= length - at.
        if (at < 0 || del < 0 || at > old.length || del > old.length - at) {
            throw new FileAccessException("bad-request", "patch out of range");
        }

        long size = old.length - del + insert.length;
        if (size > current.maxUploadBytes()) {
            throw new FileAccessException("too-large", null);
        }
        // Example: with old 10 bytes, at 4, del 3 and 5 inserted bytes, the size is 12. The result
        // is old bytes 0 to 3, then the insert, then old bytes 7 to 9.
        byte[] content = new byte[(int) size];
        System.arraycopy(old, 0, content, 0, (int) at);
        System.arraycopy(insert, 0, content, (int) at, insert.length);
        System.arraycopy(old, (int) (at + del), content, (int) at + insert.length, (int) (old.length - at - del));

        // The limit and the block list check CONTENT, not the diff, so a patch is no
        // side door around them. An unchanged value masks back to the secret.
        String target = request.string("target");
        // A missing target, or one that does not match the spliced result, fails as a conflict, so
        // nothing is written unless client and server produced the same bytes.
        if (target == null || !target.equals(FileHashes.of(content))) {
            throw new FileAccessException("conflict", "mismatch");
        }
        policy.checkContent(content);
        if (masked) {
            content = SecretFiles.unmask(fence.realRelative(path), content, real);
        }

        String relative = fence.relative(path);
        replace(file, relative, content);

        // The logged byte count is the insert length only; deleted bytes are not counted.
        log.info("[Files] " + caller.name + " edited " + relative + " (" + insert.length + " bytes changed)");
        return written(request, fence, path);
    }

    /**
     * Fails if anything already exists at the path, even a file. createDirectories also creates
     * missing parents.
     */
    private FileFrame mkdir(FileFrame request, FilePolicy policy, Caller caller) throws IOException, FileAccessException {
        Path path = policy.mayCreate(request.string("path"));
        if (Files.exists(path)) {
            throw new FileAccessException("exists", request.string("path"));
        }
        Files.createDirectories(path);
        log.info("[Files] " + caller.name + " created " + policy.fence().relative(path) + "/");
        return new FileFrame(request.answer());
    }

    /**
     * Both paths are resolved with mayRead first. The source must pass requireMovable, and
     * existence is checked without following links, so a link itself is moved, not its target.
     */
    private FileFrame rename(FileFrame request, FilePolicy policy, Caller caller) throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        Path from = policy.mayRead(request.string("from"));
        Path to = policy.mayRead(request.string("to"));
        policy.requireMovable(from, request.string("from"));

        if (!Files.exists(from, LinkOption.NOFOLLOW_LINKS)) {
            throw new FileAccessException("not-found", request.string("from"));
        }
        // An existing target passes only if it resolves to the same file as the source. An example
        // is a rename that differs only in letter case on a file system that ignores case.
        if (Files.exists(to, LinkOption.NOFOLLOW_LINKS) && !samePlace(from, to)) {
            throw new FileAccessException("exists", request.string("to"));
        }
        // Moving a folder beneath itself is rejected; identical paths pass this check.
        if (to.startsWith(from) && !to.equals(from)) {
            throw new FileAccessException("bad-request", "into itself");
        }

        // The target must be creatable, the source must not be code, and the move must not carry
        // code between places, as FilePolicy judges these. All three run only after the existence
        // checks.
        policy.mayCreate(to);
        policy.requireNotCode(from);
        if (policy.movesCode(from, to)) {
            throw new FileAccessException("code", request.string("from"));
        }

        if (to.getParent() != null) {
            Files.createDirectories(to.getParent());
        }
        Files.move(from, to);
        // Only the source is forgotten, since its old hash entry no longer matches any file there.
        hashes.forget(from.toFile());
        log.info("[Files] " + caller.name + " moved " + fence.relative(from) + " to " + fence.relative(to));
        return new FileFrame(request.answer());
    }

    /**
     * Any IOException counts as a different file, so an existing target then fails with exists.
     */
    private static boolean samePlace(Path from, Path to) {
        try {
            return Files.isSameFile(from, to);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unlike rename, these existence checks follow links. A target equal to the source is rejected
     * by startsWith as copying into itself.
     */
    private FileFrame copy(FileFrame request, FilePolicy policy, Caller caller) throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        Path from = policy.mayRead(request.string("from"));
        Path to = policy.mayRead(request.string("to"));
        policy.requireCopyable(from, request.string("from"));
        if (!Files.exists(from)) {
            throw new FileAccessException("not-found", request.string("from"));
        }
        if (Files.exists(to)) {
            throw new FileAccessException("exists", request.string("to"));
        }
        if (to.startsWith(from)) {
            throw new FileAccessException("bad-request", "into itself");
        }

        policy.mayCreate(to);
        if (!Files.isDirectory(from)) {
            Files.copy(from, to);
        } else {
            // The walk does not follow links. A folder the policy refuses is skipped whole and
            // never created at the target, and each file is filtered on its own. Files.copy
            // without options fails on an existing target.
            Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // The relative part is converted to a string before resolving, so it is
                    // resolved against the target path's own file system.
                    Path target = to.resolve(from.relativize(dir).toString());
                    if (!policy.mayCopyInside(dir, target)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    Files.createDirectories(target);
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path target = to.resolve(from.relativize(file).toString());
                    if (policy.mayCopyFile(file, target)) {
                        Files.copy(file, target);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        log.info("[Files] " + caller.name + " copied " + fence.relative(from) + " to " + fence.relative(to));
        return new FileFrame(request.answer());
    }

    /**
     * Every path is validated with mayRemove before anything is deleted, so one rejected path
     * aborts the request with nothing removed. Paths that no longer exist are skipped silently.
     */
    private FileFrame delete(FileFrame request, FilePolicy policy, Caller caller) throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        List<Path> paths = new ArrayList<Path>();
        for (String path : FileTools.strings(request.header().get("paths"))) {
            paths.add(policy.mayRemove(path));
        }
        // An array so the anonymous visitor can add to it. The running total spans every path in
        // this request.
        final long[] kept = {0};
        for (Path path : paths) {
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            String relative = fence.relative(path);
            if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                // A directly named file always gets a history copy; the cap and the link exclusion
                // below apply only inside folders.
                history.keep(relative, path.toFile());
                Files.delete(path);
                hashes.forget(path.toFile());
            } else {
                Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        // Blocked subtrees are skipped and survive, which is why
                        // postVisitDirectory accepts a folder that is not empty.
                        if (!policy.mayRemoveInside(dir)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        if (policy.mayRemoveFile(file)) {
                            // Links are never kept. The cap is checked before each copy, so the
                            // last kept file may push the total past it, and files after that are
                            // deleted without a history copy.
                            if (!attrs.isSymbolicLink() && kept[0] < 268435456L) {
                                // Only copies that keep reports as made count toward the total.
                                if (history.keep(fence.relative(file), file.toFile())) {
                                    kept[0] += attrs.size();
                                }
                            }
                            Files.delete(file);
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        try {
                            Files.delete(dir);
                        } catch (DirectoryNotEmptyException e) {
                            // Something beneath survived in a blocked folder.
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            log.info("[Files] " + caller.name + " deleted " + relative);
        }
        return new FileFrame(request.answer());
    }

    /**
     * A masked regular file is hashed over its masked bytes, matching what read, readMasked and
     * patch use. Above the fixed size cap it returns null, and callers then omit the hash.
     */
    private String hashOf(FileSandbox fence, Path path) throws IOException {
        java.io.File file = path.toFile();
        if (file.isFile() && fence.isMasked(path)) {
            if (file.length() > FileUploads.MAX_MASKED_BYTES) {
                return null;
            }
            return FileHashes.of(SecretFiles.mask(fence.realRelative(path), Files.readAllBytes(path)));
        }
        return hashes.of(file);
    }

    /**
     * The masked bytes of a masked regular file within the fixed size cap, as readMasked shows
     * them; null for any other path, whose size is its length on disk.
     */
    private byte[] shown(FileSandbox fence, Path path) throws IOException {
        java.io.File file = path.toFile();
        if (file.isFile() && fence.isMasked(path) && file.length() <= FileUploads.MAX_MASKED_BYTES) {
            return SecretFiles.mask(fence.realRelative(path), Files.readAllBytes(path));
        }
        return null;
    }

    /** The optimistic-locking check: a base that no longer matches means someone else wrote in between. */
    private void expect(FileSandbox fence, Path path, String base) throws IOException, FileAccessException {
        // A null base skips the check; an empty base means the file must not exist yet.
        if (base == null) {
            return;
        }
        java.io.File file = path.toFile();
        if (base.isEmpty()) {
            if (file.exists()) {
                throw new FileAccessException("exists", null);
            }
            return;
        }
        // A missing file compares as "", so any non-empty base then fails. The conflict detail
        // carries the current hash, or null when none can be computed.
        String now = file.exists() ? hashOf(fence, path) : "";
        if (!base.equals(now)) {
            throw new FileAccessException("conflict", now);
        }
    }

    /**
     * Creates missing parents and keeps the old content in history. It writes to a hidden temp
     * file beside the target that FileTools.realTarget gives, then hands it to FileTools.replace.
     * The temp file is deleted in finally whether or not the write succeeded.
     */
    private void replace(java.io.File file, String relative, byte[] content) throws IOException {
        java.io.File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            Files.createDirectories(parent.toPath());
        }

        if (file.exists()) {
            history.keep(relative, file);
        }

        java.io.File real = FileTools.realTarget(file);
        java.io.File temp = new java.io.File(real.getParentFile(),
                "." + real.getName() + ".mcsync-" + FileTools.token().substring(0, 8));
        try {
            Files.write(temp.toPath(), content);
            FileTools.replace(temp, real);
        } finally {
            FileTools.delete(temp);
        }
        // Runs only after a successful replace, so the next hashOf computes a fresh hash.
        hashes.forget(file);
    }

    /**
     * Returns the size, mtime and hash after a write, so the client can use that hash as the base
     * of its next edit.
     */
    private FileFrame written(FileFrame request, FileSandbox fence, Path path) throws IOException {
        java.io.File file = path.toFile();
        JsonObject answer = request.answer();
        byte[] shown = shown(fence, path);
        answer.addProperty("size", shown != null ? shown.length : file.length());
        answer.addProperty("mtime", file.lastModified());
        String hash = shown != null ? FileHashes.of(shown) : hashOf(fence, path);
        if (hash != null) {
            answer.addProperty("hash", hash);
        }
        return new FileFrame(answer);
    }

    private FileFrame json(JsonObject answer, JsonElement body) throws IOException {
        return FileTools.packed(answer, gson.toJson(body).getBytes(StandardCharsets.UTF_8), true);
    }

    /**
     * Exactly the seven ops that change files. handle calls requireWriting for these before
     * dispatch; every other op skips it.
     */
    static boolean isWrite(String op) {
        return "write".equals(op) || "patch".equals(op) || "upload".equals(op) || "mkdir".equals(op)
                || "rename".equals(op) || "copy".equals(op) || "delete".equals(op);
    }
}
