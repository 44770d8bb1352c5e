/*
 * Parses a dump.json into an immutable view tied to one client version and gives readers its
 * sections and failure notes. The single factory, read, rejects the whole file by returning empty,
 * so callers only ever get an instance that passed the format, version and sections checks.
 * Lookups after that never fail: a missing section simply comes back empty. Dumper reads the same
 * file both to reuse a finished dump and to validate freshly written output.
 */
package eu.mc.sync.logic.services.timelapse.render.dump;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import eu.mc.sync.logic.services.timelapse.render.dump.child.DumpMain;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * A read view of a dump.json: the covering version, the sections as JSON and the per-section failure
 * notes.
 *
 * <p>The dump as a whole is rejected only by a different format number, a foreign version, damage or a
 * missing sections object.
 */
public final class DumpFile {

    private final String minecraft;
    private final JsonObject sections;
    private final Map<String, String> errors;

    private DumpFile(String minecraft, JsonObject sections, Map<String, String> errors) {
        this.minecraft = minecraft;
        this.sections = sections;
        this.errors = errors;
    }

    /**
     * Reads a dump file. Returns empty when there is no usable dump for exactly this version: no file, a
     * different format or version, a damaged file, or a file without a sections object. Sections missing
     * from an otherwise good file are not this method's business, see {@link #section}.
     *
     * @throws IOException when the file exists but cannot be read
     */
    public static Optional<DumpFile> read(Path file, String version) throws IOException {
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        JsonObject root;
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(in);
            if (!json.isJsonObject()) {
                return Optional.empty();
            }
            root = json.getAsJsonObject();
        } catch (RuntimeException e) {
            return Optional.empty();
        }
        // Format, version and sections must all pass; a file with the right format but another
        // minecraft value returns empty, so a version change leads to a fresh dump.
        if (!(root.has("format") && root.get("format").getAsInt() == DumpMain.FORMAT) || !root.has("minecraft") || !version.equals(root.get("minecraft").getAsString()) ||
                !(root.has("sections") && root.get("sections").isJsonObject())) {
            return Optional.empty();
        }
        // The TreeMap sorts the notes by section name before Map.copyOf freezes them; an errors
        // key that is missing or not an object leaves the notes empty.
        Map<String, String> errors = new TreeMap<>();
        if (root.has("errors") && root.get("errors").isJsonObject()) {
            root.getAsJsonObject("errors").entrySet().forEach(e -> errors.put(e.getKey(), e.getValue().getAsString()));
        }
        return Optional.of(new DumpFile(root.get("minecraft").getAsString(), root.getAsJsonObject("sections"), Map.copyOf(errors)));
    }

    /** The version the dump is from. */
    public String minecraft() {
        return minecraft;
    }

    /** The named section, absent when the file has no such key. */
    public Optional<JsonElement> section(String name) {
        return Optional.ofNullable(sections.get(name));
    }

    /** What did not dump: section to exception as text. */
    public Map<String, String> errors() {
        return errors;
    }
}
