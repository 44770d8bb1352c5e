package eu.mc.sync.logic.services.timelapse.render.object;

import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshOptions;

/**
 * Draws one kind of entity into a mesh.
 */
@FunctionalInterface
interface ObjectRenderer {

    /**
     * Emits the geometry for {@code e} into {@code out}, lit from {@code probe}. Returns whether
     * anything was drawn.
     */
    boolean render(EntityData e, LightProbe probe, MeshOptions.View view, Mesh out);
}
