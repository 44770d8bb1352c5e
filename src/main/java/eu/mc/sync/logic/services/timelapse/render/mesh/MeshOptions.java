/*
 * Immutable meshing settings; each with method copies every other component and replaces just one.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

/** Meshing options. */
public record MeshOptions(boolean smoothLight, int cutAboveY, boolean blockEntities, boolean entities, long biomeZoomSeed, View view) {
	/** A cutAboveY that cuts nothing. */
	public static final int NO_CUT = Integer.MAX_VALUE;

	/**
	 * Smooth light, block entities and entities on, no cut, seed 0 and no camera view.
	 */
	public static final MeshOptions DEFAULT = new MeshOptions(true, NO_CUT, true, true, 0, null);

	/** Camera angles. */
	public record View(double yaw, double pitch) {
	}

	/** Constructor without biome zoom seed and camera view. */
	public MeshOptions(final boolean smoothLight, final int cutAboveY, final boolean blockEntities, final boolean entities) {
		// The missing seed defaults to 0 and the missing view to null.
		this(smoothLight, cutAboveY, blockEntities, entities, 0, null);
	}

	/** Constructor without camera view. */
	public MeshOptions(final boolean smoothLight, final int cutAboveY, final boolean blockEntities, final boolean entities, final long biomeZoomSeed) {
		this(smoothLight, cutAboveY, blockEntities, entities, biomeZoomSeed, null);
	}

	public MeshOptions withCut(final int y) {
		// For example, withCut(64) keeps all five other components and sets only the cut.
		return new MeshOptions(smoothLight, y, blockEntities, entities, biomeZoomSeed, view);
	}

	public MeshOptions withSmoothLight(final boolean smooth) {
		return new MeshOptions(smooth, cutAboveY, blockEntities, entities, biomeZoomSeed, view);
	}
}
