/*
 * Reads the machine's memory and this process's resident size from where the system shows them:
 * /proc/meminfo (MemTotal, MemAvailable) and /proc/self/status (VmRSS) on Linux. Held memory is
 * total minus available, which counts reclaimable caches as free. Where a file or a line is
 * missing, as on other systems, the value is -1 (unknown); callers then fall back on the JVM's
 * own view (see WorkerMemory.Machine).
 */
package eu.mc.sync.logic.services.status;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The machine's and this process's memory, as far as the operating system shows them.
 */
public final class HostMemory {
    private static final Path MEMINFO = Path.of("/proc/meminfo");
    private static final Path STATUS = Path.of("/proc/self/status");

    private HostMemory() {
    }

    /** One reading, in bytes; a negative value means unknown. */
    public static final class Reading {
        /** All memory of the machine. */
        public final long systemTotal;
        /** Memory in use: total minus what is available to new programs. */
        public final long systemHeld;
        /** This process's resident size. */
        public final long processRss;

        Reading(long systemTotal, long systemHeld, long processRss) {
            this.systemTotal = systemTotal;
            this.systemHeld = systemHeld;
            this.processRss = processRss;
        }
    }

    /** Reads the current values; never fails, unknown parts are -1. */
    public static Reading read() {
        List<String> meminfo = lines(MEMINFO);
        long total = kilobytes(meminfo, "MemTotal:");
        long available = kilobytes(meminfo, "MemAvailable:");
        long held = total > 0 && available >= 0 ? Math.max(0, total - available) : -1;
        return new Reading(total, held, kilobytes(lines(STATUS), "VmRSS:"));
    }

    private static List<String> lines(Path file) {
        try {
            return Files.readAllLines(file, StandardCharsets.US_ASCII);
        } catch (IOException | SecurityException e) {
            return List.of();
        }
    }

    /** The value of a line such as {@code MemTotal:  16318480 kB} in bytes, or -1. */
    static long kilobytes(List<String> lines, String key) {
        for (String line : lines) {
            if (line.startsWith(key)) {
                String[] parts = line.substring(key.length()).trim().split("\\s+");
                try {
                    return Long.parseLong(parts[0]) * 1024;
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
