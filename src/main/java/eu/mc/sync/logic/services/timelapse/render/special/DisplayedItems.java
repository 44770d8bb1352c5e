/*
 * Turns the saved item data of four item-showing blocks into geometry. Each entry method reads its
 * items from the block's JSON data and builds a pose from the block coordinates, the facing and
 * the slot. It then hands the stack to the shared ItemRenderer, which appends quads to the
 * caller's Mesh. Light is sampled once, at the block centre, through ItemLight.at. The shelf path
 * first renders each item into a scratch mesh to find its vertical extent, then shifts the real
 * render by that amount; entries that fail to parse are skipped rather than failing the whole
 * block.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.BlockState;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

/**
 * The block entities that display items: the campfire, the shelf, the
 * brushable block and the vault. All of them draw their items through
 * {@link ItemRenderer}.
 */
final class DisplayedItems {

    /**
     * Used both for the real renders and for the throwaway measuring render in heightOf.
     */
    private final ItemRenderer items;

    DisplayedItems(ItemRenderer items) {
        this.items = items;
    }

    /**
     * Campfire block entity: items lie on the fire, tipped by 90 degrees. The
     * position each item takes is its slot offset from the direction the fire
     * faces.
     */
    void campfire(JsonObject data, BlockState state, int x, int y, int z, Mesh out, LightProbe light) {
        // Unknown facings and "south" both give index 0; the default "north" applies only when the
        // state has no facing at all.
        int facing = horizontalIndex(state.get("facing", "north"));
        // One light sample serves every item on the fire.
        ItemLight lit = ItemLight.at(light, x + 0.5, y + 0.5, z + 0.5);
        for (JsonElement raw : list(data, "Items")) {
            ItemStack stack = ItemStack.parse(raw);
            // A bad entry only drops its own item; the loop carries on with the other slots.
            if (stack == null) {
                continue;
            }
            // The slot is turned by the facing, so the same saved slot lands in a different corner
            // per direction: slot 1 on a west-facing fire (index 1) gives (1 + 1) % 4 = 2, and
            // yRot gives 180 degrees.
            int slot = (slot(raw) + facing) % 4;
            // Order matters: the Y spin and the 90-degree tip are applied before the final shift
            // and scale, so that shift happens in the rotated, tipped frame; reordering the calls
            // would place items elsewhere on the fire.
            PoseStack pose = PoseStack.at(x, y, z)
                    .translate(0.5, 0.44921875, 0.5)
                    .rotateYDegrees(-yRot(slot))
                    .rotateXDegrees(90)
                    .translate(-0.3125, -0.3125, 0)
                    .scale(0.375);
            items.render(stack, DisplayContext.FIXED, pose, lit, out);
        }
    }

    /**
     * Shelf: items in a row, scaled to a quarter, either standing on their
     * bottom (when the shelf asks for bottom alignment) or centred.
     */
    void shelf(JsonObject data, BlockState state, int x, int y, int z, Mesh out, LightProbe light) {
        String facing = state.get("facing", "north");
        double yRot = -Ornaments.yRot(facing);
        // A missing flag means centred items.
        boolean bottom = data.has("align_items_to_bottom") && data.get("align_items_to_bottom").getAsBoolean();
        ItemLight lit = ItemLight.at(light, x + 0.5, y + 0.5, z + 0.5);
        for (JsonElement raw : list(data, "Items")) {
            ItemStack stack = ItemStack.parse(raw);
            if (stack == null) {
                continue;
            }
            // Slots 0, 1 and 2 sit at x offsets -0.3125, 0 and +0.3125 in the shelf's rotated
            // frame; bottom alignment also drops the row by 0.25.
            PoseStack pose = PoseStack.at(x, y, z)
                    .translate(0.5, 0.5, 0.5)
                    .rotateYDegrees(yRot)
                    .translate((slot(raw) - 1) * 0.3125, bottom ? -0.25 : 0, -0.25)
                    .scale(0.25);
            // The item is measured before it is drawn, and an item that produces no geometry is
            // skipped entirely.
            float[] box = heightOf(stack);
            if (box == null) {
                continue;
            }
            // This offset is applied after the 0.25 scale, in the same units as the measured box.
            // Example: with box min -0.2 and max 0.6, bottom alignment gives 0.2, lifting the
            // lowest point onto the pose origin; centring gives 0.2 - 0.4 = -0.2, so the item
            // spans -0.4 to 0.4.
            double offset = -box[0] + (bottom ? 0 : -(box[1] - box[0]) / 2);
            items.render(stack, DisplayContext.ON_SHELF, pose.translate(0, offset, 0), lit, out);
        }
    }

