/*
 * Draws the armour a humanoid wears. For each slot it reads the stack's equipment asset, then
 * fetches the armour model part from the model layers under the model name, a "#" and the slot's
 * layer. Each equipment layer whose texture exists is drawn over that same part, using the
 * caller's body posing, pose and light. The static asset method lets callers test a slot before
 * rendering. render reports whether at least one texture layer was drawn.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.part.ModelDrawer;
import eu.mc.sync.logic.services.timelapse.render.part.ModelLayers;
import eu.mc.sync.logic.services.timelapse.render.part.ModelPart;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.Optional;

/**
 * Draws worn armour pieces on a humanoid model, using the armour model layer of that model and the
 * equipment asset layers for textures and tints.
 */
final class HumanoidArmor {

    private final Assets assets;
    private final EquipmentAssets equipment;
    private final ModelLayers models;

    /** Prepares the equipment helper and model layer lookup. */
    public HumanoidArmor(Assets assets) {
        this.assets = assets;
        // Both helpers are built once from the same assets and reused by every render call.
        equipment = new EquipmentAssets(assets);
        models = ModelLayers.of(assets);
    }

    /** Equipment asset of the stack for the given slot, or null when the slot is not an armour slot. */
    public static String asset(ItemStack stack, String slot) {
        // Only slots listed in EquipmentAssets.ARMOR are looked up; any other slot name yields
        // null without reading the stack.
        for (EquipmentAssets.ArmorSlot armorSlot : EquipmentAssets.ARMOR) {
            if (armorSlot.slot().equals(slot)) {
                return EquipmentAssets.asset(stack, slot);
            }
        }
        return null;
    }

    /**
     * Emits one armour piece posed like the body parts. Returns false when the stack has no equipment
     * asset, the armour model is missing, or none of its textures exist.
     */
    public boolean render(
            String model,
            EquipmentAssets.ArmorSlot slot,
            ItemStack stack,
            PoseStack pose,
            Posing parts,
            ItemLight light,
            Mesh out
    ) {
        String asset = EquipmentAssets.asset(stack, slot.slot());
        // A null asset skips the model lookup, so a missing asset and a missing model both end in
        // the empty branch below.
        Optional<ModelPart> part = asset == null ? Optional.empty() : models.get(model + "#" + slot.layer());
        if (part.isEmpty()) {
            return false;
        }
        ModelDrawer drawer = new ModelDrawer();
        boolean any = false;
        // Every returned layer is drawn on the same part in list order, so later layers are
        // emitted after earlier ones.
        for (EquipmentAssets.Layer layer : equipment.layers(asset, slot.layerType(false), stack)) {
            Optional<Texture> texture = assets.texture(layer.texture());
            if (texture.isPresent()) {
                drawer.draw(part.get(), parts, pose, Surface.cutoutNoCull(texture.get()).tinted(layer.tint()), light.sky(), light.block(), out, null);
                // A layer with no texture is skipped rather than failing the piece, so one drawn
                // layer is enough for true.
                any = true;
            }
        }
        return any;
    }
}
