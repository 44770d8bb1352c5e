/*
 * Supplies libdatachannel-java, the WebRTC data channel library the direct channels call through
 * reflection. It is not shipped inside the plug-in. Where the server already has it on the
 * plug-in's class path, that copy is used and nothing is fetched. Otherwise, on first use, its jar
 * and the jar with the native library for this machine (classifiers x86_64, x86_32 and aarch64 for
 * Linux, windows-x86_64 and windows-x86_32; the release has no macOS build) are fetched from Maven
 * Central at the versions pinned here, into the natives cache, and loaded through one class loader,
 * with slf4j-api, which the library logs through at run time: the server's where its class loader
 * has one, else a pinned one fetched beside it. (jni-access is needed only to compile the library.)
 * Each jar is checked against the SHA-1 digest Maven Central publishes beside it, fetched over
 * HTTPS from the same hosts, and that digest is kept beside the cached jar, so a later start reuses
 * a jar only while it still matches. As with the jcodec library, load is synchronized and remembers
 * both outcomes: the loader of the first success, and the message of the first failure, which
 * unsupportedReason then reports instead of asking the network again.
 */
package eu.mc.sync.logic.services.files.rtc;

import eu.mc.sync.rest.util.Downloads;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches, caches and loads libdatachannel-java with its native part.
 */
public final class WebRtcLibrary {

    /** The pinned release of libdatachannel-java. */
    static final String VERSION = "0.22.6.1";
    /** The pinned release of slf4j-api, fetched only when the server's class loader has none. */
    static final String SLF4J_VERSION = "2.0.17";

    /** A class of the library, looked for in a class loader that may have it already. */
    static final String LIBRARY_CLASS = "tel.schich.libdatachannel.PeerConnection";

    /** The repositories the jars are fetched from, tried in order. */
    static final String[] MAVEN = {
            "https://repo1.maven.org/maven2/",
            "https://maven-central.storage-download.googleapis.com/maven2/"
    };

    /** Upper bound for one jar; the native ones are the largest. */
    static final long MAX_JAR_BYTES = 32L * 1024 * 1024;

    /** Loaders already made, by parent; in practice there is one parent. */
    private static ClassLoader loaded;
    private static ClassLoader loadedParent;
    /** Why the first load failed; later loads fail with it at once. */
    private static String failure;

    private WebRtcLibrary() {
    }

    /**
     * Null when the library can be used here; otherwise why not, starting with "native" when no native build
     * exists for this machine.
     */
    public static String unsupportedReason() {
        if (has(WebRtcLibrary.class.getClassLoader(), LIBRARY_CLASS)) {
            return null;
        }
        if (classifier() == null) {
            return "native: no build for " + System.getProperty("os.name") + " " + System.getProperty("os.arch");
        }
        synchronized (WebRtcLibrary.class) {
            return failure;
        }
    }

    /**
     * The class loader with libdatachannel-java and this machine's native library: {@code parent} itself when it has
     * the library, else one fetched into {@code nativesCache} on first use.
     */
    public static synchronized ClassLoader load(File nativesCache, ClassLoader parent) throws IOException {
        if (has(parent, LIBRARY_CLASS)) {
            return parent;
        }
        if (loaded != null && loadedParent == parent) {
            return loaded;
        }
        if (failure != null) {
            throw new IOException(failure);
        }
        String classifier = classifier();
        if (classifier == null) {
            throw new IOException(unsupportedReason());
        }
        try {
            List<String> paths = new ArrayList<>(List.of(
                    "tel/schich/libdatachannel-java/" + VERSION + "/libdatachannel-java-" + VERSION + ".jar",
                    "tel/schich/libdatachannel-java/" + VERSION + "/libdatachannel-java-" + VERSION + "-" + classifier + ".jar"));
            if (!has(parent, "org.slf4j.LoggerFactory")) {
                paths.add("org/slf4j/slf4j-api/" + SLF4J_VERSION + "/slf4j-api-" + SLF4J_VERSION + ".jar");
            }
            List<URL> jars = new ArrayList<>();
            for (String path : paths) {
                jars.add(fetch(nativesCache, path).toURI().toURL());
            }
            loaded = new URLClassLoader("mc-sync-webrtc", jars.toArray(new URL[0]), parent);
            loadedParent = parent;
            return loaded;
        } catch (IOException e) {
            failure = "download failed: " + e.getMessage();
            throw new IOException(failure, e);
        }
    }

    /** The classifier of the native jar for this machine, or null when there is none. */
    static String classifier() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        String cpu = arch.equals("amd64") || arch.equals("x86_64") ? "x86_64"
                : arch.equals("x86") || arch.matches("i[3-6]86") ? "x86_32"
                : arch.equals("aarch64") || arch.equals("arm64") ? "aarch64" : null;
        if (cpu == null) {
            return null;
        }
        if (os.startsWith("linux")) {
            return cpu;
        }
        if (os.startsWith("windows")) {
            return cpu.equals("aarch64") ? null : "windows-" + cpu;
        }
        return null;
    }

    /** Whether the class loader can load the named class. */
    private static boolean has(ClassLoader loader, String name) {
        try {
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * The cached jar of a repository path: reused while it matches the digest kept beside it, otherwise fetched
     * again with the digest Maven Central publishes for it.
     */
    static File fetch(File cache, String path) throws IOException {
        File jar = new File(cache, path.substring(path.lastIndexOf('/') + 1));
        File digest = new File(cache, jar.getName() + ".sha1");
        if (jar.isFile() && digest.isFile()) {
            String known = new String(Files.readAllBytes(digest.toPath()), StandardCharsets.US_ASCII).trim();
            if (known.equalsIgnoreCase(Downloads.hash(jar, Downloads.SHA1))) {
                return jar;
            }
        }
        Files.createDirectories(cache.toPath());
        Downloads downloads = new Downloads(Downloads.MAVEN_CENTRAL);
        IOException last = null;
        for (String repository : MAVEN) {
            try {
                // The published file holds the hex digest, sometimes followed by the file name.
                String sha1 = new String(downloads.fetch(repository + path + ".sha1", 256, null), StandardCharsets.US_ASCII)
                        .trim().split("\\s+")[0];
                if (!sha1.matches("[0-9a-fA-F]{40}")) {
                    throw new IOException("no digest for " + jar.getName());
                }
                byte[] bytes = downloads.fetch(repository + path, MAX_JAR_BYTES, sha1);
                File part = new File(cache, jar.getName() + ".part");
                Files.write(part.toPath(), bytes);
                Files.move(part.toPath(), jar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                Files.write(digest.toPath(), sha1.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
                return jar;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }
}
