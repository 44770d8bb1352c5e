/*
 * Packs a block and a sky light level into one int the way the game's light coordinates do: block
 * light in bits 4 to 7, sky light in bits 20 to 23. Smooth lighting adds four packed values and
 * shifts right by two, so each channel's byte then holds a level in sixteenths, which
 * smoothSky and smoothBlock read back.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

/** Packed light: {@code block << 4 | sky << 20}. */
final class LightCoords {

    private LightCoords() {
    }

    /** Levels 0..15 each; pack(0, 15) is full sky and no block light. */
    static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    static int sky(int packed) {
        return packed >>> 20 & 15;
    }

    static int block(int packed) {
        return packed >>> 4 & 15;
    }

    /**
     * The ambient-occlusion corner blend of two sides, the diagonal and the centre. A side or
     * diagonal reading 0 (a solid, unlit cell) takes the centre's value instead, so it does not
     * darken the corner; the result carries each channel in sixteenths (0..240).
     */
    static int smoothBlend(int side1, int side2, int diagonal, int centre) {
        if (side1 == 0) side1 = centre;
        if (side2 == 0) side2 = centre;
        if (diagonal == 0) diagonal = centre;
        return side1 + side2 + diagonal + centre >> 2 & 0xFF00FF;
    }

    /** The sky channel of a blended value, in sixteenths (0..240). */
    static int smoothSky(int blended) {
        return blended >>> 16 & 0xFF;
    }

    /** The block channel of a blended value, in sixteenths (0..240). */
    static int smoothBlock(int blended) {
        return blended & 0xFF;
    }
}
