/*
 * Routes each entity to a renderer chosen by its type path, and one renderer instance can serve
 * several related types. The constructor builds a single BlockDrawer and shares it among falling
 * blocks, displays and vehicles. Each renderer is registered under every type name it serves.
 * Vehicle types are not in the map; they are matched by name pattern only after the map lookup
 * fails. Leads use their own entry point, which delegates to a leash renderer built on the
 * model-object renderer.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshOptions;
import eu.mc.sync.logic.services.timelapse.render.model.BlockModels;

import java.util.HashMap;
import java.util.Map;

/** Distributes entity rendering to the specialist renderer for its type. */
public final class ObjectRenderers {

    /**
     * Keys are type paths without a namespace, as returned by Ids.path. Several keys can share one
     * instance; for example, both frame types map to the same ItemFrames.
     */
    private final Map<String, ObjectRenderer> byType = new HashMap<>();
    private final Vehicles vehicles;
    private final Leashes leashes;

    /** Registers the renderers implemented for supported entity types. */
    public ObjectRenderers(Assets assets, ItemRenderer items, BlockModels blocks) {
        BlockDrawer blockDrawer = new BlockDrawer(blocks, items);

        ItemFrames itemFrames = new ItemFrames(assets, items);
        byType.put("item_frame", itemFrames);
        byType.put("glow_item_frame", itemFrames);
        byType.put("painting", new Paintings(assets));
        byType.put("armor_stand", new ArmorStands(assets, items));
        DroppedItems dropped = new DroppedItems(items);
        byType.put("item", dropped);
        byType.put("ominous_item_spawner", dropped);
        FallingBlocks falling = new FallingBlocks(blockDrawer);
        byType.put("falling_block", falling);
        byType.put("tnt", falling);
        Displays displays = new Displays(items, blockDrawer, new TextDisplays(assets));
        byType.put("block_display", displays);
        byType.put("item_display", displays);
        byType.put("text_display", displays);
        ModelObjects models = new ModelObjects(assets);
        byType.put("end_crystal", models);
        byType.put("leash_knot", models);
        // Leashes reuses the renderer registered for end_crystal and leash_knot instead of
        // building its own.
        leashes = new Leashes(models);
        vehicles = new Vehicles(assets, blockDrawer);
    }

    /** Draws the lead attached to the given entity. */
    public boolean leash(RenderWorld world, EntityData holder, Mesh out, LightProbe light) {
        return leashes.render(world, holder, light, out);
    }

    /** Draws one entity and returns whether a type-specific renderer handled it. */
    public boolean render(EntityData entity, Mesh out, LightProbe light) {
        return render(entity, out, light, null);
    }

    /**
     * The map is checked first, so an exact registration wins over the vehicle name patterns. The
     * three-argument overload passes a null view.
     */
    public boolean render(EntityData entity, Mesh out, LightProbe light, MeshOptions.View view) {
        String type = Ids.path(entity.type());
        ObjectRenderer renderer = byType.get(type);
        if (renderer == null && Vehicles.handles(type)) renderer = vehicles;
        // Short-circuiting keeps a null renderer from being called. False means either that no
        // renderer matched or that the renderer declined the entity.
        return renderer != null && renderer.render(entity, light, view, out);
    }
}
