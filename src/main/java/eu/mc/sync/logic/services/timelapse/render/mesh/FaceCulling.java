/*
 * Decides from the neighbouring cell whether a block face is emitted: empty cells show it, opaque
 * touching faces hide it, the block source decides the rest.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.Face;

final class FaceCulling {

    private FaceCulling() {
    }

    /**
     * Whether the face of {@code state} toward {@code neighbour} is rendered: always next to an empty cell, never
     * against an opaque neighbour face, otherwise as the block source decides.
     */
    static boolean shouldRender(SceneBlocks blocks, int state, int neighbour, Face face) {
        if (neighbour == -1) return true;
        // opaqueFaces is a bit mask by Face ordinal; the neighbour's touching face is the opposite
        // one.
        if ((blocks.opaqueFaces(neighbour) & (1 << face.opposite().ordinal())) != 0) return false;
        return !blocks.source().skipsFace(blocks.stateString(state), blocks.stateString(neighbour), face);
    }
}
