/*
 * Stand-in for the game client's files, which the plug-in's renderer would download from the game
 * maker's servers (unreachable here). The stand-in files (stubs/game-files, on the server's class
 * path as game-files/) are the extracted client folder of one version: block states, models and
 * one-colour textures of the blocks the stand-in world uses, the font and the English language
 * file, the plains biome, and a dump.json with the tables the renderer reads from the client dump.
 * install copies them into the plug-in's timelapse assets folder for the server's Minecraft
 * version, sets that version in dump.json, and writes the marker that says extraction is done, so
 * the renderer finds everything in place and downloads nothing.
 */
package standin.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Installs the stand-in game files for the plug-in's renderer.
 */
public final class GameFiles {

    /** Where the stand-in files sit on the class path. */
    static final String RESOURCE = "/game-files/dump.json";

    /** The file whose presence tells the renderer that the client files are extracted. */
    static final String MARKER = "extracted";

    private GameFiles() {
    }

    /**
     * Puts the stand-in game files into {@code <dataFolder>/timelapse/assets/<minecraftVersion>}
     * (the plug-in's data folder, e.g. {@code plugins/McSync}), replacing earlier copies.
     */
    public static void install(File dataFolder, String minecraftVersion) throws IOException {
        URL dump = GameFiles.class.getResource(RESOURCE);
        if (dump == null) {
            throw new IOException("the stand-in game files are not on the class path (" + RESOURCE + ")");
        }
        URI uri;
        try {
            uri = dump.toURI();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        Path target = dataFolder.toPath().resolve("timelapse").resolve("assets").resolve(minecraftVersion);
        if ("jar".equals(uri.getScheme())) {
            // inside the server's jar: read them through the jar's own file system
            try (FileSystem jar = FileSystems.newFileSystem(uri, Map.of())) {
                copy(jar.getPath(RESOURCE).getParent(), target, minecraftVersion);
            }
        } else {
            copy(Path.of(uri).getParent(), target, minecraftVersion);
        }
    }

    private static void copy(Path source, Path target, String minecraftVersion) throws IOException {
        // a marker left from before must not vouch for a half-copied folder
        Files.deleteIfExists(target.resolve(MARKER));
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The renderer takes a dump only for the version it runs, so the dump names the server's.
        Path dump = target.resolve("dump.json");
        JsonObject json = JsonParser.parseString(Files.readString(dump, StandardCharsets.UTF_8)).getAsJsonObject();
        json.addProperty("minecraft", minecraftVersion);
        Files.writeString(dump, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
        Files.writeString(target.resolve(MARKER), minecraftVersion + "\n", StandardCharsets.UTF_8);
    }
}
