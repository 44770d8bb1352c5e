/*
 * Sizes a render worker's heap from what the machine can spare beside the server. Machine.current
 * reads total and available memory plus the server's heap limit, committed heap and resident size,
 * preferring the JVM's view where it reports a smaller machine. plan subtracts server headroom, a
 * host reserve and native overhead from available memory, rounds the result down to 256 MB steps
 * as the cap, and returns a Plan saying how much heap to give, or why no worker may start and
 * whether that is permanent. requiredMb converts a byte estimate into the wanted heap.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import com.sun.management.OperatingSystemMXBean;

import eu.mc.sync.logic.services.status.HostMemory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

/**
 * The worker's heap in megabytes, planned from what this machine can spare next to the server.
 */
final class WorkerMemory {

    static final int BASE_MB = 768;
    static final int MIN_MB = 1024;
    static final int MAX_MB = 8192;

    /** The heap a worker is given at least, where the machine allows it. */
    static final int SPAWN_MB = 2048;
    /** The heap used where the machine's memory cannot be read but the caller insists on a worker. */
    static final int UNKNOWN_MB = 1536;
    static final int STEP_MB = 256; /* heap apportionment, the quantum of each -Xmx */
    static final long MB = 1024 * 1024;

    /** The worker's own footprint besides the heap. */
    static final int NATIVE_MB = 384;
    static final int NATIVE_MARGIN_MB = 512;
    /** Bounds of the share of total system memory (a tenth) kept back for the host. */
    static final int RESERVE_MIN_MB = 1024;
    static final int RESERVE_MAX_MB = 4096;

    private WorkerMemory() {
    }

    /**
     * A reading of the machine's memory and the server's own use of it, in bytes.
     *
     * @param serverMax the server's -Xmx, Long.MAX_VALUE where the JVM has no finite one
     * @param serverRss the server's resident size, -1 where unknown
     */
    record Machine(long total, long available, long serverMax, long serverCommitted, long serverRss) {

        /** A machine reading that takes the server's committed heap as its resident size. */
        Machine(long total, long available, long serverMax, long serverCommitted) {
            this(total, available, serverMax, serverCommitted, serverCommitted);
        }

        static Machine current() {
            HostMemory.Reading host = HostMemory.read();
            Runtime runtime = Runtime.getRuntime();
            long total = host.systemTotal;
            // Available is -1 when the host reports no usage, which makes known() false.
            long available = total > 0 && host.systemHeld >= 0 ? total - host.systemHeld : -1;
            long[] jvm = jvmView();
            /* The JVM's view wins where the host reading has none or the JVM sees a smaller machine. */
            if (jvm != null && (total <= 0 || jvm[0] < total)) {
                total = jvm[0];
                available = jvm[1];
            }
            return new Machine(total, available, runtime.maxMemory(), runtime.totalMemory(),
                    host.processRss > 0 ? host.processRss : footprintWithoutProc());
        }

        /** The JVM's machine view as {total, available}, or null where this JVM exposes none. */
        private static long[] jvmView() {
            try {
                if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
                    long total = os.getTotalMemorySize();
                    long free = os.getFreeMemorySize();
                    if (total > 0 && free >= 0) {
                        return new long[]{total, Math.min(free, total)};
                    }
                }
                return null;
            } catch (RuntimeException | LinkageError e) {
                return null;
            }
        }

        /** Where the resident size is unreadable: the JVM's committed heap and non-heap plus 512 MB of native. */
        private static long footprintWithoutProc() {
            try {
                MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
                return memory.getHeapMemoryUsage().getCommitted()
                        + memory.getNonHeapMemoryUsage().getCommitted()
                        + NATIVE_MARGIN_MB * MB;
            } catch (RuntimeException | LinkageError e) {
                return -1;
            }
        }

        /** Whether the reading is complete enough to plan a worker on. */
        boolean known() {
            return total > 0 && available >= 0 && serverRss > 0;
        }

        /** The server's -Xmx, or where that is unbounded what it has committed up to now. */
        long serverLimit() {
            return serverMax == Long.MAX_VALUE ? serverCommitted : serverMax;
        }

