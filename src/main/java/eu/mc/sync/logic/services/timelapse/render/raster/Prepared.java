/*
 * Holds one frame's quads in parallel arrays indexed by slot. set copies a mesh quad's 32 vertex
 * floats, tint and normal, packs its layer, shade, sides and emission into one int, and stores the
 * given unit and sampler; the getters read these back by slot. reset must precede set for a frame
 * and reallocates only when capacity is short. Slots keep old contents until overwritten. release
 * and clearSamplers drop references between frames.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Mesh;

import java.util.Arrays;

/**
 * The frame's prepared quads in per-field flat arrays, with normals packed
 * x,y,z per quad. Sized once to the largest frame and refilled per frame.
 */
final class Prepared {
	/** Quads per slice. */
	static final int SLICE = 1 << 14;
	/** One quad's vertex floats. */
	static final int QUAD_FLOATS = 32;
	/** Heap bytes counted per quad of capacity. */
	static final long QUAD_BYTES = 160L;

	/** Layer ordinal bits of a quad's flags. */
	private static final int LAYER_MASK = 3;
	private static final int SHADE = 4;
	private static final int DOUBLE_SIDED = 8;
	/** Emission sits above the flag bits. */
	private static final int EMISSION_SHIFT = 4;

	float[] vertices = new float[0];
	private int[] tints = new int[0];
	/** X, Y, Z per quad. */
	private float[] normals = new float[0];
	private int[] flags = new int[0];
	private int[] units = new int[0];
	private TextureSampler[] samplers = new TextureSampler[0];

	/** Quads in this frame. */
	int size;

	/** How many slices {@code quads} records gather into. */
	static int slices(int quads) {
		// Ceiling division: 16385 quads gather into 2 slices, 0 into 0.
		return (quads + SLICE - 1) / SLICE;
	}

	void reset(int quads) {
		// tints.length is the capacity; new arrays start empty, with nothing copied over.
		if (quads > tints.length) {
			vertices = new float[quads * QUAD_FLOATS];
			tints = new int[quads];
			normals = new float[quads * 3];
			flags = new int[quads];
			units = new int[quads];
			samplers = new TextureSampler[quads];
		}
		size = quads;
	}

	/** Drops the arrays so their memory can be reclaimed. */
	void release() {
		vertices = new float[0];
		tints = new int[0];
		normals = new float[0];
		flags = new int[0];
		units = new int[0];
		samplers = new TextureSampler[0];
		size = 0;
	}

	/** Drops all sampler references so earlier samplers can be collected. */
	void clearSamplers() {
		Arrays.fill(samplers, null);
	}

	/** Bytes held by the arrays at their current capacity. */
	long bytes() {
		// An estimate from capacity, not a measurement: 1000 quads count as 160000 bytes.
		return tints.length * QUAD_BYTES;
	}

	void set(int slot, Mesh mesh, int quad, int unit, TextureSampler sampler) {
		System.arraycopy(mesh.vertices(), quad * QUAD_FLOATS, vertices, slot * QUAD_FLOATS, QUAD_FLOATS);
		tints[slot] = mesh.tint(quad);
		normals[slot * 3] = mesh.normalX(quad);
		normals[slot * 3 + 1] = mesh.normalY(quad);
		normals[slot * 3 + 2] = mesh.normalZ(quad);
		// Bits 0 and 1 hold the layer ordinal, bit 2 shade, bit 3 double-sided, and emission from
		// bit 4 up, so the ordinal must fit in two bits.
		flags[slot] = mesh.layer(quad).ordinal()
				| (mesh.shade(quad) ? SHADE : 0)
				| (mesh.doubleSided(quad) ? DOUBLE_SIDED : 0)
				| (mesh.emission(quad) << EMISSION_SHIFT);
		units[slot] = unit;
		samplers[slot] = sampler;
	}

	int layer(int quad) {
		return flags[quad] & LAYER_MASK;
	}

	/** Whether the quad is drawn from both sides. */
	boolean doubleSided(int quad) {
		return (flags[quad] & DOUBLE_SIDED) != 0;
	}

	/** Whether the quad takes face shading. */
	boolean shade(int quad) {
		return (flags[quad] & SHADE) != 0;
	}

	/** The quad's emission. */
	int emission(int quad) {
		// The unsigned shift returns all bits above the four flag bits.
		return flags[quad] >>> EMISSION_SHIFT;
	}

	int tint(int quad) {
		return tints[quad];
	}

	float normalX(int quad) {
		return normals[quad * 3];
	}

	float normalY(int quad) {
		return normals[quad * 3 + 1];
	}

	float normalZ(int quad) {
		return normals[quad * 3 + 2];
	}

	int unit(int quad) {
		return units[quad];
	}

	/** The quad's sampler, or null once samplers are cleared. */
	TextureSampler sampler(int quad) {
		return samplers[quad];
	}
}
