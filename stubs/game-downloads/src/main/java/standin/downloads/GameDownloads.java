/*
 * Stand-in for the game maker's download servers, which cannot be had here. It serves one game
 * version over HTTP on 127.0.0.1, on a free port: the version manifest lists that version with the
 * address and SHA-1 of its JSON; the version's JSON names the client jar's address, SHA-1 and
 * size, the libraries (none: the stand-in client needs none) and the Java version the client jar
 * is built for; the client jar is the stand-in client jar that stubs/game-client builds (a
 * resource of this jar), with a version.json naming the version written into it, as a client jar
 * names its version. alter(true) makes it serve the client jar with one byte changed from then on,
 * so that the jar no longer matches the SHA-1 its version JSON gives. Each request is reported to
 * the log it was made with. The stand-in server starts one and points the plug-in's
 * timelapse.render.manifestUrl at manifestUrl().
 */
package standin.downloads;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The download servers of one game version.
 */
public final class GameDownloads {

    /** Where the stand-in client jar is on the class path. */
    static final String CLIENT_JAR = "/game-client/client.jar";

    /** The path of the version manifest. */
    static final String MANIFEST = "/mc/game/version_manifest_v2.json";

    /** The Java feature version the stand-in client jar is compiled for (stubs/game-client). */
    static final int JAVA_VERSION = 21;

    private final HttpServer http;
    private final Consumer<String> log;
    private final String base;
    private final String clientPath;
    /** What is served, by path. */
    private final Map<String, byte[]> files = new HashMap<>();
    private volatile boolean altered;

    /**
     * Starts serving {@code version} (such as 26.1) on a free loopback port, reporting each
     * request to {@code log}.
     */
    public GameDownloads(String version, Consumer<String> log) throws IOException {
        this.log = log;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.base = "http://127.0.0.1:" + http.getAddress().getPort();
        this.clientPath = "/versions/" + version + "/client.jar";
        byte[] jar = withVersion(clientJar(), version);

        JsonObject client = new JsonObject();
        client.addProperty("url", base + clientPath);
        client.addProperty("sha1", sha1(jar));
        client.addProperty("size", jar.length);
        JsonObject downloads = new JsonObject();
        downloads.add("client", client);
        JsonObject java = new JsonObject();
        java.addProperty("majorVersion", JAVA_VERSION);
        JsonObject details = new JsonObject();
        details.addProperty("id", version);
        details.addProperty("type", "release");
        details.add("downloads", downloads);
        details.add("libraries", new JsonArray());
        details.add("javaVersion", java);
        String detailsPath = "/versions/" + version + ".json";
        byte[] detailsJson = details.toString().getBytes(StandardCharsets.UTF_8);

        JsonObject entry = new JsonObject();
        entry.addProperty("id", version);
        entry.addProperty("type", "release");
        entry.addProperty("url", base + detailsPath);
        entry.addProperty("sha1", sha1(detailsJson));
        JsonArray versions = new JsonArray();
        versions.add(entry);
        JsonObject latest = new JsonObject();
        latest.addProperty("release", version);
        JsonObject manifest = new JsonObject();
        manifest.add("latest", latest);
        manifest.add("versions", versions);

        files.put(MANIFEST, manifest.toString().getBytes(StandardCharsets.UTF_8));
        files.put(detailsPath, detailsJson);
        files.put(clientPath, jar);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The version manifest's address. */
    public String manifestUrl() {
        return base + MANIFEST;
    }

    /** From now on, serves the client jar with one byte changed ({@code true}) or as it is. */
    public void alter(boolean altered) {
        this.altered = altered;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "GET".equals(exchange.getRequestMethod()) ? files.get(path) : null;
            boolean alter = body != null && altered && path.equals(clientPath);
            if (alter) {
                body = body.clone();
                body[body.length - 1] ^= 1;
            }
            log.accept(exchange.getRequestMethod() + " " + path + (body == null ? " 404"
                    : " 200, " + body.length + " bytes" + (alter ? ", one byte altered" : "")));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/java-archive");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static byte[] clientJar() throws IOException {
        try (InputStream in = GameDownloads.class.getResourceAsStream(CLIENT_JAR)) {
            if (in == null) {
                throw new IOException("the stand-in client jar is not on the class path (" + CLIENT_JAR + ")");
            }
            return in.readAllBytes();
        }
    }

    /** The jar with a version.json at its root that names the version. */
    private static byte[] withVersion(byte[] jar, String version) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("id", version);
        json.addProperty("name", version);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                in.transferTo(zip);
            }
            zip.putNextEntry(new ZipEntry("version.json"));
            zip.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("every JVM has SHA-1", e);
        }
    }
}
