/*
 * Renderers for the smaller block entities: the bell, the conduit's shell, decorated pots with
 * their sherds, copper golem statues, and the book on enchanting tables and lecterns. Each one
 * places an entity model layer from the dump with its texture, at the pose the game's own
 * renderer builds. Animation keeps to what a still frame shows: the conduit as an inactive
 * shell, the enchanting table's book closed and slowly turning with the tick, the lectern's book
 * open. The draw helpers take a base pose, so the item forms in SpecialItems draw the same models.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.HashMap;
import java.util.Map;

/** Bells, conduits, decorated pots, copper golem statues and books. */
final class Ornaments {

    private static final String BOOK = "minecraft:book#main";
    private static final String BOOK_TEXTURE = "entity/enchanting_table_book";
    /** The sides of a pot in the order its sherd list names them. */
    private static final String[] POT_SIDES = {"back", "left", "right", "front"};

    private Ornaments() {
    }

    /** The yaw of a horizontal facing in degrees: south 0, west 90, north 180, east 270. */
    static float yRot(String facing) {
        return switch (facing) {
            case "west" -> 90F;
            case "north" -> 180F;
            case "east" -> 270F;
            default -> 0F;
        };
    }

    /** The bell body; its model already hangs it in the block, so it needs no pose of its own. */
    static Renderer bell(Models models) {
        return (data, state, out) -> draw(models, "minecraft:bell#main", models.texture("entity/bell/bell_body"),
                Posing.REST, new PoseStack(), out);
    }

    /** The conduit, as the shell it shows while inactive. */
    static Renderer conduit(Models models) {
        return (data, state, out) -> drawConduit(models, new PoseStack(), out);
    }

    /** The conduit shell, centred in the block space of {@code base}. */
    static void drawConduit(Models models, PoseStack base, BlockEntityOutput out) {
        draw(models, "minecraft:conduit_shell#main", models.texture("entity/conduit/base"), Posing.REST,
                base.copy().translate(0.5, 0.5, 0.5), out);
    }

    /** A decorated pot turned to its facing, sides from the {@code sherds} list. */
    static Renderer decoratedPot(Models models) {
        return (data, state, out) -> drawPot(models, data.get("sherds"), new PoseStack()
                .translate(0.5, 0, 0.5).rotateYDegrees(180 - yRot(state.get("facing", "north"))).translate(-0.5, 0, -0.5), out);
    }

    /**
     * The pot at {@code base}: neck, top and bottom in the base texture, and each side in the
     * pattern of the sherd the list names for it ({@code [back, left, right, front]}), plain where
     * it names none or a brick.
     */
    static void drawPot(Models models, JsonElement sherds, PoseStack base, BlockEntityOutput out) {
        draw(models, "minecraft:decorated_pot_base#main", models.texture("entity/decorated_pot/decorated_pot_base"),
                Posing.REST, base, out);
        JsonArray list = sherds != null && sherds.isJsonArray() ? sherds.getAsJsonArray() : new JsonArray();
        Map<String, Surface> sides = new HashMap<>();
        for (int i = 0; i < POT_SIDES.length; i++) {
            String item = i < list.size() ? Json.string(list.get(i)) : null;
            Texture texture = sherdTexture(models, item);
            if (texture != null) sides.put(POT_SIDES[i], Surface.cutout(texture));
        }
        models.layer("minecraft:decorated_pot_sides#main").ifPresent(model -> out.model(model, Posing.REST, base, sides::get));
    }

    /** A sherd item's pattern texture: {@code angler_pottery_sherd} shows {@code angler_pottery_pattern}. */
    private static Texture sherdTexture(Models models, String item) {
        String path = item == null ? "" : Ids.path(item);
        if (path.endsWith("_sherd")) {
            Texture pattern = models.texture("entity/decorated_pot/" + path.substring(0, path.length() - "_sherd".length()) + "_pattern");
            if (pattern != null) return pattern;
        }
        return models.texture("entity/decorated_pot/decorated_pot_side");
    }

