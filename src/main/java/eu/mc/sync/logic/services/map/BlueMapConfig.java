/*
 * Reads what the map share needs from BlueMap's own configuration in the server folder: whether
 * its web server is on and on which port, and the ids of its maps. BlueMap keeps its config in
 * plugins/BlueMap on plug-in servers and in config/bluemap on mod servers; webserver.conf there
 * holds the web server's settings, and each file in maps/ is one map, named by its id. The files
 * are HOCON, of which only plain "key: value" lines are needed.
 */
package eu.mc.sync.logic.services.map;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BlueMap's configuration as found in the server folder.
 */
public final class BlueMapConfig {

    /** Where BlueMap keeps its config, relative to the server folder, in the order they are tried. */
    static final String[] FOLDERS = {"plugins/BlueMap", "config/bluemap"};

    private static final Pattern ENABLED = Pattern.compile("(?m)^\\s*enabled\\s*[:=]\\s*(true|false)\\b");
    private static final Pattern PORT = Pattern.compile("(?m)^\\s*port\\s*[:=]\\s*(\\d{1,5})\\b");

    private BlueMapConfig() {
    }

    /** The web server part of BlueMap's configuration. */
    public static final class WebServer {
        private final boolean enabled;
        private final int port;

        WebServer(boolean enabled, int port) {
            this.enabled = enabled;
            this.port = port;
        }

        public boolean enabled() {
            return enabled;
        }

        /** The configured port; 0 when none is set. */
        public int port() {
            return port;
        }
    }

    /** BlueMap's web server settings; null when no BlueMap configuration is found or readable. */
    public static WebServer find(File serverDir) {
        File folder = folder(serverDir);
        if (folder == null) {
            return null;
        }
        String text;
        try {
            text = new String(Files.readAllBytes(new File(folder, "webserver.conf").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        Matcher enabled = ENABLED.matcher(text);
        Matcher port = PORT.matcher(text);
        // BlueMap's web server is on unless its config says otherwise.
        return new WebServer(!enabled.find() || Boolean.parseBoolean(enabled.group(1)),
                port.find() ? Integer.parseInt(port.group(1)) : 0);
    }

    /** The ids of BlueMap's maps, sorted, at most {@code max}; none when BlueMap is not found. */
    public static Iterable<String> mapIds(File serverDir, int max) {
        List<String> ids = new ArrayList<>();
        File folder = folder(serverDir);
        File[] maps = folder == null ? null : new File(folder, "maps").listFiles((dir, name) -> name.endsWith(".conf"));
        if (maps == null) {
            return ids;
        }
        for (File map : maps) {
            ids.add(map.getName().substring(0, map.getName().length() - ".conf".length()));
        }
        Collections.sort(ids);
        return ids.size() > max ? ids.subList(0, max) : ids;
    }

    /** The first BlueMap config folder that has a webserver.conf. */
    private static File folder(File serverDir) {
        if (serverDir == null) {
            return null;
        }
        for (String candidate : FOLDERS) {
            File folder = new File(serverDir, candidate);
            if (new File(folder, "webserver.conf").isFile()) {
                return folder;
            }
        }
        return null;
    }
}
