/*
 * Renders an item frame entity from its NBT. The stored facing picks a face, and a pose is placed
 * just off the entity position along that face and turned to point outward. The frame model is
 * drawn unless the frame is invisible, then the framed item through the shared ItemRenderer. A
 * filled map switches to the "_map" frame model and draws a flat map background quad instead of
 * the item model. Glow frames brighten the frame light and draw the item at full light. The result
 * is true if the frame, item or map drew anything.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshOptions;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.QuadWriter;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.Optional;

/**
 * Draws an item frame or glow item frame on its wall block: the frame model spun to face the stored
 * direction, its rotation step, and the framed item itself — map items drawn flat on the frame face.
 */
final class ItemFrames implements ObjectRenderer {

    /** The six faces in the order of the "Facing" value. */
    private static final Face[] FACING = {Face.DOWN, Face.UP, Face.NORTH, Face.SOUTH, Face.WEST, Face.EAST};

    private final ItemRenderer items;
    /**
     * Loaded once; when absent, maps draw nothing but the frame itself still renders.
     */
    private final Optional<Texture> blankMap;

    /** Prepares frame rendering. */
    ItemFrames(Assets assets, ItemRenderer items) {
        this.items = items;
        this.blankMap = assets.texture("map/map_background");
    }

    @Override
    public boolean render(EntityData e, LightProbe probe, MeshOptions.View view, Mesh out) {
        JsonObject nbt = e.data();
        boolean glow = e.type().endsWith("glow_item_frame");
        // A missing Facing defaults to 2, which is NORTH in FACING; floorMod keeps any value
        // inside the array, e.g. -1 becomes 5, EAST.
        Face face = FACING[Math.floorMod(Json.integer(nbt, "Facing", 2), 6)];
        ItemStack item = ItemStack.parse(nbt.get("Item"));
        // Only filled_map items take the map path; a null stack means an empty frame.
        boolean hasMap = item != null && item.id().equals("minecraft:filled_map");
        boolean invisible = Json.bool(nbt, "Invisible", false);
        ItemLight light = ItemLight.at(probe, e.x(), e.y(), e.z());
        if (glow) {
            light = light.glowing(5);
        }
        // The pose moves 0.46875 blocks along the face's direction components, so NORTH or SOUTH
        // shift only along z.
        PoseStack pose = PoseStack.at(e.x(), e.y(), e.z()).translate(face.dx * 0.46875, face.dy * 0.46875, face.dz * 0.46875);
        // Wall faces turn about y by 180 minus yRot; floor and ceiling faces tip about x by -90
        // times dy, so UP (dy 1) gives -90 and DOWN gives 90, then turn 180 about y.
        if (face.dy == 0) {
            pose.rotateYDegrees(180.0F - yRot(face));
        } else {
            pose.rotateXDegrees(-90 * face.dy).rotateYDegrees(180.0);
        }

        boolean did = false;
        if (!invisible) {
            String frameModel = ("block/") + (glow ? "glow_item_frame" : "item_frame") + (hasMap ? "_map" : "");
            // The frame draws from a copy shifted by -0.5 on each axis, so the shift never reaches
            // the pose the item uses below.
            did = items.renderModel(frameModel, pose.copy().translate(-0.5, -0.5, -0.5), light, out);
        }
        if (item == null) {
            return did;
        }
        ItemLight itemLight = glow ? ItemLight.FULL : light;
        // pose itself is changed from here on, since the frame already drew from its own copy; the
        // item sits 0.4375 out, or 0.5 when the frame is invisible.
        PoseStack at = pose.translate(0.0, 0.0, invisible ? 0.5 : 0.4375);
        int rotation = Json.integer(nbt, "ItemRotation", 0);
        if (hasMap) {
            // Maps take four 90-degree steps, so ItemRotation 3 turns 270 degrees; the 1/128 scale
            // makes the 128-unit map square one block, and the -64 shift centres it.
            at.rotateZDegrees(Math.floorMod(rotation, 4) * 2 * 45.0).rotateZDegrees(180.0).scale(0.0078125).translate(-64.0F, -64.0F, 0.0F).translate(0.0F, 0.0F, -1.0F);
            return drawMap(at, itemLight, out) || did;
        }
        // Other items take eight 45-degree steps at half scale, e.g. ItemRotation 10 becomes 2 and
        // turns 90 degrees.
        at.rotateZDegrees(Math.floorMod(rotation, 8) * 45.0).scale(0.5);
        return items.render(item, DisplayContext.FIXED, at, itemLight, out) || did;
    }

    /** Draws the blank map background for a map item on the frame face. */
    private boolean drawMap(PoseStack at, ItemLight light, Mesh out) {
        if (blankMap.isEmpty()) {
            return false;
        }
        float z = -0.01F;
        // One 128 by 128 quad at z -0.01, with UVs spanning the whole texture from corner to
        // corner.
        new QuadWriter().light(light.sky(), light.block()).quad(out, at, new float[]{0.0F, 128.0F, z, 128.0F, 128.0F, z, 128.0F, 0.0F, z, 0.0F, 0.0F, z}, new float[]{0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F}, 1.0F, new Surface(blankMap.get(), Layer.SOLID, 0xFFFFFF, 0, false, false));
        return true;
    }

    /** The frame's yaw for a horizontal facing. */
    static float yRot(Face facing) {
        // SOUTH and the vertical faces fall to 0; render calls this only for faces with dy of 0.
        return switch (facing) {
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }
}
