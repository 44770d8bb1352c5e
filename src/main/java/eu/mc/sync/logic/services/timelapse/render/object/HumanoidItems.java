/*
 * Builds poses for items in a humanoid's hands or on its head. Each method copies the given part
 * pose, so the caller's arm or head pose is never changed.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

/**
 * Poses for items held in a humanoid's hands or worn on its head, relative to the arm and head
 * parts, with the matching {@link #handContext} for held items.
 */
public final class HumanoidItems {

    private HumanoidItems() {}

    /** Pose for a held item relative to an arm part. */
    public static PoseStack hand(PoseStack arm, boolean left, boolean baby) {
        // Offsets are in model pixels, divided by 16 below: an adult right hand gets (1, 2,
        // -10)/16 = (0.0625, 0.125, -0.625), and the left hand negates x.
        float x = baby ? 0.0F : 1.0F;
        float y = baby ? 1.0F : 2.0F;
        float z = baby ? -4.5F : -10.0F;
        return arm.copy().rotateXDegrees(-90.0).rotateYDegrees(180.0).translate((left ? -x : x) / 16.0F, y / 16.0F, z / 16.0F);
    }

    /** Context for a held item. */
    public static DisplayContext handContext(boolean left) {
        return left ? DisplayContext.THIRD_PERSON_LEFT_HAND : DisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    /** Pose for an item worn on the head. */
    public static PoseStack head(PoseStack head) {
        // The negative y and z scale flips the item after the 180-degree turn.
        return head.copy().translate(0.0F, -0.25F, 0.0F).rotateYDegrees(180.0).scale(0.625F, -0.625F, -0.625F);
    }
}
