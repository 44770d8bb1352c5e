/*
 * Builds renderers for chests and shulker boxes. Each reads the facing from the block state to get
 * a transform, picks a sprite from the sheet constants and draws one model layer at rest with a
 * cutout surface. The draw and texture helpers take their own base pose, so other callers can draw
 * the same models elsewhere. A missing transform, texture or layer draws nothing.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonElement;

import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

/**
 * Containers: chests (regular, trapped, ender and the copper weathering
 * family) and shulker boxes, drawn at rest with their facing transform.
 */
final class Containers {
    private static final String CHEST = "renderer.blockentity.ChestRenderer";
    static final String SHULKER = "renderer.blockentity.ShulkerBoxRenderer";
    private static final String SHEETS = "renderer.Sheets";

    private Containers() {
    }

    // ===== chests ===============================================================

    /** A chest / trapped chest / ender chest / copper chest; the model layer follows {@code type}. */
    static Renderer chest(Models models) {
        return (data, state, out) -> {
            String type = state.get("type", "single"); // single / left / right
            Texture texture = chestTexture(models, state.path(), type);
            // Facing defaults to north; a null transform ends the render before any texture or
            // layer is used.
            PoseStack transform = models.transform(CHEST, "TRANSFORMATIONS", state.get("facing", "north"));
            if (transform == null) return;
            drawChest(models, type, texture, transform, out);
        };
    }

    /** The chest model layer for {@code type} at a base pose. */
    static void drawChest(Models models, String type, Texture texture, PoseStack base, BlockEntityOutput out) {
        // The model layer name comes from LAYERS keyed by type, so a type with no entry draws
        // nothing.
        JsonElement layer = models.constant(CHEST, "LAYERS", type);
        if (texture == null || layer == null) return;
        models.layer(layer.getAsString()).ifPresent(model -> out.model(model, Posing.REST, base,
                Surface.cutout(texture)));
    }

    /** The chest texture for a block and type: ender, trapped, copper by weathering, or regular. */
    static Texture chestTexture(Models models, String block, String type) {
        // Exact names are checked before the copper suffix; the ender chest ignores type entirely.
        if (block.equals("ender_chest"))
            return models.sprite(SHEETS, "ENDER_CHEST_LOCATION");
        if (block.equals("trapped_chest"))
            return models.sprite(SHEETS, "CHEST_TRAPPED", type);
        if (block.endsWith("copper_chest")) {
            // Strips the waxed prefix and takes the word before the first underscore:
            // waxed_exposed_copper_chest gives exposed_copper_chest, then exposed, while plain
            // copper_chest maps to unaffected.
            String name = block.startsWith("waxed_") ? block.substring("waxed_".length()) : block;
            String weathering = name.equals("copper_chest") ? "unaffected" : name.substring(0, name.indexOf('_'));
            return models.sprite(SHEETS, "CHEST_COPPER", weathering, type);
        }
        // Every other block, regular chest included, uses the regular sprite for its type.
        return models.sprite(SHEETS, "CHEST_REGULAR", type);
    }

    // ===== shulker boxes ========================================================

    /** A shulker box / coloured shulker box; dyed boxes use their colour's texture. */
    static Renderer shulkerBox(Models models) {
        return (data, state, out) -> {
            // Undyed boxes have no colour prefix and get the default sprite; dyed ones index
            // SHULKER_TEXTURE_LOCATION by the dye's ordinal, which follows Dye's declaration
            // order.
            Dye dye = Dye.prefixOf(state.path());
            Texture texture = dye == null
                    ? models.sprite(SHEETS, "DEFAULT_SHULKER_TEXTURE_LOCATION")
                    : models.sprite(SHEETS, "SHULKER_TEXTURE_LOCATION", String.valueOf(dye.ordinal()));
            // Facing defaults to up, and a null transform draws nothing.
            PoseStack transform = models.transform(SHULKER, "TRANSFORMATIONS", state.get("facing", "up"));
            if (transform != null) drawShulkerBox(models, texture, transform, out);
        };
    }

    /** The shulker box model at a base pose. */
    static void drawShulkerBox(Models models, Texture texture, PoseStack base, BlockEntityOutput out) {
        // A missing sprite stops here, before the model layer is looked up.
        if (texture == null) return;
        models.layer("minecraft:shulker_box#main").ifPresent(model -> out.model(model, Posing.REST, base,
                Surface.cutout(texture)));
    }
}
