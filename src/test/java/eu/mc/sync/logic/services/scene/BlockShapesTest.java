/*
 * Tests of BlockShapes: ids lose namespace and properties; only blocks filling their cube are
 * closed.
 */
package eu.mc.sync.logic.services.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BlockShapesTest {

    @Test
    void idsLoseNamespaceAndProperties() {
        // The namespace before ':' and the bracketed properties are both removed.
        assertEquals("oak_slab", BlockShapes.idOf("minecraft:oak_slab[type=top,waterlogged=false]"));
        // The namespace is removed whatever it is, not only "minecraft".
        assertEquals("chest", BlockShapes.idOf("somemod:chest"));
        // An id with neither a namespace nor properties comes back unchanged.
        assertEquals("stone", BlockShapes.idOf("stone"));
    }

    @Test
    void onlyBlocksFillingTheirCubeAreClosed() {
        // Air, leaves, a bottom slab and a partial snow layer all count as open.
        assertTrue(BlockShapes.isOpen("minecraft:air"));
        assertTrue(BlockShapes.isOpen("minecraft:oak_leaves[distance=1,persistent=false]"));
        assertTrue(BlockShapes.isOpen("minecraft:stone_slab[type=bottom]"));
        // The same block is open or closed depending on its properties: a double slab fills its
        // cube, a bottom slab does not.
        assertFalse(BlockShapes.isOpen("minecraft:stone_slab[type=double]"));
        assertTrue(BlockShapes.isOpen("minecraft:snow[layers=3]"));
        // Snow with 8 layers fills the cube and is closed, while 3 layers leave it open.
        assertFalse(BlockShapes.isOpen("minecraft:snow[layers=8]"));
        assertFalse(BlockShapes.isOpen("minecraft:grass_block[snowy=false]"));
        // Full cubes whose names end like an open family's.
        assertFalse(BlockShapes.isOpen("minecraft:muddy_mangrove_roots[axis=y]"));
        // Lanterns that fill their cube stay closed even though their names end in "lantern".
        assertFalse(BlockShapes.isOpen("minecraft:sea_lantern"));
        assertFalse(BlockShapes.isOpen("minecraft:jack_o_lantern[facing=north]"));
        assertTrue(BlockShapes.isLiquid("minecraft:water[level=0]"));
        // isLiquid decides by block id, so stairs that are waterlogged are not a liquid.
        assertFalse(BlockShapes.isLiquid("minecraft:oak_stairs[waterlogged=true]"));
    }
}
