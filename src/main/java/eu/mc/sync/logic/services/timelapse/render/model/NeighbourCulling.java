/*
 * Decides whether a face of a block is hidden because the block across it matches, judged by block
 * id, by name suffix and, for panes and bars, by connection properties. skips returns true when
 * the face should be dropped, and it always returns false for blocks that no rule here names.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import eu.mc.sync.logic.services.timelapse.render.api.BlockState;
import eu.mc.sync.logic.services.timelapse.render.api.Face;

import java.util.Locale;
import java.util.Set;

/**
 * Same-kind neighbour culling: decides whether a face is hidden by a matching neighbour.
 * Anything not handled here renders every face.
 */
final class NeighbourCulling {

    private static final Set<String> SAME_KIND = Set.of(
            "minecraft:glass", "minecraft:tinted_glass", "minecraft:ice", "minecraft:frosted_ice",
            "minecraft:blue_ice", "minecraft:slime_block", "minecraft:honey_block",
            "minecraft:powder_snow");

    private NeighbourCulling() {
    }

    static boolean skips(BlockState state, BlockState neighbour, Face face) {
        String block = state.block();
        boolean same = block.equals(neighbour.block());

        if (SAME_KIND.contains(block)
                || block.endsWith("_stained_glass")
                || block.endsWith("copper_grate")) {
            // These blocks cull only against the identical block id, on every face, so two
            // different stained glass blocks keep the faces between them.
            return same;
        }

        if (isPaneOrBars(block)) {
            // Panes cull only against the same block; bars also cull against other bars.
            if (!same && (!isBars(block) || !isBars(neighbour.block()))) {
                return false;
            }

            // Vertical faces always cull here. A side face culls only when this block connects
            // toward the neighbour and the neighbour connects back, read from properties named
            // after the lowercase face.
            return face == Face.UP || face == Face.DOWN
                    || connects(state, face) && connects(neighbour, face.opposite());
        }

        // Mangrove roots hide only their top and bottom faces, and only against other mangrove
        // roots.
        if (block.equals("minecraft:mangrove_roots") && same
                && (face == Face.UP || face == Face.DOWN)) {
            return true;
        }

        return false;
    }

    private static boolean isPaneOrBars(String block) {
        return block.endsWith("glass_pane") || isBars(block);
    }

    private static boolean isBars(String block) {
        return block.equals("minecraft:iron_bars") || block.endsWith("copper_bars");
    }

    private static boolean connects(BlockState state, Face face) {
        return "true".equals(state.get(face.name().toLowerCase(Locale.ROOT)));
    }
}
