/*
 * Turns worn items into extra draw passes on a Look: each equipment layer of an item's asset
 * becomes a cutout pass on a given model, and armor repeats this for every armour slot.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.object.EquipmentAssets;

/**
 * Equippable item models: the shared layer composition and the armour set.
 */
final class Equipment {

    private Equipment() {
    }

    /**
     * Draws the worn item's equipment layers with the given model.
     *
     * @return whether anything was drawn
     */
    static boolean draw(Look look, Kit kit, ItemStack stack, String slot, String layerType, String model) {
        // A null stack or one with no asset for this slot returns false; an asset that yields no
        // layers also returns false.
        String asset = stack == null ? null : EquipmentAssets.asset(stack, slot);
        if (asset == null) {
            return false;
        }
        boolean drawn = false;
        for (EquipmentAssets.Layer layer : kit.equipment().layers(asset, layerType, stack)) {
            look.draw(model, layer.texture(), Layer.CUTOUT, layer.tint(), 0);
            drawn = true;
        }
        return drawn;
    }

    /**
     * Draws the worn armour of every armour slot.
     */
    static void armor(Look look, Kit kit, Mob mob, String model, boolean baby) {
        for (EquipmentAssets.ArmorSlot slot : EquipmentAssets.ARMOR) {
            // The model part is the slot's layer name after a hash, and the layer type depends on
            // whether the wearer is a baby.
            draw(look, kit, mob.equipment(slot.slot()), slot.slot(), slot.layerType(baby), model + "#" + slot.layer());
        }
    }
}
