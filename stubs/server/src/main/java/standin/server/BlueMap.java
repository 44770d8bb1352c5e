/*
 * Stand-in for BlueMap, the map plug-in whose web server the plug-in's map share passes on to
 * visitors (BlueMap can't be had here). The stand-in files (stubs/bluemap, on the server's class
 * path as bluemap/) are its config, webserver.conf with enabled, webroot and port, and one .conf
 * per map in maps/, and a small web root: settings.json naming both maps, an index page, the live
 * players file of world and a marker file of world_nether. start copies them into plugins/BlueMap,
 * keeping files already there as BlueMap keeps its config, then serves the web root named in
 * webserver.conf on that port of 127.0.0.1: a GET of a path answers the file under the web root,
 * "/" the index page, anything else 404.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs and serves the BlueMap stand-in.
 */
final class BlueMap {

    /** The stand-in's files, relative to stubs/bluemap and to plugins/BlueMap alike. */
    static final String[] FILES = {
        "webserver.conf", "maps/world.conf", "maps/world_nether.conf", "web/settings.json", "web/index.html",
        "web/maps/world/live/players.json", "web/maps/world_nether/live/markers.json"};

    private static final Pattern PORT = Pattern.compile("(?m)^\\s*port\\s*[:=]\\s*(\\d{1,5})\\b");
    private static final Pattern WEBROOT = Pattern.compile("(?m)^\\s*webroot\\s*[:=]\\s*\"([^\"]*)\"");

    private HttpServer web;

    /** Installs the files into the server folder's plugins/BlueMap and starts the web server; answers its port. */
    int start(File serverFolder) throws IOException {
        Path folder = serverFolder.toPath().resolve("plugins/BlueMap");
        for (String name : FILES) {
            Path target = folder.resolve(name);
            if (Files.exists(target)) {
                continue;
            }
            Files.createDirectories(target.getParent());
            try (InputStream in = BlueMap.class.getResourceAsStream("/bluemap/" + name)) {
                if (in == null) {
                    throw new IOException("The stand-in file bluemap/" + name + " is not on the class path");
                }
                Files.copy(in, target);
            }
        }
        String config = Files.readString(folder.resolve("webserver.conf"), StandardCharsets.UTF_8);
        Matcher port = PORT.matcher(config);
        Matcher webroot = WEBROOT.matcher(config);
        Path root = serverFolder.toPath().resolve(webroot.find() ? webroot.group(1) : "plugins/BlueMap/web").normalize();
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port.find() ? Integer.parseInt(port.group(1)) : 8100), 0);
        web.createContext("/", exchange -> serve(exchange, root));
        web.start();
        return web.getAddress().getPort();
    }

    /** Stops the web server, if it runs. */
    void stop() {
        if (web != null) {
            web.stop(0);
        }
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
            if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                    : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
