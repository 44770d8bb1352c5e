/*
 * Registers the item forms of the block entity models on the item renderer, under the type names
 * item definitions give their "special" models: chests, shulker boxes, heads, player heads,
 * banners, beds, conduits, decorated pots, signs and copper golem statues. Each draws through the
 * same helpers the placed blocks use, into an output that carries the item's pose and light, at
 * the pose the game's special item renderers give the model inside the item's unit cube.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.item.SpecialItemModel;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.skin.PlayerSkins;

/** The block entity item models. */
final class SpecialItems {

    /**
     * The floor-head transform an item head uses: the game draws item heads turned half round,
     * the eighth of the sixteen floor rotations.
     */
    private static final String ITEM_HEAD_ROTATION = "8";

    private SpecialItems() {
    }

    /** Registers every block entity item model on {@code items}; {@code skins} may be null. */
    static void register(ItemRenderer items, Models models, Banners banners, PlayerSkins skins) {
        items.register("chest", model((spec, stack, out) -> Containers.drawChest(models, "single",
                models.texture("entity/chest/" + Json.id(spec, "texture", "normal")), new PoseStack(), out)));
        items.register("shulker_box", model((spec, stack, out) -> {
            PoseStack transform = models.transform(Containers.SHULKER, "TRANSFORMATIONS", Json.string(spec, "orientation", "up"));
            if (transform != null) {
                Containers.drawShulkerBox(models, models.texture("entity/shulker/" + Json.id(spec, "texture", "shulker")), transform, out);
            }
        }));
        items.register("head", model((spec, stack, out) -> {
            String kind = Json.string(spec, "kind", "skeleton");
            Texture texture = spec.has("texture") ? models.texture("entity/" + Json.id(spec, "texture", "")) : Heads.textureOf(models, kind);
            head(models, kind, texture, out);
        }));
        items.register("player_head", model((spec, stack, out) -> head(models, "player", skins != null
                ? skins.forProfile(stack.component("profile")).texture() : Heads.textureOf(models, "player"), out)));
        items.register("banner", model((spec, stack, out) -> {
            PoseStack transform = models.transform(Banners.BANNERS, "TRANSFORMATIONS", "freeTransformations", "0");
            if (transform != null) {
                banners.draw(Dye.byName(Json.string(spec, "color", "white"), Dye.WHITE),
                        stack.component("banner_patterns"), false, 0F, transform, out);
            }
        }));
        items.register("bed", model((spec, stack, out) -> bed(models,
                models.texture("entity/bed/" + Json.id(spec, "texture", "white")), out)));
        items.register("conduit", model((spec, stack, out) -> Ornaments.drawConduit(models, new PoseStack(), out)));
        items.register("decorated_pot", model((spec, stack, out) ->
                Ornaments.drawPot(models, stack.component("pot_decorations"), new PoseStack(), out)));
        items.register("standing_sign", model((spec, stack, out) -> SignText.drawBoard(models,
                Json.string(spec, "wood_type", "oak"), true, PoseStack.at(0.5, 0.5, 0.5), out)));
        items.register("hanging_sign", model((spec, stack, out) -> SignText.drawHanging(models,
                Json.string(spec, "wood_type", "oak"), "ceiling_middle", PoseStack.at(0.5, 0.625, 0.5), out)));
        items.register("copper_golem_statue", model((spec, stack, out) -> Ornaments.drawStatue(models,
                Json.string(spec, "pose", "standing"),
                models.texture(Json.string(spec, "texture", "minecraft:textures/entity/copper_golem/copper_golem.png")),
                PoseStack.at(0.5, 0, 0.5).rotateYDegrees(180), out)));
    }

    /** What an item form draws, given the spec, the stack and an output at the item's pose and light. */
    @FunctionalInterface
    private interface Drawing {
        void draw(JsonObject spec, ItemStack stack, BlockEntityOutput out);
    }

    /** A special item model that draws through a block entity output at the item's pose. */
    private static SpecialItemModel model(Drawing drawing) {
        return (JsonObject spec, ItemStack stack, PoseStack pose, ItemLight light, Mesh out) ->
                drawing.draw(spec, stack, new BlockEntityOutput(out, pose, light.sky(), light.block()));
    }

    private static void head(Models models, String kind, Texture texture, BlockEntityOutput out) {
        PoseStack transform = models.transform(Heads.SKULLS, "TRANSFORMATIONS", "freeTransformations", ITEM_HEAD_ROTATION);
        if (transform != null) Heads.draw(models, kind, texture, transform, out);
    }

    /** The head and foot halves of a bed lying along z, head end in the item's cube. */
    private static void bed(Models models, Texture texture, BlockEntityOutput out) {
        for (boolean foot : new boolean[] {false, true}) {
            // Each half is modelled standing up and is laid flat and turned to face south.
            PoseStack piece = PoseStack.at(0, 0.5625, foot ? -1 : 0).rotateXDegrees(90)
                    .translate(0.5, 0.5, 0.5).rotateZDegrees(180).translate(-0.5, -0.5, -0.5);
            Ornaments.draw(models, foot ? "minecraft:bed_foot#main" : "minecraft:bed_head#main", texture, Posing.REST, piece, out);
        }
    }
}
