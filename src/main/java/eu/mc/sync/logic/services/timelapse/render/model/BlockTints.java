/*
 * Builds a table of tint sources per block, one function per tintindex layer, either from a JSON
 * dump or from the built-in table, and resolves that table against block states. from picks the
 * source once. layers then runs every layer function of the state's block to get concrete tints,
 * and untinted and primary read that resolved list by tintindex. Layer functions are built once at
 * load time and shared, so resolving a state only reads properties such as power or age and never
 * touches the JSON again.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.BlockState;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Maps each block to the tint sources of its tintindex layers. The table is read from a client
 * dump when one is present; otherwise a built-in vanilla table is used.
 */
final class BlockTints {

    /**
     * Fixed white counts as no tint in untinted, so a layer equal to WHITE leaves its quads plain;
     * pink_petals and wildflowers use it to keep layer 0 untinted.
     */
    private static final BakedBlock.Tint WHITE =
            new BakedBlock.Tint(BakedBlock.Tint.Kind.FIXED, 0xFFFFFF);

    /** Block id -> one colour source per tintindex layer. */
    private final Map<String, List<Function<BlockState, BakedBlock.Tint>>> byBlock;

    private BlockTints(Map<String, List<Function<BlockState, BakedBlock.Tint>>> byBlock) {
        this.byBlock = byBlock;
    }

    static BlockTints from(Optional<JsonElement> dump) {
        // A dump that is absent or not a JSON object falls back to the vanilla table, but a
        // malformed object inside parse throws instead of falling back.
        return dump.filter(JsonElement::isJsonObject)
                .map(json -> parse(json.getAsJsonObject()))
                .orElseGet(BlockTints::vanilla);
    }

    /** The resolved tint per layer; an empty list means the block is entirely untinted. */
    List<BakedBlock.Tint> layers(BlockState state) {
        // Blocks missing from the table get an empty list, which untinted reads as untinted for
        // every index and primary turns into Tint.NONE.
        List<Function<BlockState, BakedBlock.Tint>> layers = byBlock.get(state.block());

        if (layers == null) {
            return List.of();
        }

        // A fresh list on every call, kept in layer order so that list index equals tintindex.
        List<BakedBlock.Tint> resolved = new ArrayList<>(layers.size());

        for (Function<BlockState, BakedBlock.Tint> layer : layers) {
            resolved.add(layer.apply(state));
        }

        return resolved;
    }

    /** True when a tintindex carries no tint, so its quad bakes plain and untagged. */
    static boolean untinted(List<BakedBlock.Tint> layers, int tintIndex) {
        // Example: pink_petals resolves to [WHITE, grass], so index 0 is untinted and index 1 is
        // not; index -1, which a face gets when it has no tintindex, and any index past the end of
        // the list are untinted too.
        return tintIndex < 0
                || tintIndex >= layers.size()
                || layers.get(tintIndex).equals(WHITE)
                || layers.get(tintIndex).kind() == BakedBlock.Tint.Kind.NONE;
    }

    /** The first tinted layer, or {@link BakedBlock.Tint#NONE} when no layer is tinted. */
    static BakedBlock.Tint primary(List<BakedBlock.Tint> layers) {
        // For pink_petals this skips the WHITE layer 0 and returns the grass layer at index 1.
        for (int index = 0; index < layers.size(); index++) {
            if (!untinted(layers, index)) {
                return layers.get(index);
            }
        }

        return BakedBlock.Tint.NONE;
    }

    private static BlockTints parse(JsonObject json) {
        Map<String, List<Function<BlockState, BakedBlock.Tint>>> byBlock = new HashMap<>();

        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            List<Function<BlockState, BakedBlock.Tint>> layers = new ArrayList<>();

            // Each value must be an array of layer objects, and its order gives the tintindex of
            // each layer.
            for (JsonElement layer : entry.getValue().getAsJsonArray()) {
                layers.add(source(layer.getAsJsonObject()));
            }

            // Block keys pass through Ids.namespaced so they can be looked up by state.block();
            // each layer list is stored as an unmodifiable copy.
            byBlock.put(Ids.namespaced(entry.getKey()), List.copyOf(layers));
        }

