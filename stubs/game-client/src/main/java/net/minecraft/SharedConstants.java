/*
 * Stand-in for the game client's SharedConstants, in the stand-in client jar (stubs/game-client):
 * only what the plug-in's client dump calls. tryDetectVersion reads the version from the
 * version.json at the root of the jar, which the download stand-in writes into the jar it serves;
 * getCurrentVersion answers it.
 */
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game's version.
 */
public final class SharedConstants {

    /** The version a client jar is: its id and its name. */
    public record Version(String id, String name) {
    }

    private static Version current;

    private SharedConstants() {
    }

    /** Reads the version from the jar's version.json, once. */
    public static synchronized void tryDetectVersion() {
        if (current != null) {
            return;
        }
        try (InputStream in = SharedConstants.class.getResourceAsStream("/version.json")) {
            if (in == null) {
                throw new IllegalStateException("The client jar holds no version.json");
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            current = new Version(field(json, "id"), field(json, "name"));
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable version.json", e);
        }
    }

    /** The detected version. */
    public static synchronized Version getCurrentVersion() {
        if (current == null) {
            throw new IllegalStateException("The version is not detected yet");
        }
        return current;
    }

    /** A string field of the flat JSON object (the jar has no JSON library). */
    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!value.find()) {
            throw new IllegalStateException("version.json has no " + name);
        }
        return value.group(1);
    }
}
