/*
 * Bundles one worker process with its fixed launch facts (heap size and settings) and with the
 * mutable flags and last reported status that other code updates as messages arrive. It has no
 * behaviour of its own and takes no lock.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

/**
 * One worker process together with the state known about it.
 */
final class SpawnedWorker {

    /** The process itself — see {@link WorkerProcess}. */
    final WorkerProcess process;
    /** The heap of the worker JVM in MB. */
    final int heapMb;
    final WorkerSettings settings;
    /** The alarm waiting for the hello. */
    WorkerTimer.Alarm helloAlarm;
    boolean hello;
    boolean versionMismatch;
    /** A deliberately requested shutdown. */
    boolean stopping;
    /** Restart the worker as soon as it stands idle. */
    boolean restartWhenIdle;
    /** When the worker became ready; -1 until then. */
    long readyAtMillis = -1;

    /** The last reported status of the worker. */
    String java;
    /**
     * -1 marks a heap figure not yet reported, just as readyAtMillis does, and busy starts as
     * idle.
     */
    long heapUsed = -1;
    long heapMax = -1;
    String busy = "idle";

    SpawnedWorker(WorkerProcess process, int heapMb, WorkerSettings settings) {
        this.process = process;
        this.heapMb = heapMb;
        this.settings = settings;
    }
}