        return new BlockTints(byBlock);
    }

    private static Function<BlockState, BakedBlock.Tint> source(JsonObject layer) {
        String kind = layer.get("kind").getAsString();

        // Every kind other than fixed is taken as a Tint.Kind name in upper case, paired with a
        // white colour, so the colour comes from that kind; an unknown name makes valueOf throw.
        if (!kind.equals("fixed")) {
            BakedBlock.Tint biome =
                    new BakedBlock.Tint(BakedBlock.Tint.Kind.valueOf(kind.toUpperCase(Locale.ROOT)), 0xFFFFFF);
            return state -> biome;
        }

        JsonElement color = layer.get("color");

        // A plain string is one colour for every state, written with a one-character prefix before
        // the hex digits, as rgb expects.
        if (color.isJsonPrimitive()) {
            BakedBlock.Tint fixed = fixed(rgb(color.getAsString()));
            return state -> fixed;
        }

        // A colour table keyed by the values of the listed properties; the first entry is the fallback.
        JsonObject choice = color.getAsJsonObject();
        List<String> properties = new ArrayList<>();
        choice.getAsJsonArray("properties").forEach(name -> properties.add(name.getAsString()));

        Map<String, BakedBlock.Tint> values = new HashMap<>();
        BakedBlock.Tint fallback = null;

        for (Map.Entry<String, JsonElement> value : choice.getAsJsonObject("values").entrySet()) {
            BakedBlock.Tint tint = fixed(rgb(value.getValue().getAsString()));
            values.put(value.getKey(), tint);
            // Only the first entry seen, in the JSON object's order, becomes the fallback for
            // states whose key matches no entry; an empty values object falls back to WHITE.
            fallback = fallback == null ? tint : fallback;
        }

        BakedBlock.Tint resolved = fallback == null ? WHITE : fallback;
        return state -> values.getOrDefault(key(state, properties), resolved);
    }

    private static String key(BlockState state, List<String> properties) {
        StringBuilder key = new StringBuilder();

        for (String property : properties) {
            if (key.length() > 0) {
                key.append(',');
            }

            // Keys join the listed properties in list order, so properties [facing, half] on a
            // state with facing north and half top give facing=north,half=top, which must match a
            // value key in the dump exactly; a null property value is appended as the text null.
            key.append(property).append('=').append(state.get(property));
        }

        return key.toString();
    }

    private static BlockTints vanilla() {
        Map<String, List<Function<BlockState, BakedBlock.Tint>>> byBlock = new HashMap<>();
        // One grass function is shared by every grass-tinted block and by the second layer of the
        // petal blocks.
        Function<BlockState, BakedBlock.Tint> grass = biome(BakedBlock.Tint.Kind.GRASS);

        register(byBlock, List.of(grass),
                "large_fern", "tall_grass", "fern", "short_grass", "potted_fern", "bush", "grass_block", "sugar_cane");
        register(byBlock, List.of(state -> WHITE, grass), "pink_petals", "wildflowers");
        register(byBlock, List.of(constant(0xFF619961)), "spruce_leaves");
        register(byBlock, List.of(constant(0xFF80A755)), "birch_leaves");
        register(byBlock, List.of(biome(BakedBlock.Tint.Kind.FOLIAGE)),
                "oak_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "vine", "mangrove_leaves");
        register(byBlock, List.of(biome(BakedBlock.Tint.Kind.DRY_FOLIAGE)), "leaf_litter");

        register(byBlock, List.of(biome(BakedBlock.Tint.Kind.WATER)),
                "water_cauldron", "water", "bubble_column");

        // Redstone wire and stems compute their colour per state from a numeric property, and a
        // missing property counts as 0.
        register(byBlock, List.of(state -> fixed(redstone(power(state, "power")))), "redstone_wire");
        register(byBlock, List.of(constant(0xFFE0C71C)), "attached_melon_stem", "attached_pumpkin_stem");
        register(byBlock, List.of(state -> {
            int age = power(state, "age");
            // Age 0 gives pure green 0x00FF00; age 7 gives red 224, green 199 and blue 28, the
            // same colour as the attached stems.
            return fixed((age * 32) << 16 | (255 - age * 8) << 8 | age * 4);
        }), "melon_stem", "pumpkin_stem");
        register(byBlock, List.of(constant(0xFF208030)), "lily_pad");

        return new BlockTints(byBlock);
    }

    private static void register(Map<String, List<Function<BlockState, BakedBlock.Tint>>> byBlock,
            List<Function<BlockState, BakedBlock.Tint>> layers, String... blocks) {
        for (String block : blocks) {
            // The same list instance is shared by every block passed in one call, and each name is
            // stored with the minecraft: prefix.
            byBlock.put("minecraft:" + block, layers);
        }
    }

    /** The redstone wire colour for a power level from 0 to 15. */
    static int redstone(int power) {
        // Power 0 gives level 0, a red of floor(0.3 * 255) = 76 and no green or blue; power 15
        // gives a red of 255 and a blue of 0, because 0.6 - 0.7 clamps to 0.
        float level = power / 15.0F;
        float red = level * 0.6F + (level > 0.0F ? 0.4F : 0.3F);
        float green = Math.clamp(level * level * 0.7F - 0.5F, 0.0F, 1.0F);
        float blue = Math.clamp(level * level * 0.6F - 0.7F, 0.0F, 1.0F);
        return channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    private static int channel(float value) {
        // Floors rather than rounds, so 0.3 gives 76 and not 77.
        return (int) Math.floor(value * 255.0F);
    }

    private static int power(BlockState state, String property) {
        String value = state.get(property);
        // An absent property reads as 0, and a non-numeric value makes parseInt throw.
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static Function<BlockState, BakedBlock.Tint> biome(BakedBlock.Tint.Kind kind) {
        BakedBlock.Tint tint = new BakedBlock.Tint(kind, 0xFFFFFF);
        return state -> tint;
    }

    private static Function<BlockState, BakedBlock.Tint> constant(int argb) {
        BakedBlock.Tint tint = fixed(argb);
        return state -> tint;
    }

    private static BakedBlock.Tint fixed(int rgb) {
        // Masks to 24 bits, so the alpha byte of the ARGB constants is dropped.
        return new BakedBlock.Tint(BakedBlock.Tint.Kind.FIXED, rgb & 0xFFFFFF);
    }

    private static int rgb(String hex) {
        // Drops the first character, so #FF0000 parses to 0xFF0000.
        return Integer.parseInt(hex.substring(1), 16);
    }
}
