/*
 * Small helpers the file operations share: packing a payload with gzip when that pays, telling
 * names of files that are compressed already, reading string lists from a header, following a
 * link to the file that is really written, random tokens, and the atomic replace and quiet delete
 * that every write ends in.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Helpers for frames and files.
 */
public final class FileTools {

    /** Payloads smaller than this are sent as they are: gzip would save next to nothing. */
    static final int PACK_FROM = 256;

    /** Endings of files whose bytes are compressed already, so gzip only costs time. */
    private static final String[] PACKED = {
            ".zip", ".jar", ".gz", ".tgz", ".xz", ".bz2", ".7z", ".rar", ".zst", ".png", ".jpg", ".jpeg",
            ".gif", ".webp", ".ogg", ".mp3", ".mp4", ".mca", ".mcr", ".dat", ".nbt", ".schem", ".schematic",
            ".litematic"
    };

    /** How many links realTarget follows before it gives up on a loop. */
    private static final int MAX_LINKS = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private FileTools() {
    }

    /**
     * The answer frame for {@code bytes}: gzip-compressed and marked with encoding "gzip" when {@code compress}
     * is set and compressing makes it smaller, otherwise as it is.
     */
    public static FileFrame packed(JsonObject header, byte[] bytes, boolean compress) throws IOException {
        if (compress && bytes.length >= PACK_FROM) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 2 + 64);
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(bytes);
            }
            if (out.size() < bytes.length) {
                header.addProperty("encoding", "gzip");
                return new FileFrame(header, out.toByteArray());
            }
        }
        return new FileFrame(header, bytes);
    }

    /** Whether a file of this name holds compressed bytes already. */
    public static boolean isPacked(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ending : PACKED) {
            if (lower.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of a header value: each plain value of an array, a single plain value, or none. */
    public static Iterable<String> strings(JsonElement value) {
        List<String> texts = new ArrayList<>();
        if (value == null || value.isJsonNull()) {
            return texts;
        }
        if (value.isJsonPrimitive()) {
            texts.add(value.getAsString());
            return texts;
        }
        if (value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                if (element.isJsonPrimitive()) {
                    texts.add(element.getAsString());
                }
            }
        }
        return texts;
    }

    /**
     * The file a write really lands in: a link is followed to its target, so that replacing the content keeps
     * the link instead of putting a plain file in its place.
     */
    public static File realTarget(File file) throws IOException {
        Path path = file.toPath();
        for (int i = 0; i < MAX_LINKS && Files.isSymbolicLink(path); i++) {
            Path target = Files.readSymbolicLink(path);
            // A relative link is relative to the folder the link sits in.
            path = path.toAbsolutePath().getParent().resolve(target).normalize();
        }
        return path.toFile();
    }

    /** A fresh random token of 32 hex digits. */
    public static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** Puts {@code temp} in the place of {@code target} in one step where the file system can. */
    public static void replace(File temp, File target) throws IOException {
        try {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes a file if it is there; a failure is left for the next sweep. */
    public static void delete(File file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException ignored) {
            // Leftovers are swept later.
        }
    }
}