    /** A copper golem statue in its pose and weathering, turned to its facing. */
    static Renderer copperGolemStatue(Models models) {
        return (data, state, out) -> {
            String block = state.path().startsWith("waxed_") ? state.path().substring("waxed_".length()) : state.path();
            // exposed_copper_golem_statue is drawn with exposed_copper_golem, the plain statue with copper_golem.
            String weathering = block.substring(0, block.length() - "copper_golem_statue".length());
            PoseStack base = new PoseStack().translate(0.5, 0, 0.5).rotateYDegrees(180 - yRot(state.get("facing", "north")));
            drawStatue(models, state.get("copper_golem_pose", "standing"),
                    models.texture("entity/copper_golem/" + weathering + "copper_golem"), base, out);
        };
    }

    /**
     * The golem model of a statue pose, standing on the floor of {@code base} and facing along its
     * +z, flipped into model space as entities are.
     */
    static void drawStatue(Models models, String pose, Texture texture, PoseStack base, BlockEntityOutput out) {
        String layer = pose.equals("standing") ? "minecraft:copper_golem#main" : "minecraft:copper_golem_" + pose + "#main";
        draw(models, layer, texture, Posing.REST, base.copy().scale(-1F, -1F, 1F).translate(0, -1.501F, 0), out);
    }

    /** The enchanting table's book, closed, bobbing and turning slowly with the tick. */
    static Renderer enchantingTable(Models models) {
        return (data, state, out) -> {
            float time = out.tick();
            PoseStack pose = new PoseStack().translate(0.5, 0.75, 0.5)
                    .translate(0, 0.1 + Math.sin(time * 0.1) * 0.01, 0)
                    .rotateY(-time * 0.02F)
                    .rotateZDegrees(80);
            draw(models, BOOK, models.texture(BOOK_TEXTURE), book(time, 0, 0, 0), pose, out);
        };
    }

    /** The open book on a lectern that holds one, its spine along the lectern's slope. */
    static Renderer lectern(Models models) {
        return (data, state, out) -> {
            if (!state.is("has_book")) return;
            // The book lies across the facing: its clockwise neighbour gives the turn.
            float clockwise = yRot(state.get("facing", "north")) + 90;
            PoseStack pose = new PoseStack().translate(0.5, 1.0625, 0.5)
                    .rotateYDegrees(-clockwise)
                    .rotateZDegrees(67.5)
                    .translate(0, -0.125, 0);
            draw(models, BOOK, models.texture(BOOK_TEXTURE), book(0, 0.1F, 0.9F, 1.2F), pose, out);
        };
    }

    /**
     * The book model's pose for an opening (0 shut), two page flips (0..1) and a time that
     * breathes the cover: lids, pages and flipping pages turn about y, pages slide out by the sine.
     */
    static Posing book(float time, float flip1, float flip2, float open) {
        float angle = (float) ((Math.sin(time * 0.02) * 0.1 + 1.25) * open);
        float slide = (float) Math.sin(angle);
        return new Posing()
                .set("left_lid", 0, (float) Math.PI + angle, 0)
                .set("right_lid", 0, -angle, 0)
                .set("left_pages", 0, angle, 0)
                .set("right_pages", 0, -angle, 0)
                .set("flip_page1", 0, angle - angle * 2 * flip1, 0)
                .set("flip_page2", 0, angle - angle * 2 * flip2, 0)
                .move("left_pages", slide, 0, 0)
                .move("right_pages", slide, 0, 0)
                .move("flip_page1", slide, 0, 0)
                .move("flip_page2", slide, 0, 0);
    }

    /** One model layer at rest under one texture; nothing when either is missing. */
    static void draw(Models models, String layer, Texture texture, Posing posing, PoseStack base, BlockEntityOutput out) {
        if (texture == null) return;
        models.layer(layer).ifPresent(model -> out.model(model, posing, base, Surface.cutout(texture)));
    }
}
