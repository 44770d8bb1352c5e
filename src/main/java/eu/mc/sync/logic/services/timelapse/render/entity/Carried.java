/*
 * Builds look attachments that place held, worn and crossed-arm items on a mob. Each attachment is
 * a callback that later receives the part poses recorded while drawing and a Held sink to draw
 * into. Item stacks are read from the Mob when the attachment is built, but poses are looked up
 * only when it runs, so a missing part just skips that item.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.object.EquipmentAssets;
import eu.mc.sync.logic.services.timelapse.render.object.HumanoidItems;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

import java.util.Map;

/**
 * Hand, head and crossed-arm attachments for held and worn items.
 */
final class Carried {

    /**
     * Key under which EntityRenderers.draw stores the whole model's pose; at falls back to it when
     * a named part was not recorded.
     */
    static final String MODEL_SPACE = "";

    private Carried() {
    }

    static Look.Attachment hands(Mob mob, boolean baby) {
        ItemStack main = mob.equipment("mainhand");
        ItemStack off = mob.equipment("offhand");
        boolean left = mob.leftHanded();
        // The right arm is drawn first with the main-hand item, or with the off-hand item for a
        // left-handed mob, and the left arm gets the other one.
        return (parts, held) -> {
            hand(parts, held, left ? off : main, false, baby);
            hand(parts, held, left ? main : off, true, baby);
        };
    }

    private static void hand(Map<String, PoseStack> parts, Held held, ItemStack stack, boolean leftArm, boolean baby) {
        PoseStack arm = parts.get(leftArm ? "left_arm" : "right_arm");
        if (stack == null || arm == null) {
            return;
        }
        held.item(stack, HumanoidItems.handContext(leftArm), HumanoidItems.hand(arm, leftArm, baby));
    }

    static Look.Attachment head(Mob mob, String headPart) {
        ItemStack stack = mob.equipment("head");
        // A head item that has an equipment asset for the head slot gets no attachment; that is
        // the condition under which Equipment.draw renders an item as layers instead.
        if (stack == null || EquipmentAssets.asset(stack, "head") != null) {
            return (parts, held) -> {
            };
        }
        return (parts, held) -> {
            PoseStack head = parts.get(headPart);
            if (head == null) {
                return;
            }
            held.item(stack, DisplayContext.HEAD, HumanoidItems.head(head));
        };
    }

    static Look.Attachment crossedArms(ItemStack stack) {
        return (parts, held) -> {
            PoseStack arms = parts.get("arms");
            if (stack == null || arms == null) {
                return;
            }
            held.item(stack, DisplayContext.GROUND,
                    arms.copy().rotateX(0.75F).scale(1.07F, 1.07F, 1.07F)
                            .translate(0.0F, 0.13F, -0.34F).rotateX((float) Math.PI));
        };
    }

    /**
     * Always works on a copy of the found pose, so callers may transform the result without
     * disturbing the recorded poses other attachments read.
     */
    static PoseStack at(Map<String, PoseStack> parts, String part) {
        PoseStack found = parts.get(part);
        return (found != null ? found : parts.get(MODEL_SPACE)).copy();
    }
}