        /** What is kept back for the host: a tenth of total memory, clamped. */
        long reserveMb() {
            // Example: 16 GiB total gives 1638 MB, within the 1024 to 4096 bounds.
            return Math.max(RESERVE_MIN_MB, Math.min(RESERVE_MAX_MB, total / MB / 10));
        }
    }

    /**
     * @param heapMb       what the worker is given (0 where nothing is given)
     * @param capMb        the ceiling this machine allows the worker (0 if it allows nothing)
     * @param wantMb       what the task needs
     * @param availability whether a worker may be started, and if not, whether permanently
     */
    record Plan(int heapMb, int capMb, int wantMb, WorkerAvailability availability) {

        /**
         * A cap of 0 means nothing fits at all, which is not reported as outgrown.
         */
        boolean outgrown() {
            return capMb > 0 && wantMb > capMb;
        }

        String describe() {
            return "needs " + wantMb + " MB, this machine allows a worker " + capMb + " MB";
        }
    }

    /** The heap wanted, without asking what the machine can give. */
    static int requiredMb(long estimateBytes) {
        long wanted = BASE_MB + ceilDiv(Math.max(0, estimateBytes), MB);
        return (int) Math.min(Integer.MAX_VALUE, roundUp(Math.max((long) MIN_MB, wanted)));
    }

    /** @param reclaimableBytes memory the server can give back, counted as available to the worker. */
    static Plan plan(Machine machine, long estimateBytes, long reclaimableBytes) {
        return plan(machine, estimateBytes, reclaimableBytes, 0, false);
    }

    /**
     * @param floorMb  the least heap wanted, raised above the estimate where higher
     * @param insisted whether to plan a worker even where the machine's memory cannot be read
     */
    static Plan plan(Machine machine, long estimateBytes, long reclaimableBytes, int floorMb, boolean insisted) {
        // Example with a 16 GiB machine, 8192 MB available, server -Xmx 4096 MB with 2048
        // committed, nothing reclaimable and 300 MB estimated: uncommitted 2048, budget 8192 -
        // 2048 - 1638 - 384 = 4122, cap 4096, want 1280, heap max(1280, 2048) = 2048.
        int wantMb = Math.max(requiredMb(estimateBytes), floorMb);
        if (!machine.known()) {
            if (!insisted) {
                return new Plan(0, 0, wantMb, WorkerAvailability.permanentlyUnavailable("unknown-memory"));
            }
            // When insisting without readable memory, the fixed 1536 MB is both heap and cap; a
            // larger want is refused only for now.
            return wantMb > UNKNOWN_MB
                    ? new Plan(0, UNKNOWN_MB, wantMb, WorkerAvailability.transientlyUnavailable("memory"))
                    : new Plan(UNKNOWN_MB, UNKNOWN_MB, wantMb, WorkerAvailability.USABLE);
        }
        /* Heap the server may still commit up to its limit is not free for the worker. */
        long uncommitted = Math.max(0, machine.serverLimit() - machine.serverCommitted());
        long budgetMb = (machine.available() + Math.max(0, reclaimableBytes) - uncommitted) / MB
                - machine.reserveMb() - NATIVE_MB;
        if (budgetMb < MIN_MB) {
            /* Permanent only where no worker would fit even beside the server at its full size. */
            long serverFootprint = Math.max(machine.serverLimit(), machine.serverRss());
            long idleRoomMb = (machine.total() - serverFootprint) / MB - machine.reserveMb() - NATIVE_MB;
            WorkerAvailability why = idleRoomMb < MIN_MB
                    ? WorkerAvailability.permanentlyUnavailable("memory")
                    : WorkerAvailability.transientlyUnavailable("memory");
            return new Plan(0, 0, wantMb, why);
        }
        // Truncates to a 256 MB step, so the cap never exceeds the budget and never exceeds 8192.
        int capMb = (int) (Math.min((long) MAX_MB, budgetMb) / STEP_MB * STEP_MB);
        if (wantMb > capMb) {
            return new Plan(0, capMb, wantMb, WorkerAvailability.transientlyUnavailable("memory"));
        }
        // Gives at least 2048 MB where the cap allows, so small tasks share a worker sized for
        // larger ones.
        int heapMb = Math.min(capMb, Math.max(wantMb, SPAWN_MB));
        return new Plan(heapMb, capMb, wantMb, WorkerAvailability.USABLE);
    }

    static long roundUp(long mb) {
        return ceilDiv(mb, STEP_MB) * STEP_MB;
    }

    /**
     * Assumes non-negative input; both callers clamp or pass positive values.
     */
    private static long ceilDiv(long value, long step) {
        return (value + step - 1) / step;
    }
}
