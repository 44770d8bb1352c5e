/*
 * The seam between the file service and the timelapse module: FileService only knows this
 * interface, and TimelapseGate opens the module behind it. Host is what the module needs from the
 * plug-in: the platform, the settings it reads live and the folder it keeps its data in.
 */
package eu.mc.sync.logic.services.files;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.util.function.Consumer;

/**
 * The timelapse part as the file service sees it: capabilities, event shots, its own requests, start and stop.
 */
public interface TimelapsePart {

    /** Whether timelapses can be recorded here: "yes" or "no:" plus a reason. */
    String capability();

    /** Whether timelapse videos can be rendered here, in the same shape. */
    String renderCapability();

    /** Whether event shots can be taken here, in the same shape. */
    String shotCapability();

    /** Starts one event shot and returns its id, or null when none is taken. */
    String eventShot(EventShotRequest request);

    void start();

    void stop();

    /** Answers one "timelapse.*" request, now or later, through {@code answer}. */
    void submit(FileFrame request, Consumer<FileFrame> answer);

    /** What the timelapse part asks of the plug-in; every value is read when it is asked for. */
    interface Host {

        PlatformAdapter platform();

        /** Whether timelapses are switched on. */
        boolean allowed();

        /** Whether region files may be read for snapshots. */
        boolean readFiles();

        /** The folder the part keeps its data in. */
        File folder();

        String minecraftVersion();

        /** Whether the operator accepted the render download. */
        boolean renderAccepted();

        /** The address of the game's version manifest; empty for the game maker's. */
        String renderManifestUrl();

        String renderFfmpeg();

        int renderThreads();

        long renderCacheBytes();

        boolean playersOnline();

        String renderProcess();

        long renderInlineHeap();
    }
}
