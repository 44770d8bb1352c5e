/*
 * Draws boats and rafts from a model layer chosen by wood type, and minecarts from one shared
 * model plus an optional block carried inside. Types are told apart by name suffix, both in the
 * static handles check the dispatcher uses and in render. Both paths build a pose raised by 0.375
 * and turned by the yaw, and they mirror it with a negative scale for the model. Each path returns
 * false without drawing when its model layer or texture is missing. Light is sampled once, half a
 * block above the entity.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshOptions;
import eu.mc.sync.logic.services.timelapse.render.part.ModelDrawer;
import eu.mc.sync.logic.services.timelapse.render.part.ModelLayers;
import eu.mc.sync.logic.services.timelapse.render.part.ModelPart;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.Map;
import java.util.Optional;

/** Draws boats, rafts, minecarts, and their contained block display. */
final class Vehicles implements ObjectRenderer {

    /**
     * Default carried block per minecart type: index 0 is the block state and index 1 is the
     * display offset in sixteenths, used when the data gives none. A plain minecart has no entry.
     */
    private static final Map<String, Object[]> CONTENT = Map.of(
            "chest_minecart", new Object[] {"minecraft:chest[facing=north,type=single,waterlogged=false]", 8},
            "furnace_minecart", new Object[] {"minecraft:furnace[facing=north,lit=false]", 6},
            "tnt_minecart", new Object[] {"minecraft:tnt[unstable=false]", 6},
            "hopper_minecart", new Object[] {"minecraft:hopper[enabled=true,facing=down]", 1},
            "spawner_minecart", new Object[] {"minecraft:spawner", 6},
            "command_block_minecart", new Object[] {"minecraft:command_block[conditional=false,facing=north]", 6});

    private final Assets assets;
    private final BlockDrawer blocks;
    private final ModelLayers models;

    Vehicles(Assets assets, BlockDrawer blocks) {
        this.assets = assets;
        this.blocks = blocks;
        this.models = ModelLayers.of(assets);
    }

    static boolean handles(String type) {
        // A plain minecart is matched exactly, because it has no underscore suffix.
        return type.endsWith("_boat") || type.endsWith("_raft") || type.equals("minecart") || type.endsWith("_minecart");
    }

    @Override
    public boolean render(EntityData entity, LightProbe light, MeshOptions.View view, Mesh out) {
        String type = Ids.path(entity.type());
        ItemLight itemLight = ItemLight.at(light, entity.x(), entity.y() + 0.5, entity.z());
        // The minecart suffix covers both a plain minecart and the _minecart variants.
        return type.endsWith("minecart") ? minecart(type, entity, itemLight, light, out)
                : boat(type, entity, itemLight, out);
    }

    private boolean boat(String type, EntityData entity, ItemLight light, Mesh out) {
        // _chest_ anywhere in the type is checked before the raft and boat suffixes.
        boolean chest = type.contains("_chest_");
        // The wood is everything before the marker: oak_chest_boat gives oak and bamboo_raft gives
        // bamboo.
        String wood = type.substring(0, type.indexOf(chest ? "_chest_" : (type.endsWith("_raft") ? "_raft" : "_boat")));
        String layer = (chest ? "chest_boat/" : "boat/") + wood;
        Optional<ModelPart> model = models.get(layer);
        Optional<Texture> texture = assets.texture("entity/" + layer);
        if (model.isEmpty() || texture.isEmpty()) return false;
        PoseStack pose = PoseStack.at(entity.x(), entity.y(), entity.z());
        // The order is lift, yaw, a mirror on x and y, then a final quarter turn.
        pose = pose.translate(0.0, 0.375, 0.0).rotateYDegrees(180.0F - entity.yaw())
                .scale(-1.0F, -1.0F, 1.0F).rotateYDegrees(90.0);
        new ModelDrawer().draw(model.get(), Posing.REST, pose, Surface.cutout(texture.get()),
                light.sky(), light.block(), out, null);
        return true;
    }

    private boolean minecart(String type, EntityData entity, ItemLight light, LightProbe probe, Mesh out) {
        Optional<ModelPart> model = models.get("minecart");
        Optional<Texture> texture = assets.texture("entity/minecart/minecart");
        if (model.isEmpty() || texture.isEmpty()) return false;
        PoseStack pose = PoseStack.at(entity.x(), entity.y(), entity.z()).translate(0.0, 0.375, 0.0)
                .rotateYDegrees(180.0F - entity.yaw()).rotateZDegrees(-entity.pitch());

        JsonObject data = entity.data();
        Object[] content = CONTENT.get(type);
        // A DisplayState in the data overrides the table default, so a plain minecart carries a
        // block only when the data supplies one.
        String state = BlockDrawer.state(data.get("DisplayState"));
        if (state == null && content != null) state = (String) content[0];
        if (state != null) {
            // The offset defaults to 6 when the type has no table entry, and DisplayOffset from
            // the data overrides either default.
            int offset = Json.integer(data, "DisplayOffset", content == null ? 6 : (int) content[1]);
            // Copying keeps the block's scale and translation off the pose used later for the cart
            // body. The rise (offset - 8)/16 is applied after the 0.75 scale: 8 gives 0, 6 gives
            // -0.125 and the hopper's 1 gives -0.4375.
            PoseStack blockPose = pose.copy().scale(0.75).translate(-0.5, (offset - 8) / 16.0, 0.5)
                    .rotateYDegrees(90.0);
            // The carried block goes into the same mesh before the cart body is drawn.
            blocks.draw(state, blockPose, light, probe, out);
        }
        new ModelDrawer().draw(model.get(), Posing.REST, pose.scale(-1.0F, -1.0F, 1.0F),
                Surface.cutout(texture.get()), light.sky(), light.block(), out, null);
        return true;
    }
}
