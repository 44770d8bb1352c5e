/*
 * Tests of Previews: a slow look goes on after the wait and is rendered once; only a look that
 * never fits is rejected for good.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The preview front end: one render per distinct look, the rest from the cache. */
class PreviewsTest {
    @TempDir
    File dir;

    /**
     * A single worker thread runs renders one at a time in the background, with room for four more
     * waiting in the queue; a timed-out make leaves its render running there.
     */
    private final ThreadPoolExecutor maker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(4));

    @AfterEach
    void stop() {
        // shutdownNow interrupts a render still blocked on its latch, so no thread outlives the
        // test.
        maker.shutdownNow();
    }

    private static Look look(String area, long t) {
        // Only the area and the time vary between looks; every other field is the same for each
        // call.
        return new Look(Look.Kind.PREVIEW, area, t, null, 0, 1, new JsonObject(), 480, 270, null);
    }

    /** A backend whose looks wait for {@code go}, then store one byte under the look's name. */
    private static RenderBackend backend(DiskCache cache, CountDownLatch go, AtomicInteger calls, RenderFailure failure) {
        return new StubBackend() {
            @Override
            public File look(Look look) throws RenderFailure, java.io.IOException, InterruptedException {
                // The counter goes up before the latch wait, so it counts renders that were
                // started even when they are still blocked.
                calls.incrementAndGet();
                go.await();
                if (failure != null) {
                    throw failure;
                }
                return cache.put(look.cacheName(), out -> out.write(1));
            }
        };
    }

    @Test
    void aSlowLookGoesOnAfterTheWaitAndIsRenderedOnce() throws Exception {
        DiskCache cache = new DiskCache(dir, () -> Long.MAX_VALUE);
        CountDownLatch go = new CountDownLatch(1);
        AtomicInteger calls = new AtomicInteger();
        Previews previews = new Previews(backend(cache, go, calls, null), cache, maker, () -> "1");

        // Both waits time out while the latch is closed, but the second one must not start another
        // render: calls is 1 at the end.
        assertThrows(TimeoutException.class, () -> previews.make(look("Spawn", 7), 20));
        assertThrows(TimeoutException.class, () -> previews.make(look("Spawn", 7), 20));
        go.countDown();
        // Once the latch opens, the render started by the first call finishes, and this call
        // collects its file.
        File file = previews.make(look("Spawn", 7), 5000);
        // A zero wait still returns at once, because the result is now in the cache.
        assertEquals(file, previews.make(look("Spawn", 7), 0));
        assertEquals(1, calls.get());
        // The file name starts with the prefix of the lower-cased area, "spawn" for "Spawn".
        assertTrue(file.getName().startsWith(Previews.prefix("spawn")));
        assertTrue(file.getName().endsWith(".png"));

        // another time is another look; no area's prefix starts another's
        assertFalse(previews.make(look("Spawn", 8), 5000).equals(file));
        // Prefix matching for "spawn" can never pick up files of "spawn-2".
        assertFalse(Previews.prefix("spawn-2").startsWith(Previews.prefix("spawn")));
    }

    @Test
    void onlyALookThatNeverFitsIsRejectedForGood() throws Exception {
        DiskCache cache = new DiskCache(dir, () -> Long.MAX_VALUE);
        // A count of zero makes await return at once, so the failure is thrown straight away.
        CountDownLatch go = new CountDownLatch(0);
        Previews never = new Previews(backend(cache, go, new AtomicInteger(), RenderFailure.tooLarge("huge")),
                cache, maker, () -> "1");
        // RenderFailure.tooLarge becomes a Rejected whose tooLarge() is true.
        assertTrue(assertThrows(Previews.Rejected.class, () -> never.make(look("a", 1), 5000)).tooLarge());

        // Any other failure also becomes Rejected, but with tooLarge() false, so the look is not
        // turned down for good.
        Previews later = new Previews(backend(cache, go, new AtomicInteger(), new RenderFailure("memory", "busy")),
                cache, maker, () -> "1");
        assertFalse(assertThrows(Previews.Rejected.class, () -> later.make(look("a", 1), 5000)).tooLarge());

        // After close, a new look is still rejected, and not as too large.
        later.close();
        assertFalse(assertThrows(Previews.Rejected.class, () -> later.make(look("a", 2), 5000)).tooLarge());
    }
}
