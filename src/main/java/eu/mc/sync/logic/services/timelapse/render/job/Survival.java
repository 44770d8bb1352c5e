/*
 * Measures young-generation behaviour through the JVM's management beans. It reports bytes in eden
 * now, heap left after the last collection, and the fraction of eden that survived the latest
 * collection to shrink it. ofRuntime keeps valid heap pools once, and the constructor records
 * their names, with names containing Eden marked as eden. rate() reads each collector's last
 * GcInfo, whose before and after maps are keyed by pool name, and matches those maps against the
 * stored name sets.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Eden use, live heap after collection, and the survival rate of the last collection that
 * emptied eden. Eden pools are those whose name contains {@code "Eden"}.
 */
final class Survival {
    private final List<MemoryPoolMXBean> eden;
    private final List<MemoryPoolMXBean> heap;
    /**
     * Names are kept apart from the beans because the GcInfo maps use pool names, not beans.
     */
    private final Set<String> edenNames = new HashSet<>();
    private final Set<String> heapNames = new HashSet<>();
    private final List<GarbageCollectorMXBean> collectors;

    /**
     * The heap list is kept whole. Pools whose names contain Eden are also collected as the eden
     * list.
     */
    private Survival(List<MemoryPoolMXBean> heap, List<GarbageCollectorMXBean> collectors) {
        List<MemoryPoolMXBean> young = new ArrayList<>();
        for (MemoryPoolMXBean pool : heap) {
            this.heapNames.add(pool.getName());
            if (pool.getName().contains("Eden")) {
                young.add(pool);
                this.edenNames.add(pool.getName());
            }
        }
        this.eden = young;
        this.heap = heap;
        this.collectors = collectors;
    }

    /**
     * The JVM this is running on.
     */
    static Survival ofRuntime() {
        List<MemoryPoolMXBean> heap = new ArrayList<>();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // Only heap pools that are valid when this runs are kept; later changes to the pool
            // set are not picked up.
            if (pool.getType() == MemoryType.HEAP && pool.isValid()) {
                heap.add(pool);
            }
        }
        return new Survival(heap, ManagementFactory.getGarbageCollectorMXBeans());
    }

    /**
     * Bytes used in every eden pool now.
     */
    long eden() {
        long used = 0;
        for (MemoryPoolMXBean pool : this.eden) {
            // A pool that throws adds nothing, so the sum may cover fewer pools.
            try {
                // the live counter, not its collection usage
                used += pool.getUsage().getUsed();
            } catch (RuntimeException ignored) {
            }
        }
        return used;
    }

    /**
     * The post-collection usage of the heap pools, or {@code -1} while no pool reports one.
     */
    long liveAfterLastCollection() {
        long live = 0;
        boolean known = false;
        for (MemoryPoolMXBean pool : this.heap) {
            try {
                MemoryUsage after = pool.getCollectionUsage();
                // Pools without collection usage are skipped. The result is -1 only if none
                // reports it, not 0.
                if (after != null) {
                    live += after.getUsed();
                    known = true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return known ? live : -1;
    }

    /**
     * The survival rate of the most recent collection, across every collector, that emptied eden
     * at all; {@code 1} when there is none.
     */
    double rate() {
        GcInfo latest = null;
        for (GarbageCollectorMXBean bean : this.collectors) {
            // Only collectors exposing the com.sun.management interface carry GcInfo; others are
            // skipped.
            if (!(bean instanceof com.sun.management.GarbageCollectorMXBean collector)) {
                continue;
            }
            GcInfo info;
            try {
                info = collector.getLastGcInfo();
            } catch (RuntimeException ignored) {
                continue; // one bad collector must not hide the others
            }
            if (info == null || !emptiedEden(info)) {
                continue;
            }
            // The latest collection is chosen by end time across all collectors.
            if (latest == null || info.getEndTime() > latest.getEndTime()) {
                latest = info;
            }
        }
        // With no qualifying collection the rate is 1.
        return latest == null ? 1
                : rate(latest.getMemoryUsageBeforeGc(), latest.getMemoryUsageAfterGc(), this.edenNames, this.heapNames);
    }

    /**
     * Whether this collection left less in eden than it found.
     */
    private boolean emptiedEden(GcInfo info) {
        // Compares total eden used after against before. A collection that left eden unchanged or
        // larger does not count.
        return used(info.getMemoryUsageAfterGc(), this.edenNames, true) < used(info.getMemoryUsageBeforeGc(), this.edenNames, true);
    }

    /**
     * What survived a collection over the eden it found, clamped at 1; {@code 1} when eden was
     * empty before it. Only non-eden heap pools count: a survivor pool with all it holds after,
     * any other pool with what it grew by.
     */
    static double rate(Map<String, MemoryUsage> before, Map<String, MemoryUsage> after, Set<String> edenNames,
                       Set<String> heapNames) {
        // An eden that was empty before gives 1, which also avoids dividing by zero.
        long edenBefore = used(before, edenNames, true);
        if (edenBefore <= 0) {
            return 1;
        }
        long survived = 0;
        for (Map.Entry<String, MemoryUsage> pool : after.entrySet()) {
            String name = pool.getKey();
            // Eden pools and pools outside the heap set are ignored.
            if (edenNames.contains(name) || !heapNames.contains(name)) {
                continue;
            }
            long now = pool.getValue().getUsed();
            // A survivor pool counts everything it holds after the collection. Another pool, such
            // as the old generation, counts only its growth, floored at 0. For example, eden 100
            // MB before, survivor 8 MB after, and old generation growing from 50 to 52 MB gives 10
            // / 100 = 0.1.
            if (name.contains("Survivor")) {
                survived += now;
                continue;
            }
            MemoryUsage was = before.get(name);
            survived += Math.max(0, now - (was == null ? 0 : was.getUsed()));
        }
        // Clamped so promotion from elsewhere cannot push the rate above 1.
        return Math.min(1, (double) survived / edenBefore);
    }

    /**
     * With inside true it sums the pools named in names; with false it sums those not named.
     */
    private static long used(Map<String, MemoryUsage> pools, Set<String> names, boolean inside) {
        long used = 0;
        for (Map.Entry<String, MemoryUsage> pool : pools.entrySet()) {
            if (names.contains(pool.getKey()) == inside) {
                used += pool.getValue().getUsed();
            }
        }
        return used;
    }
}
