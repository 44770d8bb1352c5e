/*
 * One measurement of the server's performance, filled in by several sources and sent to the
 * backend as the meta of a server_performance interaction. The platform starts it with the tick
 * figures (through its own reader or a TickMeter) and the loaded chunks and entities; ServerDisk
 * adds the volume and the server-folder measurement. The setters return the sample so the sources
 * can chain them. Heap and uptime are read when the sample is made, the uptime counted from
 * markStart. Figures a source could not read are left out of the meta rather than sent as zeros.
 */
package eu.mc.sync.logic.services.status;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Performance figures of the server at one moment.
 */
public final class PerformanceSample {

    /** When the plug-in started, for the uptime; 0 until {@link #markStart()}. */
    private static volatile long startedAt;

    private final long uptimeSeconds;
    private final long heapUsed;
    private final long heapMax;

    private Double tps;
    private Double mspt;
    private String tpsMissing;
    private Integer chunks;
    private Integer entities;
    private long diskTotal = -1;
    private long diskFree = -1;
    private long folderTotal = -1;
    private long folderWorlds = -1;
    private long folderBackups = -1;
    private boolean folderPartial;
    private String folderDetail;

    /** An empty sample; the JVM's heap and the uptime are taken now. */
    public PerformanceSample() {
        Runtime runtime = Runtime.getRuntime();
        this.heapUsed = runtime.totalMemory() - runtime.freeMemory();
        this.heapMax = runtime.maxMemory();
        long started = startedAt;
        this.uptimeSeconds = started == 0 ? -1 : (System.currentTimeMillis() - started) / 1000;
    }

    /** Marks the plug-in's start, from which every later sample counts its uptime. */
    public static void markStart() {
        startedAt = System.currentTimeMillis();
    }

    /** Ticks per second as measured, not capped at 20. */
    public PerformanceSample tps(double tps) {
        this.tps = finite(tps);
        return this;
    }

    /** Milliseconds per tick, on average. */
    public PerformanceSample mspt(double mspt) {
        this.mspt = finite(mspt);
        return this;
    }

    /** Why there are no tick figures, e.g. {@code warming-up} or {@code paused}. */
    public PerformanceSample tpsMissing(String reason) {
        this.tpsMissing = reason;
        return this;
    }

    /** Loaded chunks over all worlds. */
    public PerformanceSample chunks(int chunks) {
        this.chunks = chunks;
        return this;
    }

    /** Entities over all worlds. */
    public PerformanceSample entities(int entities) {
        this.entities = entities;
        return this;
    }

    /** Size and free space of the server's volume in bytes; -1 where unknown. */
    public PerformanceSample disk(long total, long free) {
        this.diskTotal = total;
        this.diskFree = free;
        return this;
    }

    /**
     * The server folder's measurement in bytes: all of it, its worlds and its backups (-1 where there are none),
     * and whether the walk was cut short.
     */
    public PerformanceSample serverFolder(long total, long worlds, long backups, boolean partial) {
        this.folderTotal = total;
        this.folderWorlds = worlds;
        this.folderBackups = backups;
        this.folderPartial = partial;
        return this;
    }

    /** The folder breakdown as JSON (see FolderBreakdown). */
    public PerformanceSample serverFolderDetail(String detail) {
        this.folderDetail = detail;
        return this;
    }

    /** Whether no source added anything: heap and uptime alone are not worth a report. */
    public boolean isEmpty() {
        return tps == null && mspt == null && tpsMissing == null && chunks == null && entities == null
                && diskTotal < 0 && diskFree < 0 && folderTotal < 0;
    }

    /** The figures as interaction meta; unknown ones are left out. Decimals use a dot and two places. */
    public Map<String, String> toMeta() {
        Map<String, String> meta = new LinkedHashMap<String, String>();
        if (tps != null) {
            meta.put("tps", decimal(tps));
        }
        if (mspt != null) {
            meta.put("mspt", decimal(mspt));
        }
        if (tps == null && tpsMissing != null) {
            meta.put("tps_missing", tpsMissing);
        }
        if (chunks != null) {
            meta.put("chunks", String.valueOf(chunks));
        }
        if (entities != null) {
            meta.put("entities", String.valueOf(entities));
        }
        putKnown(meta, "heap_used", heapUsed);
        putKnown(meta, "heap_max", heapMax == Long.MAX_VALUE ? -1 : heapMax);
        putKnown(meta, "uptime", uptimeSeconds);
        putKnown(meta, "disk_total", diskTotal);
        putKnown(meta, "disk_free", diskFree);
        if (folderTotal >= 0) {
            meta.put("folder_total", String.valueOf(folderTotal));
            putKnown(meta, "folder_worlds", folderWorlds);
            putKnown(meta, "folder_backups", folderBackups);
            if (folderPartial) {
                meta.put("folder_partial", "true");
            }
            if (folderDetail != null) {
                meta.put("folder_detail", folderDetail);
            }
        }
        return meta;
    }

    private static void putKnown(Map<String, String> meta, String key, long value) {
        if (value >= 0) {
            meta.put(key, String.valueOf(value));
        }
    }

    /** NaN and infinities are no measurement. */
    private static Double finite(double value) {
        return Double.isFinite(value) ? value : null;
    }

    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
