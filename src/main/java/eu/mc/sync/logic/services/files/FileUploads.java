/*
 * Receives files too large for one frame, piece by piece. The first piece opens an upload: the
 * bytes go to a hidden part file beside the target, and a note in the temp space records which
 * target and caller the upload belongs to, so pieces can come through any worker and a restart
 * still finds the part to clean up. Each further piece must start where the part ends. When the
 * last byte is in, the old file goes to history, secrets still masked in the new content get their
 * real values back, and the part replaces the target. Uploads left idle are swept away.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Uploads in pieces.
 */
public final class FileUploads {

    /** An upload with no piece for this long is dropped. */
    static final long IDLE_MILLIS = 10L * 60 * 1000;
    /** Targets with secrets larger than this are not unmasked; read refuses them as well. */
    static final long MAX_MASKED_BYTES = 16L * 1024 * 1024;

    /** Names of part files: hidden, with the upload's token in them. */
    private static final Pattern PART = Pattern.compile("\\..+\\.[0-9a-f]{16}\\.part");

    private final TempSpace temp;
    private final FileHistory history;
    private final FileHashes hashes;
    private final FileOperations.Log log;
    private final Runnable sweepNow;

    /**
     * @param sweepNow frees space (old archives, uploads and versions); run once when writing a piece fails
     */
    public FileUploads(TempSpace temp, FileHistory history, FileHashes hashes, FileOperations.Log log, Runnable sweepNow) {
        this.temp = temp;
        this.history = history;
        this.hashes = hashes;
        this.log = log;
        this.sweepNow = sweepNow;
    }

    /** Whether a file of this name is the part of an upload in progress. */
    public static boolean isPart(String name) {
        return PART.matcher(name).matches();
    }

    /** What the note of an upload says. */
    private record Note(File part, String target, long size, String caller) {
    }

    /**
     * Takes one piece: header path, size (of the whole file), offset, and upload (the token the first piece was
     * answered with); the payload is the piece. Answers the token and the bytes received, and size, mtime and
     * hash once the file is complete.
     */
    public FileFrame piece(FileFrame request, FilePolicy policy, FilesSettings settings, FileOperations.Caller caller)
            throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        Path target = policy.mayCreate(request.string("path"));
        if (Files.isDirectory(target)) {
            throw new FileAccessException("is-a-directory", request.string("path"));
        }
        String relative = fence.relative(target);
        long size = request.number("size", -1);
        if (size < 0) {
            throw new FileAccessException("bad-request", "size");
        }
        if (size > settings.maxUploadBytes()) {
            throw new FileAccessException("too-large", null);
        }
        long offset = request.number("offset", 0);
        byte[] chunk = request.payload();
        if (offset < 0 || offset + chunk.length > size) {
            throw new FileAccessException("bad-request", "offset");
        }

        String token = request.string("upload");
        Note note;
        if (token == null) {
            if (offset != 0) {
                throw new FileAccessException("bad-request", "offset");
            }
            policy.checkContent(chunk);
            token = FileTools.token().substring(0, 16);
            File real = FileTools.realTarget(target.toFile());
            note = new Note(new File(real.getParentFile(), "." + real.getName() + "." + token + ".part"), relative, size, caller.name());
            Files.createDirectories(note.part.getParentFile().toPath());
            write(token, note);
        } else {
            note = read(token);
            if (note == null) {
                throw new FileAccessException("not-found", "upload");
            }
            if (!note.target.equals(relative) || note.size != size || !note.caller.equals(caller.name())) {
                throw new FileAccessException("bad-request", "upload");
            }
            // A piece must continue where the part ends; the answer tells where that is.
            if (offset != note.part.length()) {
                throw new FileAccessException("conflict", String.valueOf(note.part.length()));
            }
        }

        try {
            append(note.part, offset, chunk);
        } catch (IOException full) {
            // Most often the disk is full: make room once and try again.
            sweepNow.run();
            append(note.part, offset, chunk);
        }
        File noteFile = noteFile(token);
        noteFile.setLastModified(System.currentTimeMillis());

        JsonObject answer = request.answer();
        long received = note.part.length();
        if (received < size) {
            answer.addProperty("upload", token);
            answer.addProperty("received", received);
            return new FileFrame(answer);
        }

        File file = target.toFile();
        try {
            if (fence.isMasked(target) && file.isFile() && file.length() <= MAX_MASKED_BYTES && size <= MAX_MASKED_BYTES) {
                byte[] content = SecretFiles.unmask(fence.realRelative(target), Files.readAllBytes(note.part.toPath()),
                        Files.readAllBytes(target));
                Files.write(note.part.toPath(), content);
            }
            if (file.exists()) {
                history.keep(relative, file);
            }
            FileTools.replace(note.part, FileTools.realTarget(file));
            hashes.forget(file);
        } finally {
            FileTools.delete(note.part);
            FileTools.delete(noteFile);
        }
        log.info("[Files] " + caller.name() + " uploaded " + relative + " (" + size + " bytes)");
        answer.addProperty("size", file.length());
        answer.addProperty("mtime", file.lastModified());
        if (!fence.isMasked(target)) {
            String hash = hashes.of(file);
            if (hash != null) {
                answer.addProperty("hash", hash);
            }
        }
        return new FileFrame(answer);
    }

    /** Drops uploads idle for longer than {@link #IDLE_MILLIS}, their parts with them. */
    public void sweep(long now) {
        File[] notes;
        try {
            notes = temp.folder("uploads").listFiles();
        } catch (IOException e) {
            return;
        }
        if (notes == null) {
            return;
        }
        for (File noteFile : notes) {
            if (now - noteFile.lastModified() <= IDLE_MILLIS) {
                continue;
            }
            String name = noteFile.getName();
            Note note = name.endsWith(".upload") ? read(name.substring(0, name.length() - ".upload".length())) : null;
            if (note != null) {
                FileTools.delete(note.part);
            }
            FileTools.delete(noteFile);
        }
    }

    /** Writes the piece at its offset and cuts anything after it, so a repeated piece leaves no tail. */
    private static void append(File part, long offset, byte[] chunk) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.seek(offset);
            out.write(chunk);
            out.setLength(offset + chunk.length);
        }
    }

    private File noteFile(String token) throws IOException {
        return new File(temp.folder("uploads"), token + ".upload");
    }

    private void write(String token, Note note) throws IOException {
        String text = String.join("\n", note.part.getAbsolutePath(), note.target, String.valueOf(note.size), note.caller);
        Files.write(noteFile(token).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The note of an upload; null when there is none or it cannot be read. */
    private Note read(String token) {
        // Tokens are hex; anything else cannot name a note.
        if (!token.matches("[0-9a-f]{16}")) {
            return null;
        }
        try {
            File file = noteFile(token);
            if (!file.isFile()) {
                return null;
            }
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            return new Note(new File(lines.get(0)), lines.get(1), Long.parseLong(lines.get(2)), lines.get(3));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
