/*
 * Groups the host callbacks the meshing calls for fluids, block entities and entities. Entity
 * passes form a chain: each one is tried in list order until one reports that it handled the
 * entity.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.util.List;

/**
 * The non-block parts the meshing backend needs from the host: fluids,
 * block entities and entities.
 */
public record MeshPasses(FluidPass fluids, BlockEntityPass blockEntities, List<EntityPass> entities) {
	@FunctionalInterface
	public interface FluidPass {
		/** Writes the fluid quads of one block. */
		void fluid(RenderWorld world, LightProbe light, int x, int y, int z, String state, Mesh out);
	}

	@FunctionalInterface
	public interface BlockEntityPass {
		/**
		 * Receives the block entity's data together with the block state string at its position.
		 */
		void blockEntity(RenderWorld world, LightProbe light, BlockEntityData entity, String state, Mesh out);
	}

	/**
	 * Meshes one entity into {@code out}; returns {@code true} when the pass
	 * handled the entity and {@code false} to let the next
	 * {@link EntityPass} try. {@code view} holds the camera's yaw and pitch.
	 */
	@FunctionalInterface
	public interface EntityPass {
		boolean entity(RenderWorld world, LightProbe light, EntityData entity, MeshOptions.View view, Mesh out);
	}

	/**
	 * The fluid and block-entity passes write nothing, and the entity list is empty.
	 */
	public static final MeshPasses NONE = new MeshPasses((world, light, x, y, z, state, out) -> {}, (world, light, entity, state, out) -> {}, List.of());

	public MeshPasses {
		// List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list never
		// reach the passes. It rejects a null list or null elements.
		entities = List.copyOf(entities);
	}
}
