/*
 * Builds one set of renderers from an asset store and hands them out as MeshPasses. The block
 * models are baked first, because the item renderer resolves models through them, and every other
 * renderer is wired with that item renderer, the baked models or both. The skin cache serves both
 * the player skins on block entities and the entity skins. passes wraps the fluid and block-entity
 * renderers and three entity renderers as lambdas. Only the entity passes are filtered by the
 * player and non-player toggles.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.entity.EntityRenderers;
import eu.mc.sync.logic.services.timelapse.render.entity.ItemHeldRenderer;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshPasses;
import eu.mc.sync.logic.services.timelapse.render.model.BlockModels;
import eu.mc.sync.logic.services.timelapse.render.object.BlockDrawer;
import eu.mc.sync.logic.services.timelapse.render.object.ObjectRenderers;
import eu.mc.sync.logic.services.timelapse.render.skin.PlayerSkins;
import eu.mc.sync.logic.services.timelapse.render.skin.SkinCache;
import eu.mc.sync.logic.services.timelapse.render.special.BlockEntityRenderers;
import eu.mc.sync.logic.services.timelapse.render.special.FluidRenderer;

import java.util.List;

/**
 * Wires one set of mesh renderers from one asset store and turns them into the
 * scene passes for given entity toggles. The block models are baked once and
 * shared by the item, fluid, entity and object renderers.
 */
final class MeshRenderers {
    private final BlockModels blocks;
    private final FluidRenderer fluids;
    private final BlockEntityRenderers blockEntities;
    private final EntityRenderers mobs;
    private final ObjectRenderers objects;

    MeshRenderers(Assets assets, SkinCache skins) {
        this.blocks = BlockModels.bake(assets);
        ItemRenderer items = new ItemRenderer(assets, blocks::forModel);
        this.blockEntities = new BlockEntityRenderers(assets, items, new PlayerSkins(assets, skins));
        // The fluid renderer asks the baked models which faces of a given state are opaque.
        this.fluids = new FluidRenderer(assets, state -> blocks.forState(state).opaqueFaces());
        this.mobs = new EntityRenderers(assets, new ItemHeldRenderer(items, new BlockDrawer(blocks, items)), skins::skin);
        this.objects = new ObjectRenderers(assets, items, blocks);
    }

    /** the baked block models */
    BlockModels blocks() { return blocks; }

    /** the scene passes over these baked models for one set of entity toggles */
    MeshPasses passes(boolean entities, boolean players) {
        // The leash is drawn for shown entities, but this pass always returns false. The mob and
        // object passes return their renderer's result for shown entities and false otherwise. The
        // list order is leash, mob, then object.
        MeshPasses.EntityPass lead = (world, light, entity, view, out) -> {
            if (shown(entity, entities, players)) objects.leash(world, entity, out, light);
            return false;
        };
        MeshPasses.EntityPass mob = (world, light, entity, view, out) -> shown(entity, entities, players)
                && mobs.render(entity, out, light, world.gameTick());
        MeshPasses.EntityPass object = (world, light, entity, view, out) -> shown(entity, entities, players)
                && objects.render(entity, out, light, view);
        // The fluid and block-entity passes ignore the toggles and always render, receiving the
        // world's game tick or its light.
        return new MeshPasses((world, light, x, y, z, state, out) -> fluids.render(world, x, y, z, state, out, light),
                (world, light, data, state, out) -> blockEntities.render(data, state, out, light, world.gameTick()),
                List.of(lead, mob, object));
    }

    /**
     * Players follow the players toggle and every other type follows the entities toggle. For
     * example, passes(false, true) hides mobs and objects but keeps players.
     */
    private static boolean shown(EntityData entity, boolean entities, boolean players) {
        return "minecraft:player".equals(entity.type()) ? players : entities;
    }
}
