/*
 * The operator's timelapse settings: whether the timelapse may run at all, whether it may read
 * region files, and how it renders (downloads, ffmpeg, threads, cache, render process, inline
 * heap). They come as flat properties under timelapse.* -- from config.yml on Bukkit, from
 * mc-sync.properties elsewhere -- through a Source, which reads the file again whenever it changed
 * so edits apply without a restart. A missing or unreadable file gives the defaults (or keeps the
 * last settings read), and a value that does not parse falls back to its default.
 */
package eu.mc.sync.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * One reading of the timelapse settings.
 */
public final class TimelapseSettings {

    static final String ENABLED = "timelapse.enabled";
    static final String READ_FILES = "timelapse.readFiles";
    static final String ACCEPT_DOWNLOAD = "timelapse.render.acceptDownload";
    static final String MANIFEST_URL = "timelapse.render.manifestUrl";
    static final String FFMPEG = "timelapse.render.ffmpeg";
    static final String THREADS = "timelapse.render.threads";
    static final String CACHE_MB = "timelapse.render.cacheMb";
    static final String PROCESS = "timelapse.render.process";
    static final String INLINE_HEAP_MB = "timelapse.render.inlineHeapMb";

    static final String AUTO = "auto";
    static final long DEFAULT_CACHE_MB = 1024L;

    private static final long MB = 1024L * 1024L;

    private final boolean enabled;
    private final boolean readFiles;
    private final boolean acceptDownload;
    private final String manifestUrl;
    private final String ffmpeg;
    private final int threads;
    private final long cacheBytes;
    private final String process;
    private final long inlineHeapBytes;

    private TimelapseSettings(Properties values) {
        this.enabled = flag(values, ENABLED, true);
        this.readFiles = flag(values, READ_FILES, true);
        this.acceptDownload = flag(values, ACCEPT_DOWNLOAD, false);
        this.manifestUrl = text(values, MANIFEST_URL, "");
        this.ffmpeg = text(values, FFMPEG, AUTO);
        this.threads = threads(values.getProperty(THREADS), Runtime.getRuntime().availableProcessors());
        this.cacheBytes = Math.max(0L, whole(values, CACHE_MB, DEFAULT_CACHE_MB)) * MB;
        this.process = text(values, PROCESS, AUTO).toLowerCase(Locale.ROOT);
        this.inlineHeapBytes = Math.max(0L, whole(values, INLINE_HEAP_MB, 0L)) * MB;
    }

    /** The settings read from {@code values}, each missing one at its default. */
    public static TimelapseSettings of(Properties values) {
        return new TimelapseSettings(values);
    }

    /**
     * The render thread count a setting stands for: {@code auto} (or anything that is no
     * positive number) gives half the processors, at least one; a number gives itself.
     */
    public static int threads(String setting, int processors) {
        if (setting != null) {
            try {
                int given = Integer.parseInt(setting.trim());
                if (given > 0) {
                    return given;
                }
            } catch (NumberFormatException e) {
                // auto or a typo: the automatic count applies.
            }
        }
        return Math.max(1, processors / 2);
    }

    /** Whether the timelapse may run on this server. */
    public boolean enabled() {
        return enabled;
    }

    /** Whether the timelapse may read the worlds' region files. */
    public boolean readFiles() {
        return readFiles;
    }

    /** Whether the renderer may download the game's assets and libraries it needs. */
    public boolean acceptDownload() {
        return acceptDownload;
    }

    /** The address of the game's version manifest the assets come from; empty for the game maker's. */
    public String manifestUrl() {
        return manifestUrl;
    }

    /** The ffmpeg to use: {@code auto}, {@code off} or a path. */
    public String ffmpeg() {
        return ffmpeg;
    }

    public int threads() {
        return threads;
    }

    /** The render cache limit in bytes. */
    public long cacheBytes() {
        return cacheBytes;
    }

    /** Which process renders: {@code auto}, {@code inline} or {@code worker}. */
    public String process() {
        return process;
    }

    /** The heap renders inside the server may spend, in bytes; 0 lets the renderer decide. */
    public long inlineHeapBytes() {
        return inlineHeapBytes;
    }

    private static boolean flag(Properties values, String key, boolean fallback) {
        String value = values.getProperty(key);
        if (value == null) {
            return fallback;
        }
        value = value.trim();
        return "true".equalsIgnoreCase(value) || (!"false".equalsIgnoreCase(value) && fallback);
    }

    private static String text(Properties values, String key, String fallback) {
        String value = values.getProperty(key);
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static long whole(Properties values, String key, long fallback) {
        String value = values.getProperty(key);
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Where the settings come from: a file and the way to read it. The file is read again when
     * its time stamp or size changed since the last read.
     */
    public static final class Source {

        /**
         * Turns the file into flat timelapse.* properties.
         */
        public interface Reader {
            Properties read(File file) throws IOException;
        }

        private final File file;
        private final Reader reader;

        private TimelapseSettings current = new TimelapseSettings(new Properties());
        /** Time stamp and size of the file at the last read; -1 before the first. */
        private long readModified = -1L;
        private long readLength = -1L;

        public Source(File file, Reader reader) {
            this.file = file;
            this.reader = reader;
        }

        /** A source reading a Java properties file (UTF-8). */
        public static Source properties(File file) {
            return new Source(file, new Reader() {
                @Override
                public Properties read(File from) throws IOException {
                    Properties values = new Properties();
                    try (InputStream in = new FileInputStream(from)) {
                        values.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                    return values;
                }
            });
        }

        /**
         * The settings as the file says now; the defaults when there is no file, the last
         * settings read when it cannot be read.
         */
        public synchronized TimelapseSettings get() {
            long modified = file.lastModified();
            long length = file.length();
            if (modified == readModified && length == readLength) {
                return current;
            }
            if (!file.isFile()) {
                current = new TimelapseSettings(new Properties());
            } else {
                try {
                    current = new TimelapseSettings(reader.read(file));
                } catch (IOException | RuntimeException e) {
                    // Kept as it was; the next change of the file is read again.
                }
            }
            readModified = modified;
            readLength = length;
            return current;
        }
    }
}
