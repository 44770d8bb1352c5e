/*
 * The operator's settings for the file manager, direct transfers and the map share, kept in
 * mc-sync-files.properties beside the plug-in's other settings. Source reads the file again
 * whenever its size or time changes, so an edit applies to the next request without a restart; a
 * missing file is written once with the defaults and their explanations, and values that cannot be
 * read are reported through the problems consumer and replaced by their defaults.
 */
package eu.mc.sync.logic.services.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * One reading of mc-sync-files.properties.
 */
public final class FilesSettings {

    /** What the bot's file manager may do here. */
    public enum Mode {
        /** No file access at all; only hello is answered. */
        OFF("off", false),
        /** Browsing and reading only. */
        READ("read", false),
        /** Reading and changing files. */
        WRITE("write", true);

        private final String wire;
        private final boolean writing;

        Mode(String wire, boolean writing) {
            this.wire = wire;
            this.writing = writing;
        }

        /** The name in the settings file and on the wire. */
        public String wire() {
            return wire;
        }

        public boolean allowsWriting() {
            return writing;
        }

        static Mode of(String text) {
            for (Mode mode : values()) {
                if (mode.wire.equals(text)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /** The file written when there is none, with every key at its default. */
    static final String TEMPLATE = String.join("\n",
            "# MC-Sync file manager, direct transfers and map share.",
            "# Changes apply to the next request; no restart needed.",
            "",
            "# What the bot's file manager may do: off, read or write.",
            "mode=read",
            "# Direct transfers between the browser and this server (WebRTC), true or false.",
            "p2p=true",
            "# The largest file that may be written or uploaded, in MiB.",
            "maxUploadMb=64",
            "# Whether code (jars, classes, scripts) may be written, moved, copied or deleted.",
            "allowCode=false",
            "# STUN servers for direct transfers, comma separated.",
            "stun=stun:stun.l.google.com:19302",
            "# UDP ports for direct transfers, such as 50000-50100; empty lets the system choose.",
            "ports=",
            "# Paths the file manager never shows, comma separated, relative to the server folder; * and ? match.",
            "hidden=",
            "# Whether visitors may see the BlueMap web map through the bot, true or false.",
            "mapShare=true",
            "# The port of BlueMap's web server; 0 takes it from BlueMap's own configuration.",
            "mapPort=0",
            "");

    private final Mode mode;
    private final boolean p2p;
    private final long maxUploadBytes;
    private final boolean allowCode;
    private final List<String> stunServers;
    private final int portRangeBegin;
    private final int portRangeEnd;
    private final List<String> hidden;
    private final boolean mapShare;
    private final int mapPort;

    FilesSettings(Mode mode, boolean p2p, long maxUploadBytes, boolean allowCode, List<String> stunServers,
                  int portRangeBegin, int portRangeEnd, List<String> hidden, boolean mapShare, int mapPort) {
        this.mode = mode;
        this.p2p = p2p;
        this.maxUploadBytes = maxUploadBytes;
        this.allowCode = allowCode;
        this.stunServers = Collections.unmodifiableList(new ArrayList<>(stunServers));
        this.portRangeBegin = portRangeBegin;
        this.portRangeEnd = portRangeEnd;
        this.hidden = Collections.unmodifiableList(new ArrayList<>(hidden));
        this.mapShare = mapShare;
        this.mapPort = mapPort;
    }

    /** Reads settings from properties; each value that cannot be read is reported and left at its default. */
    static FilesSettings of(Properties properties, Consumer<String> problems) {
        Properties defaults = new Properties();
        try {
            defaults.load(new java.io.StringReader(TEMPLATE));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Reading reading = new Reading(properties, defaults, problems);
        Mode mode = Mode.of(reading.text("mode").toLowerCase(Locale.ROOT));
        if (mode == null) {
            problems.accept("mc-sync-files.properties: mode must be off, read or write; using read.");
            mode = Mode.READ;
        }
        int[] ports = reading.ports("ports");
        return new FilesSettings(mode, reading.flag("p2p"), reading.number("maxUploadMb", 1, 4096) * 1024L * 1024L,
                reading.flag("allowCode"), reading.list("stun"), ports[0], ports[1], reading.list("hidden"),
                reading.flag("mapShare"), (int) reading.number("mapPort", 0, 65535));
    }

    public Mode mode() {
        return mode;
    }

    /** Whether direct transfers are switched on. */
    public boolean p2p() {
        return p2p;
    }

    public long maxUploadBytes() {
        return maxUploadBytes;
    }

    /** Whether code files may be changed. */
    public boolean allowCode() {
        return allowCode;
    }

    public List<String> stunServers() {
        return stunServers;
    }

    /** The first UDP port for direct transfers; 0 when the system chooses. */
    public int portRangeBegin() {
        return portRangeBegin;
    }

    public int portRangeEnd() {
        return portRangeEnd;
    }

    /** The operator's hidden paths and patterns, relative to the server folder. */
    public List<String> hidden() {
        return hidden;
    }

    public boolean mapShare() {
        return mapShare;
    }

    /** BlueMap's port as set here; 0 when BlueMap's own configuration decides. */
    public int mapPort() {
        return mapPort;
    }

    /** The values of one file, each checked, with the defaults for what is missing or wrong. */
    private record Reading(Properties values, Properties defaults, Consumer<String> problems) {

        String text(String key) {
            String value = values.getProperty(key);
            return (value == null ? defaults.getProperty(key, "") : value).trim();
        }

        boolean flag(String key) {
            String value = text(key).toLowerCase(Locale.ROOT);
            if (!value.equals("true") && !value.equals("false")) {
                problems.accept("mc-sync-files.properties: " + key + " must be true or false; using "
                        + defaults.getProperty(key) + ".");
                return Boolean.parseBoolean(defaults.getProperty(key));
            }
            return Boolean.parseBoolean(value);
        }

        long number(String key, long min, long max) {
            try {
                long value = Long.parseLong(text(key));
                if (value >= min && value <= max) {
                    return value;
                }
            } catch (NumberFormatException ignored) {
                // Reported below.
            }
            problems.accept("mc-sync-files.properties: " + key + " must be a number from " + min + " to " + max
                    + "; using " + defaults.getProperty(key) + ".");
            return Long.parseLong(defaults.getProperty(key));
        }

        List<String> list(String key) {
            List<String> items = new ArrayList<>();
            for (String item : text(key).split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
            return items;
        }

        /** A range such as 50000-50100, or 0 and 0 when empty. */
        int[] ports(String key) {
            String value = text(key);
            if (value.isEmpty()) {
                return new int[]{0, 0};
            }
            String[] ends = value.split("-", 2);
            try {
                int begin = Integer.parseInt(ends[0].trim());
                int end = ends.length == 2 ? Integer.parseInt(ends[1].trim()) : begin;
                if (begin >= 1 && begin <= end && end <= 65535) {
                    return new int[]{begin, end};
                }
            } catch (NumberFormatException ignored) {
                // Reported below.
            }
            problems.accept("mc-sync-files.properties: " + key + " must be a range such as 50000-50100; letting the system choose.");
            return new int[]{0, 0};
        }
    }

    /**
     * The settings file, read again when it changes. Problems are reported once per change of the file, not on
     * every request.
     */
    public static final class Source {

        private final File file;
        private final Consumer<String> problems;

        private FilesSettings current;
        private long readSize = -1;
        private long readModified = -1;

        /**
         * @param problems receives a line for each value that cannot be read, and for a file that cannot be read
         *                 or written
         */
        public Source(File file, Consumer<String> problems) {
            this.file = file;
            this.problems = problems;
        }

        /** The settings as the file has them now. */
        public synchronized FilesSettings get() {
            if (!file.isFile()) {
                write();
            }
            long size = file.length();
            long modified = file.lastModified();
            if (current != null && size == readSize && modified == readModified) {
                return current;
            }
            Properties properties = new Properties();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file);
                     Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                } catch (IOException | IllegalArgumentException e) {
                    problems.accept("Cannot read " + file.getName() + " (" + e.getMessage() + "); using the defaults.");
                    properties.clear();
                }
            }
            current = of(properties, problems);
            readSize = size;
            readModified = modified;
            return current;
        }

        /** Writes the defaults, so the operator finds every key with its explanation. */
        private void write() {
            try {
                File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null) {
                    Files.createDirectories(parent.toPath());
                }
                Files.write(file.toPath(), TEMPLATE.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Without the file the defaults still apply; say so only once.
                if (current == null) {
                    problems.accept("Cannot write " + file.getName() + ": " + e.getMessage());
                }
            }
        }
    }
}
