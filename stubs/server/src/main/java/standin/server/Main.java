/*
 * Starts the stand-in server from the command line. It sets up the server folder first: copies the
 * plug-in jar into its plugins folder and, when an API address is given, sets api.url in the
 * plug-in's config.yml (starting from the plug-in's default file when there is none yet, as the
 * plug-in would write it). It starts the stand-in of the game maker's download servers for the
 * server's game version and sets timelapse.render.manifestUrl to it in the same way. Then it
 * starts the server and reads console lines from standard input until "stop" or the end of the
 * input.
 *
 *   standin.server.Main [--dir run] [--plugin target/mc-sync-1.0.0.jar] [--api-url http://127.0.0.1:8765]
 *                       [--classpath backend-data/keys] [--version 26.1-R0.1-SNAPSHOT] [--ranks luckperms|vault]
 *                       [--bans advancedban] [--bluemap]
 *
 * --bluemap installs the BlueMap stand-in (see BlueMap) and serves its web root.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.downloads.GameDownloads;

/**
 * The command-line start.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File dir = new File("run");
        File plugin = null;
        String apiUrl = null;
        String version = "26.1-R0.1-SNAPSHOT";
        String ranks = null;
        String bans = null;
        boolean blueMap = false;
        List<File> extra = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "--bluemap" -> {
                    // A flag without a value.
                    blueMap = true;
                    i--;
                }
                case "--dir" -> dir = new File(args[i + 1]);
                case "--plugin" -> plugin = new File(args[i + 1]);
                case "--api-url" -> apiUrl = args[i + 1];
                case "--classpath" -> {
                    for (String entry : args[i + 1].split(File.pathSeparator)) {
                        extra.add(new File(entry).getAbsoluteFile());
                    }
                }
                case "--version" -> version = args[i + 1];
                case "--ranks" -> ranks = args[i + 1];
                case "--bans" -> bans = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        // The game's files for the renderer come from the game maker's download servers, stood in for here.
        String minecraft = version.contains("-") ? version.substring(0, version.indexOf('-')) : version;
        GameDownloads downloads = new GameDownloads(minecraft,
                request -> Logger.getLogger("Minecraft").info("[game downloads] " + request));
        String name = prepare(dir, plugin, apiUrl, downloads.manifestUrl());
        StandInServer server = new StandInServer(dir, version, System.out);
        server.gameDownloads(downloads);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "Server shutdown"));
        if (blueMap) {
            server.print("BlueMap stand-in serving on 127.0.0.1:" + server.installBlueMap());
        }
        server.start(extra, ranks, bans);
        if (name == null) {
            server.print("No plug-in in " + new File(dir, "plugins") + " (give --plugin <jar>)");
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped().isDone() && (line = input.readLine()) != null; ) {
            if (line.trim().equalsIgnoreCase("stop")) {
                break;
            }
            server.line(line).exceptionally(failed -> {
                server.print("! " + failed);
                return null;
            }).get(60, TimeUnit.SECONDS);
        }
        server.stop();
        System.exit(0);
    }

    /**
     * Copies the plug-in jar into the plugins folder (replacing an older copy of the same name) and
     * sets api.url and timelapse.render.manifestUrl in its config.yml; answers the plug-in's folder
     * name, or null without a jar.
     */
    static String prepare(File dir, File plugin, String apiUrl, String manifestUrl) throws IOException, InvalidConfigurationException {
        Path plugins = dir.toPath().resolve("plugins");
        Files.createDirectories(plugins);
        if (plugin == null) {
            return null;
        }
        Files.copy(plugin.toPath(), plugins.resolve(plugin.getName()), StandardCopyOption.REPLACE_EXISTING);
        String name = pluginName(plugin);
        File config = plugins.resolve(name).resolve("config.yml").toFile();
        if (apiUrl != null) {
            set(config, plugin, API_URL, "api.url", apiUrl);
        }
        if (manifestUrl != null) {
            set(config, plugin, MANIFEST_URL, "timelapse.render.manifestUrl", manifestUrl);
        }
        return name;
    }

    /** Sets one setting in config.yml: the line the pattern finds, or else the value in the parsed file. */
    private static void set(File config, File plugin, Pattern setting, String path, String value)
            throws IOException, InvalidConfigurationException {
        String text = config.isFile() ? Files.readString(config.toPath()) : defaultConfig(plugin);
        // The line is set in place, so the file keeps its comments.
        Matcher line = setting.matcher(text == null ? "" : text);
        if (line.find()) {
            Files.createDirectories(config.getParentFile().toPath());
            Files.writeString(config.toPath(), line.replaceFirst("$1\"" + Matcher.quoteReplacement(value) + "\""));
        } else {
            YamlConfiguration values = new YamlConfiguration();
            if (config.isFile()) {
                values.load(config);
            }
            values.set(path, value);
            values.save(config);
        }
    }

    /** The url line inside the top-level api section. */
    private static final Pattern API_URL = Pattern.compile("(?m)(^api:[^\\n]*\\n(?:(?:[ \\t].*|#.*|)\\n)*?[ \\t]+url:[ \\t]*).*$");

    /** The manifestUrl line inside the top-level timelapse section. */
    private static final Pattern MANIFEST_URL = Pattern.compile("(?m)(^timelapse:[^\\n]*\\n(?:(?:[ \\t].*|#.*|)\\n)*?[ \\t]+manifestUrl:[ \\t]*).*$");

    /** The plug-in's own default config.yml, which it would write on its first start; null without one. */
    private static String defaultConfig(File jar) throws IOException {
        try (java.util.jar.JarFile file = new java.util.jar.JarFile(jar)) {
            java.util.jar.JarEntry entry = file.getJarEntry("config.yml");
            return entry == null ? null : new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The name plugin.yml in the jar gives. */
    private static String pluginName(File jar) throws IOException, InvalidConfigurationException {
        try (java.util.jar.JarFile file = new java.util.jar.JarFile(jar)) {
            java.util.jar.JarEntry entry = file.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new IOException(jar + " has no plugin.yml");
            }
            YamlConfiguration description = new YamlConfiguration();
            description.loadFromString(new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            return description.getString("name");
        }
    }
}
