/*
 * Pools the working sets that mesh builds need, so that mesh buffers and sampler caches survive
 * between builds. A build calls take and uses the scratch alone. It then returns the scratch with
 * give, which resets the mesh. The pool's methods are synchronized, but a Scratch is not, so only
 * its holder may touch it. settle trims the pool and unbinds what stays, so it no longer holds mip
 * chains or textures.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A pool of scratch objects for meshing units.
 * <p>
 * A {@link Scratch} keeps its mesh buffer and its {@link TextureSampler}s
 * between uses; the samplers stay valid for as long as the scratch is taken
 * for the same frame.
 */
final class UnitMesher {

    /** Bytes one quad occupies in a {@link Mesh}. */
    static final long MESH_QUAD_BYTES = 156L;

    /**
     * One build's working set.
     */
    static final class Scratch {
        final Mesh mesh = new Mesh();

        /**
         * Keyed by texture identity rather than equals.
         */
        private final Map<Texture, TextureSampler> samplers = new IdentityHashMap<>();
        private long frame = -1L;
        private long tick;
        private Function<Texture, MipChain> mips;

        /**
         * The sampler for one texture, created on demand with the mip chains
         * and tick of the frame the scratch was taken for.
         */
        TextureSampler sampler(Texture texture) {
            // Needs a take for a frame other than -1 first, since mips stays null until bound.
            TextureSampler sampler = samplers.get(texture);
            if (sampler == null) {
                sampler = new TextureSampler(texture, mips.apply(texture), tick);
                samplers.put(texture, sampler);
            }
            return sampler;
        }
    }

    private final ArrayDeque<Scratch> idle = new ArrayDeque<>();

    /**
     * Takes a scratch for one build. Its sampler cache binds to the mip
     * chains and tick of the frame being built; a frame change drops it.
     */
    synchronized Scratch take(long frame, long tick, Function<Texture, MipChain> mips) {
        // Last in, first out: the most recently returned scratch is reused first.
        var scratch = idle.isEmpty() ? new Scratch() : idle.pop();
        // For the same frame the cached samplers are kept, along with the tick and mips they were
        // made with, and the new arguments are ignored.
        if (scratch.frame != frame) {
            scratch.samplers.clear();
            scratch.frame = frame;
            scratch.tick = tick;
            scratch.mips = mips;
        }
        return scratch;
    }

    synchronized void give(Scratch scratch) {
        scratch.mesh.reset();
        idle.push(scratch);
    }

    /** Quad capacity of the largest idle mesh. */
    synchronized int largest() {
        int largest = 0;
        // Only idle scratches count; those taken out are not seen here or in bytes.
        for (var scratch : idle) {
            largest = Math.max(largest, scratch.mesh.capacity());
        }
        return largest;
    }

    /** Bytes of mesh storage the pool holds. */
    synchronized long bytes() {
        long bytes = 0L;
        for (var scratch : idle) {
            bytes += scratch.mesh.capacity() * MESH_QUAD_BYTES;
        }
        return bytes;
    }

    /**
     * Trims the pool back to the given scratch count.
     * <p>
     * The kept scratches also drop their samplers, so the textures they
     * hold can be released.
     */
    synchronized void settle(int threads) {
        while (idle.size() > threads) {
            // pop removes from the head, so the most recently returned scratches leave first.
            idle.pop();
        }
        for (var scratch : idle) {
            scratch.samplers.clear();
            // -1 marks the scratch unbound, so the next take for any other frame rebinds it.
            scratch.frame = -1L;
            scratch.mips = null;
        }
    }
}
