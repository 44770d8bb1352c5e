/*
 * Reads and writes the timelapse's own files: config.json, activity.json, chunks.json, scan.json
 * and the areas' index.json, plus the binary snapshot manifests. A file is written the same way
 * the render job store writes its files (a sibling temp file moved over the target, parent folders
 * created), so a crash never leaves a half-written file behind. Reading never throws: anything
 * that cannot be read as a JSON object counts as missing.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import eu.mc.sync.logic.services.timelapse.render.job.JobStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whole-file JSON and byte storage.
 */
final class JsonFiles {

    private JsonFiles() {
    }

    /**
     * The object in the file, or null when the file is missing, unreadable, not JSON or holds
     * another kind of JSON value.
     */
    static JsonObject readObject(File file) {
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Replaces the file with the object as UTF-8 JSON. */
    static void write(File file, JsonObject json) throws IOException {
        write(file, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces the file with the bytes, creating its folder when needed. */
    static void write(File file, byte[] content) throws IOException {
        JobStore.write(file, content);
    }
}
