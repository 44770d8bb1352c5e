/*
 * Describes one block state after baking: its quads, a bitmask of the six faces that fully occlude
 * a neighbour, two ambient occlusion switches and the tint it needs. EMPTY stands for air with no
 * quads and no occluding faces.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

import java.util.List;

/**
 * One rendered state baked into block quads. Built once per state, the block
 * fill only translates these quads to each block.
 *
 * <p>opaqueFaces says which of the six faces is a full opaque square and so
 * occludes the matching face of the neighbour behind it.</p>
 */
public record BakedBlock( List<BakedQuad> quads, int opaqueFaces, boolean occludesAo, boolean ambientOcclusion, BakedBlock.Tint tint ) {

  /** Empty air, no quads. */
  public static final BakedBlock EMPTY = new BakedBlock( List.of(), 0, false, true, Tint.NONE );

  /**
   * The recolouring a state asks for.
   * FIXED carries its RGB, the others depend on the biome.
   */
  public record Tint( Tint.Kind kind, int rgb ) {

    /**
     * NONE still carries full white, 0xFFFFFF, as its rgb rather than zero.
     */
    public static final Tint NONE = new Tint( Kind.NONE, 0xFFFFFF );

    public enum Kind { NONE, FIXED, GRASS, FOLIAGE, DRY_FOLIAGE, WATER }
  }
}
