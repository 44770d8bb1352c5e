/*
 * Turns full block state strings into BakedBlock models built from the given Assets. entry caches
 * one StateModels per state string. On a miss, resolve parses the state, loads the block's
 * blockstate JSON once per block id, selects its parts and attaches tint layers. StateModels then
 * bakes each distinct variant choice lazily, caches it and shares it across positions. The static
 * culling and offset helpers use none of these caches.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import com.google.gson.JsonElement;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.BlockState;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bakes block states into models from the blockstate definitions, models and textures of
 * the given assets. Definitions and baked models are cached in concurrent maps.
 */
public final class BlockModels {

	private final Assets assets;
	private final ResolvedModel.Loader models;
	private final Textures textures;
	private final VariantBaker variants;
	private final BlockTints tints;

	/** Block id → blockstate definition, empty when the block has none. */
	private final Map<String, Optional<BlockStateDefinition>> definitions = new ConcurrentHashMap<>();
	/** Full state string → its models. */
	private final Map<String, StateModels> states = new ConcurrentHashMap<>();

	private BlockModels(Assets assets) {
		this.assets = assets;
		this.models = new ResolvedModel.Loader(assets);
		this.textures = new Textures(assets);
		this.variants = new VariantBaker(models, textures);
		this.tints = BlockTints.from(assets.dump("blockTints"));
	}

	public static BlockModels bake(Assets assets) {
		return new BlockModels(assets);
	}

	/** Baked model of the state's first variant choice. */
	public BakedBlock forState(String state) {
		return entry(state).first();
	}

	/** Baked model of the state with weighted variants chosen for the given position. */
	public BakedBlock forState(String state, int x, int y, int z) {
		return entry(state).at(x, y, z);
	}

	/** Quads of a single model, unrotated. */
	public List<BakedQuad> forModel(String modelId) {
		return variants.bake(new Variant(Ids.namespaced(modelId), 0, 0, 0, false, 1));
	}

	/** Whether the face of {@code state} is hidden by {@code neighbour}. */
	public static boolean skipsFaceAgainst(String state, String neighbour, Face face) {
		return NeighbourCulling.skips(BlockState.parse(state), BlockState.parse(neighbour), face);
	}

	/** Same check for already parsed states. */
	public static boolean skipsFaceAgainst(BlockState state, BlockState neighbour, Face face) {
		return NeighbourCulling.skips(state, neighbour, face);
	}

	/** Position-dependent offset of the state's block. */
	public static float[] offset(String state, int x, int y, int z) {
		return PlantOffset.of(BlockState.parse(state).block(), x, z);
	}

	/** Offset function for the given block. */
	public static Offset offsetOf(String block) {
		var shift = PlantOffset.of(block);
		// The method reference adapts PlantOffset's shift to the Offset interface, so callers can
		// reuse one shift for many positions.
		return shift::shift;
	}

	/** Writes the offset for a position into an array. */
	@FunctionalInterface
	public interface Offset {

		void at(int x, int z, float[] out);
	}

	/** Textures that could not be found. */
	public Set<String> missingTextures() {
		return textures.missing();
	}

	private StateModels entry(String state) {
		// A plain get serves the common cached case without computeIfAbsent. On a miss,
		// ConcurrentHashMap.computeIfAbsent runs resolve at most once per state string.
		var existing = states.get(state);
		return existing != null ? existing : states.computeIfAbsent(state, this::resolve);
	}

	private StateModels resolve(String text) {
		var state = BlockState.parse(text);
		// A block without a blockstate file caches Optional.empty, so the file is not looked up
		// again. Such a block gets Selection.NONE, which bakes to BakedBlock.EMPTY.
		var definition = definitions.computeIfAbsent(state.block(), block -> load(state)).orElse(null);
		var selection = definition == null ? BlockStateDefinition.Selection.NONE : definition.select(state);
		return new StateModels(state, selection, tints.layers(state));
	}

	private Optional<BlockStateDefinition> load(BlockState state) {
		var json = assets.json(Ids.assetPath(state.block(), "blockstates/", ".json"));
		return json.map(element -> BlockStateDefinition.parse(element.getAsJsonObject()));
	}

