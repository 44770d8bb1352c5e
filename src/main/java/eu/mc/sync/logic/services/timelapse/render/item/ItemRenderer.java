/*
 * Resolves a stack into parts through its item definition and emits each part's baked quads into a
 * shared Mesh via one QuadWriter carrying the light. A part's pose is the caller's pose, then the
 * model's display transform for the context, then a centring shift, then the part's local
 * transform. Parts marked special go to a SpecialItemModel registered by type instead of drawing
 * quads. The constructor registers shield and trident, and callers may add more. Tint colours are
 * computed per part and matched to quads by tint index.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.QuadWriter;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Renders a held item stack through its item-model definition into a {@link Mesh}. */
public final class ItemRenderer {

    private final Assets assets;
    private final ItemDefinitions definitions;
    private final ItemModels models;
    /**
     * Keyed by Ids.path of the type, so register and the lookup in render normalize the same way.
     */
    private final Map<String, SpecialItemModel> specials = new ConcurrentHashMap<>();

    public ItemRenderer(Assets assets, ModelQuads elements) {
        this.assets = assets;
        this.definitions = new ItemDefinitions(assets);
        this.models = new ItemModels(assets, elements);
        register("shield", new ShieldModel(assets));
        register("trident", new TridentModel(assets));
    }

    /** Adds (or replaces) the special model for a type. */
    public void register(String type, SpecialItemModel model) {
        // A later registration for the same type replaces the earlier one.
        specials.put(Ids.path(type), model);
    }

    /**
     * Appends {@code stack}'s placement parts to {@code out} in the caller's frame, lit by {@code light}.
     * @return true when anything was added
     */
    public boolean render(ItemStack stack, DisplayContext context, PoseStack pose, ItemLight light, Mesh out) {
        // The size is compared at the end, so quads added by special models also count towards the
        // result.
        int before = out.size();
        QuadWriter writer = new QuadWriter().light(light.sky(), light.block());
        for (ItemDefinitions.Part part : parts(stack, context)) {
            // A model that fails to load becomes EMPTY: no quads and an identity display
            // transform, while a special part still renders.
            ItemModels.Baked baked = models.get(part.model()).orElse(ItemModels.Baked.EMPTY);
            // Vertices pass through part.local first, then the centring shift, then the display
            // transform, and last the caller's pose; pose is copied so the caller's stack is left
            // as it was.
            PoseStack at = pose.copy()
                    .multiply(baked.transform(context))
                    // Center the unit-cube model before the display transform applies.
                    .translate(-0.5, -0.5, -0.5)
                    .multiply(part.local());

            // Special parts never draw their baked quads; an unregistered type draws nothing at
            // all.
            if (part.special() != null) {
                SpecialItemModel special = specials.get(Ids.path(Json.string(part.special(), "type", "")));
                if (special != null) special.render(part.special(), stack, at, light, out);
                continue;
            }
            draw(baked.quads(), tints(part.tints(), stack), at, writer, out);
        }
        return out.size() > before;
    }

    /**
     * Appends a bare model in the caller's frame.
     * @return false when the model does not load or has no quads
     */
    public boolean renderModel(String model, PoseStack pose, ItemLight light, Mesh out) {
        Optional<ItemModels.Baked> baked = models.get(model);
        QuadWriter writer = new QuadWriter().light(light.sky(), light.block());
        // No tints are passed, so every quad gets -1, which is masked to white.
        baked.ifPresent(b -> draw(b.quads(), new int[0], pose, writer, out));
        // An empty model also counts as failure, even though it loaded.
        return baked.isPresent() && !baked.get().quads().isEmpty();
    }

    /**
     * The stack's resolved parts. A non-vanilla stack without a definition falls back to its
     * {@code namespace:item/path} model when that model bakes.
     */
    List<ItemDefinitions.Part> parts(ItemStack stack, DisplayContext context) {
        List<ItemDefinitions.Part> parts = new ArrayList<>();
        Optional<JsonObject> root = definitions.definition(stack.id());
        root.ifPresent(node -> definitions.resolve(node, stack, context, new PoseStack(), parts));
        // Only non-vanilla ids without a definition fall back: "mymod:gem" tries the model
        // "mymod:item/gem".
        if (root.isEmpty() && !stack.id().startsWith("minecraft:")) {
            int colon = stack.id().indexOf(':');
            String model = stack.id().substring(0, colon) + ":item/" + stack.id().substring(colon + 1);
            // The fallback part has no tints, no special and an identity local transform.
            if (bakes(model)) parts.add(new ItemDefinitions.Part(model, new JsonArray(), null, new PoseStack()));
        }
        return parts;
    }

    /** Whether the model id bakes at all. */
    boolean bakes(String model) {
        // Asking bakes and caches the model, so the render that follows reuses that result.
        return models.get(model).isPresent();
    }

    private int[] tints(JsonArray sources, ItemStack stack) {
        int[] tints = new int[sources.size()];
        for (int i = 0; i < tints.length; i++) {
            // Each tint source must be a JSON object; the colour for index i lands at tints[i].
            tints[i] = ItemTints.colour(sources.get(i).getAsJsonObject(), stack, assets);
        }
        return tints;
    }

    private static void draw(List<BakedQuad> quads, int[] tints, PoseStack at, QuadWriter writer, Mesh out) {
        for (BakedQuad q : quads) {
            // A negative or out-of-range index gets -1: with one tint, a quad using index 1 is
            // drawn white.
            int tint = q.tintIndex() >= 0 && q.tintIndex() < tints.length ? tints[q.tintIndex()] : -1;
            // The mask strips the alpha byte, so -1 becomes 0xFFFFFF; face shading is on exactly
            // when the quad has a shade face.
            writer.quad(out, at, q.xyz(), q.uv(), 1, new Surface(q.texture(), q.layer(), tint & 0x00FFFFFF,
                    q.emission(), q.shadeFace() != null, false));
        }
    }
}
