/*
 * Tells from a block state's text alone how a block takes space, for code that has no block models
 * at hand: the surface capture, the light detail and the scene scans. A block is open when the
 * eye (and light) can pass through or past it: air, see-through blocks such as glass and leaves,
 * and everything that does not fill its whole cube (plants, slabs, stairs, fences, torches...).
 * Liquids are told apart on their own, because captures treat water surfaces differently.
 * Names are matched without namespace, so mod blocks named like vanilla ones are sorted the same.
 */
package eu.mc.sync.logic.services.scene;

import eu.mc.sync.logic.services.timelapse.render.api.BlockState;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Shape classes of block states, by name.
 */
public final class BlockShapes {

    /** Whole blocks that do not fill their cube or let the view through. */
    private static final Set<String> OPEN_IDS = Set.of(
            "air", "cave_air", "void_air", "light", "structure_void", "barrier", "moving_piston",
            "fire", "soul_fire", "cobweb", "scaffolding", "ladder", "lever", "tripwire", "tripwire_hook",
            "iron_bars", "chain", "lantern", "soul_lantern", "bell", "cake", "brewing_stand", "cauldron",
            "water_cauldron", "lava_cauldron", "powder_snow_cauldron", "hopper", "enchanting_table",
            "end_portal_frame", "end_rod", "lightning_rod", "conduit", "beacon", "ice", "frosted_ice",
            "daylight_detector", "stonecutter", "grindstone", "lectern", "composter", "dragon_egg",
            "sea_pickle", "turtle_egg", "sniffer_egg", "frogspawn", "kelp", "kelp_plant", "seagrass",
            "tall_seagrass", "bamboo", "sugar_cane", "cactus", "vine", "glow_lichen", "sculk_vein",
            "nether_portal", "end_portal", "end_gateway", "snow", "farmland", "dirt_path", "honey_block",
            "slime_block", "spawner", "trial_spawner", "vault", "decorated_pot", "flower_pot", "chest",
            "trapped_chest", "ender_chest", "heavy_core", "pointed_dripstone", "big_dripleaf",
            "big_dripleaf_stem", "small_dripleaf", "spore_blossom", "hanging_roots", "mangrove_roots",
            "creaking_heart", "pale_hanging_moss", "resin_clump", "tall_grass", "short_grass", "grass",
            "fern", "large_fern", "dead_bush", "bush", "firefly_bush", "leaf_litter", "cocoa",
            "nether_wart", "sweet_berry_bush", "wheat", "carrots", "potatoes", "beetroots",
            "torchflower_crop", "pitcher_crop", "melon_stem", "pumpkin_stem", "attached_melon_stem",
            "attached_pumpkin_stem", "redstone_wire", "repeater", "comparator", "piston_head");

    /** Families of open blocks, by the shape their name tells. */
    private static final Pattern OPEN_FAMILY = Pattern.compile(
            "(?!(?:muddy_mangrove_roots|sea_lantern|jack_o_lantern)$)"
                    + ".*_(slab|stairs|fence|fence_gate|wall|door|trapdoor|pane|button|pressure_plate|sign|banner"
                    + "|carpet|bed|rail|torch|candle|candle_cake|head|skull|sapling|propagule|flower|tulip"
                    + "|mushroom|fungus|roots|sprouts|vines|vines_plant|coral|coral_fan|coral_wall_fan|leaves"
                    + "|glass|shulker_box|campfire|lantern|chain|bars|anvil|amethyst_bud|cluster|petals"
                    + "|plate|frame|shelf|rod|pot|egg|grate)"
                    + "|potted_.*|glass|rail|torch|candle|anvil|chipped_anvil|damaged_anvil"
                    + "|dandelion|poppy|blue_orchid|allium|azure_bluet|oxeye_daisy|cornflower|lily_of_the_valley"
                    + "|wither_rose|sunflower|lilac|rose_bush|peony|torchflower|pitcher_plant|lily_pad"
                    + "|crimson_roots|warped_roots|nether_sprouts|twisting_vines.*|weeping_vines.*"
                    + "|amethyst_cluster|shulker_box|campfire|azalea|flowering_azalea|.*_sign|.*_hanging_sign");

    private BlockShapes() {
    }

    /**
     * The bare block id: no namespace and no properties, so {@code minecraft:oak_slab[type=top]}
     * gives {@code oak_slab} and {@code mod:chest} gives {@code chest}.
     */
    public static String idOf(String state) {
        return BlockState.parse(state).path();
    }

    /** Whether the state is a liquid block itself, water or lava (waterlogged blocks are not). */
    public static boolean isLiquid(String state) {
        String id = idOf(state);
        return id.equals("water") || id.equals("lava") || id.equals("bubble_column");
    }

    /**
     * Whether the view passes through or past the block: air, see-through blocks and blocks that
     * do not fill their cube. A double slab and a full snow block fill it and are not open.
     */
    public static boolean isOpen(String state) {
        BlockState parsed = BlockState.parse(state);
        String id = parsed.path();
        if (id.endsWith("_slab")) {
            return !"double".equals(parsed.get("type"));
        }
        if (id.equals("snow")) {
            return parsed.getInt("layers", 1) < 8;
        }
        return OPEN_IDS.contains(id) || OPEN_FAMILY.matcher(id).matches();
    }
}
