/*
 * Builds the routine log lines of rendering. job and look return summary strings for the caller,
 * while started and ended send lines to the given consumer, each followed by the current heap
 * figures from heap().
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.encode.RenderJobSettings;
import eu.mc.sync.logic.services.timelapse.render.encode.SnapshotRef;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * The routine log lines of the rendering: the heap figures of a job or a
 * look, and the start and end of every piece with the heap at that moment.
 */
final class WorkLog {

    /**
     * Bytes per MB, used in the divisions below; integer division truncates, so 1.9 MB prints as
     * 1.
     */
    private static final long MB = 1024 * 1024;

    private final Consumer<String> out;
    private final Survival heap = Survival.ofRuntime();

    WorkLog(Consumer<String> out) {
        this.out = out;
    }

    /** The heap figures of a rendered job: the estimate next to the least
     *  heap, the snapshot count and the largest snapshot's size. */
    String job(RenderJob job) {
        RenderJobSettings settings = RenderJobSettings.parse(job.settings());
        long blocks = 0L;
        // Takes the largest block count over all snapshots; with no snapshots it stays 0.
        for (SnapshotRef snapshot : job.snapshots()) blocks = Math.max(blocks, snapshot.blocks());
        return "job " + job.id() + " " + job.area() + " " + job.format() + " " + size(settings)
                + ": estimate " + Heap.wanted(job) / MB + " MB (least " + Heap.forJob(job) / MB + "), "
                + job.snapshots().size() + " snapshots of up to " + blocks + " blocks";
    }

    String look(Look look) {
        RenderJobSettings settings = RenderJobSettings.parse(look.settings());
        // Mesh looks take their size from the parsed settings; other kinds use the look's own
        // width and height, taking only the quality from the settings.
        String size = look.kind() == Look.Kind.MESH
                ? size(settings) : look.width() + "x" + look.height() + " " + quality(settings);
        return look.kind().wire() + " " + look.area() + " " + size + (look.lean() ? " lean" : "")
                + ": estimate " + Heap.wanted(look) / MB + " MB (least "
                + Heap.forLook(look) / MB + "), " + look.blocks() + " blocks";
    }

    /** Logs the start of a piece together with the current heap. */
    void started(String what) {
        out.accept("[worker] start " + what + "; " + heap());
    }

    void ended(String what, String how, long startNanos) {
        // startNanos must come from System.nanoTime; the difference is converted to ms, so a start
        // 2,500,000,000 ns ago prints as 2500 ms.
        out.accept("[worker] " + how + " after " + (System.nanoTime() - startNanos) / 1_000_000
                + " ms: " + what + "; " + heap());
    }

    /** The heap as the last collection left it, the heap in use and the
     *  ceiling, all in MB. */
    String heap() {
        Runtime runtime = Runtime.getRuntime();
        long live = heap.liveAfterLastCollection();
        // A negative live figure means no collection figure is known, and it prints as ?; the
        // in-use figure is total minus free heap at this moment.
        return "heap " + (live < 0 ? "?" : String.valueOf(live / MB)) + " MB after the last collection, "
                + (runtime.totalMemory() - runtime.freeMemory()) / MB + " MB in use, of "
                + runtime.maxMemory() / MB + " MB";
    }

    private static String size(RenderJobSettings settings) {
        return settings.size().width() + "x" + settings.size().height() + " " + quality(settings);
    }

    private static String quality(RenderJobSettings settings) {
        return settings.quality().name().toLowerCase(Locale.ROOT);
    }
}
