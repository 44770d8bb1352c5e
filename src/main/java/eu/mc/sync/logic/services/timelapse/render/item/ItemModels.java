/*
 * Turns a model id into a Baked model and memoizes the result per namespaced id, with failures
 * kept as empty Optionals. Generated models are built by extruding each layerN texture in index
 * order. Other models take their quads from the ModelQuads source. Each Baked keeps its raw
 * display JSON and derives a PoseStack per display context on first use, caching it in its own
 * concurrent map. Texture layers are cached separately, keyed by texture id and forced flag.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Item models, baked once per id and cached. */
final class ItemModels {

    /** One baked model: its quads plus the display transforms a holder's context applies. */
    record Baked(List<BakedQuad> quads, Map<DisplayContext, JsonObject> display,
                 Map<DisplayContext, PoseStack> transforms) {

        /**
         * Used by ItemRenderer when a part's model does not load; with no display entries, every
         * context resolves to a fresh identity PoseStack.
         */
        static final Baked EMPTY = new Baked(List.of(), Map.of());

        Baked(List<BakedQuad> quads, Map<DisplayContext, JsonObject> display) {
            // A concurrent map, because one Baked, EMPTY above all, may be asked for transforms
            // from several threads.
            this(quads, display, new ConcurrentHashMap<>());
        }

        /** The context's display matrix, built once and cached. Axes mirror for the left hand. */
        PoseStack transform(DisplayContext context) {
            // ConcurrentHashMap.computeIfAbsent runs compute at most once per context and returns
            // the same PoseStack afterwards.
            return transforms.computeIfAbsent(context, this::compute);
        }

        /** A missing left-hand entry falls back to the right-hand one. */
        private PoseStack compute(DisplayContext context) {
            JsonObject t = display.get(context);
            // Only the two left-hand contexts borrow from their right-hand entries; any other
            // missing context yields identity.
            if (t == null && context == DisplayContext.THIRD_PERSON_LEFT_HAND)
                t = display.get(DisplayContext.THIRD_PERSON_RIGHT_HAND);
            else if (t == null && context == DisplayContext.FIRST_PERSON_LEFT_HAND)
                t = display.get(DisplayContext.FIRST_PERSON_RIGHT_HAND);
            if (t == null) return new PoseStack();

            // Rotation and translation get 0 as their fallback and scale gets 1.
            float[] rotation = Json.triple(t.get("rotation"), 0);
            float[] translation = Json.triple(t.get("translation"), 0);
            float[] scale = Json.triple(t.get("scale"), 1);

            int flip = context.leftHand() ? -1 : 1;
            // Translation is converted from sixteenths of a block and clamped to ±5: a value of 40
            // gives 2.5, while 100 gives 6.25 and is cut to 5. X is negated for the left hand.
            PoseStack m = PoseStack.at(
                    flip * clamp(translation[0] / 16, 5),
                    clamp(translation[1] / 16, 5),
                    clamp(translation[2] / 16, 5));
            // Negating the y and z angles along with the x translation mirrors the right-hand pose
            // across the x = 0 plane.
            m.rotateXyzDegrees(rotation[0], flip * rotation[1], flip * rotation[2]);
            // Each scale axis is clamped to ±4; a negative scale survives the clamp and flips that
            // axis.
            m.scale(clamp(scale[0], 4), clamp(scale[1], 4), clamp(scale[2], 4));
            // Applied after the scale, so right_rotation turns the already scaled model.
            if (t.has("right_rotation")) {
                float[] r = Json.triple(t.get("right_rotation"), 0);
                m.rotateXyzDegrees(r[0], flip * r[1], flip * r[2]);
            }
            return m;
        }

        private static float clamp(float v, float limit) {
            return Math.max(-limit, Math.min(limit, v));
        }
    }

    private final Assets assets;
    private final ModelQuads elements;
    /**
     * Failed loads are stored as empty Optionals, so a missing id is not looked up again.
     */
    private final Map<String, Optional<Baked>> cache = new ConcurrentHashMap<>();
    /**
     * Keyed by texture id with "!" appended when forced, so both variants of one texture can be
     * cached.
     */
    private final Map<String, Layer> layers = new ConcurrentHashMap<>();

    ItemModels(Assets assets, ModelQuads elements) {
        this.assets = assets;
        this.elements = elements;
    }

    Optional<Baked> get(String id) {
        // Namespacing the key first lets bare and namespaced spellings of one id share an entry.
        return cache.computeIfAbsent(Ids.namespaced(id), this::bake);
    }

    private Optional<Baked> bake(String id) {
        Optional<ModelFile> loaded = ModelFile.load(assets, id);
        if (loaded.isEmpty()) return Optional.empty();
        ModelFile file = loaded.get();

        List<BakedQuad> quads = new ArrayList<>();
        if (file.generated()) {
            // "generated" models carry their look as flat layer textures rather than elements.
            for (int i = 0; file.textures().containsKey("layer" + i); i++) {
                // One-element out-parameter that file.texture can set to report the forced flag.
                boolean[] forced = {false};
                String texture = file.texture("#layer" + i, forced);
                // A layer whose texture does not resolve is skipped but keeps its index, so later
                // layers still pass their own i.
                Optional<Texture> sprite = texture == null ? Optional.empty() : assets.texture(texture);
                if (sprite.isPresent()) {
                    ItemExtruder.extrude(sprite.get(), i, layer(sprite.get(), forced[0]), quads);
                }
            }
        } else {
            // Other models carry their own elements.
            quads.addAll(elements.forModel(id));
        }

        Map<DisplayContext, JsonObject> display = new EnumMap<>(DisplayContext.class);
        for (Map.Entry<String, JsonObject> e : file.display().entrySet()) {
            DisplayContext context = DisplayContext.byKey(e.getKey());
            // Display keys that byKey maps to NONE are dropped.
            if (context != DisplayContext.NONE) display.put(context, e.getValue());
        }
        // List.copyOf freezes the quads so the cached model cannot be altered by callers.
        return Optional.of(new Baked(List.copyOf(quads), display));
    }

    /** The texture's baked layer, cached per texture and forced flag. */
    private Layer layer(Texture texture, boolean forced) {
        return layers.computeIfAbsent(texture.id() + (forced ? "!" : ""),
                k -> TextureLayers.of(texture, forced));
    }
}