    /** Lowest and highest y of the item as rendered on a shelf with no transform. */
    private float[] heightOf(ItemStack stack) {
        Mesh probe = new Mesh();
        // Identity pose and full light, so only the item's own geometry affects the result; a
        // failed render or an empty mesh gives null.
        if (!items.render(stack, DisplayContext.ON_SHELF, new PoseStack(), ItemLight.FULL, probe) || probe.size() == 0) {
            return null;
        }
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        float[] vertices = probe.vertices();
        // The loop treats size() as a quad count and visits four vertices per quad.
        for (int v = 0; v < probe.size() * 4; v++) {
            // eight floats per vertex, y second
            float vy = vertices[v * 8 + 1];
            min = Math.min(min, vy);
            max = Math.max(max, vy);
        }
        return new float[] { min, max };
    }

    /**
     * The brushable block: the item sits on the struck face, moved outwards
     * as the dusting goes on.
     */
    void brushable(JsonObject data, BlockState state, int x, int y, int z, Mesh out, LightProbe light) {
        // A missing "dusted" counts as 0, which draws nothing.
        int dusted = state.getInt("dusted", 0);
        ItemStack stack = ItemStack.parse(data.get("item"));
        // An item, a positive dust level and a hit direction are all needed before anything is
        // drawn.
        if (dusted <= 0 || stack == null || !data.has("hit_direction")) {
            return;
        }
        // Indexes 0 to 4 map as listed; every other value, including 5, means east.
        String direction = switch (data.get("hit_direction").getAsInt()) {
            case 0 -> "down";
            case 1 -> "up";
            case 2 -> "north";
            case 3 -> "south";
            case 4 -> "west";
            default -> "east";

        };
        // The axes that were not struck stay at the block centre on x and z and at 0 on y.
        float[] t = { 0.5F, 0, 0.5F };
        // The item moves out linearly with the dust level: at dusted 3 the offset is 3 / 10 * 0.75
        // = 0.225, so an east hit puts it at x = 0.73 + 0.225 = 0.955.
        float offset = dusted / 10F * 0.75F;
        switch (direction) {
            case "east" -> t[0] = 0.73F + offset;
            case "west" -> t[0] = 0.25F - offset;
            case "up" -> t[1] = 0.25F + offset;
            case "down" -> t[1] = -0.23F - offset;
            case "north" -> t[2] = 0.25F - offset;
            default -> t[2] = 0.73F + offset;
        }

        // A further quarter turn for east/west hits.
        boolean eastWest = direction.equals("east") || direction.equals("west");
        // The first translate lifts the base by half a block, so the final height is 0.5 + t[1].
        PoseStack pose = PoseStack.at(x, y, z)
                .translate(0, 0.5, 0)
                .translate(t[0], t[1], t[2])
                .rotateYDegrees(75)
                .rotateYDegrees(eastWest ? 90 + 11 : 11)
                .scale(0.5);
        items.render(stack, DisplayContext.FIXED, pose, ItemLight.at(light, x + 0.5, y + 0.5, z + 0.5), out);
    }

    /** Vault: the shared display item floats in the middle. */
    void vault(JsonObject data, int x, int y, int z, Mesh out, LightProbe light) {
        // The item is read from shared_data.display_item; a missing or non-object shared_data
        // draws nothing.
        JsonElement shared = data.get("shared_data");
        ItemStack stack = shared != null && shared.isJsonObject()
                ? ItemStack.parse(shared.getAsJsonObject().get("display_item"))
                : null;
        if (stack == null) {
            return;
        }
        // No rotation or scale here; only the GROUND display context shapes the item.
        PoseStack pose = PoseStack.at(x, y, z).translate(0.5, 0.4, 0.5);
        items.render(stack, DisplayContext.GROUND, pose, ItemLight.at(light, x + 0.5, y + 0.5, z + 0.5), out);
    }

    private static JsonArray list(JsonObject data, String member) {
        // A missing or non-array member gives an empty array, so callers' loops simply draw
        // nothing.
        return data.has(member) && data.get(member).isJsonArray() ? data.getAsJsonArray(member) : new JsonArray();
    }

    private static int slot(JsonElement raw) {
        JsonObject object = raw.getAsJsonObject();
        // A missing Slot counts as 0; the element must be a JSON object for this to succeed.
        return object.has("Slot") ? object.get("Slot").getAsInt() : 0;
    }

    /** South 0, west 1, north 2, east 3. */
    private static int horizontalIndex(String facing) {
        return switch (facing) {
            case "east" -> 3;
            case "north" -> 2;
            case "west" -> 1;
            default -> 0;
        };
    }

    private static float yRot(int horizontalIndex) {
        // Quarter turns in degrees: index 3 gives 270.
        return horizontalIndex * 90;
    }
}