	/** Selected parts of one full state and their baked models. */
	private final class StateModels {

		private final BlockState state;
		private final BlockStateDefinition.Selection selection;
		private final List<BakedBlock.Tint> tintLayers;
		/** Some part has more than one weighted variant. */
		private final boolean weighted;
		private final Map<Choice, BakedBlock> baked = new ConcurrentHashMap<>();
		/** Baked models by variant index for a single weighted non-multipart part. */
		private final BakedBlock[] plain;
		/**
		 * Volatile cache in front of baked. Two threads may race to fill it, but computeIfAbsent
		 * hands both the same instance, so the writes agree.
		 */
		private volatile BakedBlock first;

		StateModels(BlockState state, BlockStateDefinition.Selection selection, List<BakedBlock.Tint> tintLayers) {
			this.state = state;
			this.selection = selection;
			this.tintLayers = tintLayers;
			// Without any part that has several variants, every position yields the first choice,
			// and at skips variant picking altogether.
			weighted = selection.parts().stream().anyMatch(part -> part.size() > 1);
			// A single weighted part that is not multipart can be indexed by one variant number,
			// so an array replaces hashing a Choice.
			plain = weighted && !selection.multipart() && selection.parts().size() == 1
					? new BakedBlock[selection.parts().get(0).size()] : null;
		}

		/** Model of the first variant choice. */
		BakedBlock first() {
			var block = first;
			if (block == null) {
				block = baked.computeIfAbsent(new Choice(VariantChoice.first(selection)), this::bake);
				first = block;
			}
			return block;
		}

		/** Model with variants chosen deterministically from the position. */
		BakedBlock at(int x, int y, int z) {
			if (!weighted) {
				return first();
			}
			if (plain == null) {
				// Multipart or several parts: the whole index array is the cache key.
				return baked.computeIfAbsent(new Choice(VariantChoice.at(selection, state, x, y, z)), this::bake);
			}
			var entry = VariantChoice.plain(selection, state, x, y, z);
			var block = plain[entry];
			if (block == null) {
				// The slot is filled from baked, so the array and the map hold the same instance.
				// A racing write only repeats the lookup.
				block = baked.computeIfAbsent(new Choice(new int[]{ entry }), this::bake);
				plain[entry] = block;
			}
			return block;
		}

		private BakedBlock bake(Choice choice) {
			var quads = new ArrayList<BakedQuad>();
			for (var part = 0; part < selection.parts().size(); part++) {
				// choice.indices holds one variant index per part, in the same order as
				// selection.parts().
				for (var quad : variants.bake(selection.parts().get(part).get(choice.indices[part]))) {
					// Quads whose tint layer the block does not tint lose their tint index.
					quads.add(BlockTints.untinted(tintLayers, quad.tintIndex()) && quad.tintIndex() >= 0
							? untinted(quad) : quad);
				}
			}
			// A selection without parts, such as Selection.NONE, or whose variants bake no quads
			// shares the single EMPTY model.
			if (quads.isEmpty()) {
				return BakedBlock.EMPTY;
			}
			// The ambient occlusion flag comes from the first part's chosen variant only. Index 0
			// exists here because an empty selection has already returned.
			return new BakedBlock(
					List.copyOf(quads),
					Occlusion.opaqueFaces(quads),
					Occlusion.occludesAo(state.block(), quads),
					variants.ambientOcclusion(selection.parts().get(0).get(choice.indices[0])),
					BlockTints.primary(tintLayers));
		}

		/** Copy of the quad without a tint index. */
		private BakedQuad untinted(BakedQuad quad) {
			return new BakedQuad(
					quad.xyz(),
					quad.uv(),
					quad.texture(),
					quad.cullFace(),
					quad.lightFace(),
					-1,
					quad.shadeFace(),
					quad.emission(),
					quad.layer());
		}
	}

	/** Variant index per part, compared by content. */
	private record Choice(int[] indices) {

		@Override
		public boolean equals(Object other) {
			// A record compares array components by reference, so these overrides are what make
			// two Choices with equal indices the same map key.
			return other instanceof Choice that && Arrays.equals(indices, that.indices);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(indices);
		}
	}
}
