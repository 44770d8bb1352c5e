/*
 * Tests of ItemIconRenderer: installed renderer serves a picture of a block entity item.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import eu.mc.sync.logic.services.inventory.ItemRenders;
import eu.mc.sync.logic.services.timelapse.render.api.MemoryAssets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ItemIconRendererTest {

    @Test
    void installedRendererServesAPictureOfABlockEntityItem(@TempDir Path skins) {
        // A single quad with four corners spanning 0 to 16 in its first two coordinates, enough
        // for the model to have something to draw.
        String square = "\"quads\": [[[0, 0, 0, 0, 0], [16, 0, 0, 1, 0], [16, 16, 0, 1, 1], [0, 16, 0, 0, 1]]]";
        // The chest needs an entity model part, a special-model table linking the chest renderer
        // to minecraft:chest, an item definition of the special type and the sprite it names.
        MemoryAssets assets = new MemoryAssets()
                .section("entityModels", "{\"minecraft:chest#main\": {\"root\": {\"children\": {\"bottom\": {" + square + "}}}}}")
                .section("specialModels", "{\"tables\": {\"renderer.blockentity.ChestRenderer\": {\"LAYERS\": {\"single\": \"minecraft:chest\"}}}}")
                .file("items/chest.json", """
                        {"model": {"type": "minecraft:special", "base": "minecraft:item/chest",
                                   "model": {"type": "minecraft:chest", "texture": "minecraft:normal"}}}""")
                .sprite("entity/chest/normal");
        ItemIconRenderer icons = new ItemIconRenderer(() -> Optional.of(assets), skins, () -> false);
        // install makes this renderer the one ItemRenders.ready() returns; the finally block
        // uninstalls it so other tests do not see it.
        ItemRenders.install(icons);
        try {
            byte[] png = ItemRenders.ready().png("{\"id\": \"minecraft:chest\"}", 16);
            // Only the first four bytes of the PNG signature are compared.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
            // An item the assets cannot draw gives no picture.
            assertNull(ItemRenders.ready().png("{\"id\": \"minecraft:stick\"}", 16));
        } finally {
            ItemRenders.uninstall(icons);
            // The renderer is closed only after it is uninstalled.
            icons.close();
        }
    }
}
