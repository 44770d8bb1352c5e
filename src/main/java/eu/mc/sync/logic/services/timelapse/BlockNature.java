/*
 * Sorts block states into terrain, natural cover, structure, build markers or plain building. of
 * tries each category in turn: first ground, then cover, then the structure set. After those come
 * marker names for vanilla blocks only, and finally naming conventions that can still make a mod
 * block ground or cover. Earlier categories win any overlap, and isNatural reuses the same
 * classification.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.scene.BlockShapes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Classifies a block state by its id.
 *
 * <ul>
 *   <li>{@link Kind#GROUND} - bare terrain and ores;</li>
 *   <li>{@link Kind#COVER} - plants, fluids and other natural cover;</li>
 *   <li>{@link Kind#BUILT} - everything else;</li>
 *   <li>{@link Kind#MARK} - vanilla blocks that mark a build, such as
 *       workstations, storage, lights and glass;</li>
 *   <li>{@link Kind#STRUCTURE} - cobblestone, paths and farmland.</li>
 * </ul>
 *
 * <p>Ground and cover together are natural ({@link #isNatural}).
 */
public final class BlockNature {

    public enum Kind {
        GROUND, COVER, BUILT, MARK, STRUCTURE
    }

    private static final Set<String> GROUND_IDS = new HashSet<>(Arrays.asList(
            "stone", "deepslate", "granite", "diorite", "andesite", "tuff", "calcite",
            "dirt", "grass_block", "podzol", "mycelium", "coarse_dirt", "rooted_dirt", "mud", "clay",
            "sand", "red_sand", "gravel", "sandstone", "red_sandstone", "terracotta",
            "netherrack", "basalt", "smooth_basalt", "blackstone", "soul_sand", "soul_soil",
            "end_stone", "bedrock", "obsidian", "magma_block", "crimson_nylium", "warped_nylium",
            "suspicious_sand", "suspicious_gravel", "glowstone", "ancient_debris",
            "raw_iron_block", "raw_copper_block", "dripstone_block", "budding_amethyst", "amethyst_block",
            "sculk", "sculk_catalyst", "moss_block", "pale_moss_block", "packed_ice", "blue_ice", "snow_block",
            "powder_snow", "mossy_cobblestone", "bone_block"
    ));
    /**
     * The lookahead rejects any id containing glazed, so white_terracotta is ground while
     * white_glazed_terracotta is not. Ids ending in _ore or starting with infested_ also count.
     */
    private static final Pattern GROUND_FAMILY = Pattern.compile(
            "(?!.*glazed).*_terracotta|.*_ore|infested_.*");

    private static final Set<String> COVER_IDS = new HashSet<>(Arrays.asList(
            "water", "lava", "bubble_column", "snow", "ice", "frosted_ice",
            "short_grass", "tall_grass", "fern", "large_fern", "dead_bush", "bush", "firefly_bush",
            "short_dry_grass", "tall_dry_grass", "sweet_berry_bush", "bamboo", "bamboo_sapling",
            "sugar_cane", "cactus", "cactus_flower", "kelp", "kelp_plant", "seagrass", "tall_seagrass", "sea_pickle",
            "vine", "glow_lichen", "lily_pad", "spore_blossom", "azalea", "flowering_azalea",
            "big_dripleaf", "big_dripleaf_stem", "small_dripleaf", "hanging_roots",
            "mangrove_roots", "muddy_mangrove_roots", "mangrove_propagule",
            "crimson_fungus", "warped_fungus", "crimson_roots", "warped_roots", "nether_sprouts",
            "weeping_vines", "weeping_vines_plant", "twisting_vines", "twisting_vines_plant",
            "cave_vines", "cave_vines_plant", "shroomlight", "nether_wart_block", "warped_wart_block",
            "chorus_plant", "chorus_flower", "leaf_litter", "moss_carpet", "pale_moss_carpet",
            "pale_hanging_moss", "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "oxeye_daisy",
            "cornflower", "lily_of_the_valley", "sunflower", "lilac", "rose_bush", "peony",
            "pink_petals", "wildflowers", "open_eyeblossom", "closed_eyeblossom", "pitcher_plant",
            "brown_mushroom", "red_mushroom", "brown_mushroom_block", "red_mushroom_block",
            "mushroom_stem", "crimson_stem", "warped_stem", "crimson_hyphae", "warped_hyphae",
            "pointed_dripstone", "amethyst_cluster", "sculk_vein", "sculk_sensor",
            "sculk_shrieker", "cobweb", "pumpkin", "melon", "bee_nest", "cocoa",
            "fire", "soul_fire"
    ));
    /**
     * Logs and wood are cover unless the id starts with stripped_, so oak_log is cover and
     * stripped_oak_log falls through to BUILT. Coral matches with or without the dead_ prefix and
     * the block or fan suffixes.
     */
    private static final Pattern COVER_FAMILY = Pattern.compile(
            "(?!stripped_).*_(log|wood)|.*_leaves|.*_tulip|(dead_)?.*_coral(_block|_fan|_wall_fan)?"
                    + "|.*_amethyst_bud|.*_sapling");

    private static final Set<String> STRUCTURE_IDS = new HashSet<>(Arrays.asList(
            "cobblestone", "dirt_path", "farmland"
    ));

    private static final Set<String> MARK_IDS = new HashSet<>(Arrays.asList(
            "crafting_table", "furnace", "blast_furnace", "smoker", "chest", "trapped_chest",
            "ender_chest", "barrel", "hopper", "dropper", "dispenser", "observer", "piston",
            "sticky_piston", "lever", "redstone_wire", "repeater", "comparator", "redstone_lamp",
            "redstone_block", "ladder", "scaffolding", "enchanting_table", "bookshelf",
            "chiseled_bookshelf", "lectern", "brewing_stand", "beacon", "campfire",
            "soul_campfire", "jukebox", "note_block", "bell", "loom", "stonecutter",
            "grindstone", "smithing_table", "cartography_table", "fletching_table",
            "composter", "anvil", "chipped_anvil", "damaged_anvil", "shulker_box",
            "glass", "glass_pane", "tinted_glass"
    ));
    /**
     * An optional prefix such as (.*_)?torch matches both torch and wall_torch; the suffix
     * families take in coloured and wood variants.
     */
    private static final Pattern MARK_FAMILY = Pattern.compile(
            "(.*_)?torch|(.*_)?lantern|.*_bed|.*_stained_glass(_pane)?|.*_door|.*_sign"
                    + "|(.*_)?rail|.*_shulker_box|.*_banner|.*_wool|.*_concrete|.*_carpet");

    /**
     * An underscore must come before the suffix, so red_rock matches while a single word ending in
     * rock does not.
     */
    private static final Pattern MOD_GROUND = Pattern.compile(
            ".*_(sand|dirt|grass_block|gravel|mud|clay|soil|nylium|stone|sandstone|rock|ice|snow_block)");
    private static final Pattern MOD_COVER = Pattern.compile(
            ".*flowers?|(.*_)?(grass|mushroom|fern|bush|vine|vines|roots|lichen|petals|sprouts|moss|reeds|cattail|cattails|lily_pad|ivy)");
    /**
     * A crafted-looking name blocks both mod fallbacks, so polished_red_rock stays BUILT even
     * though it ends in _rock.
     */
    private static final Pattern MOD_CRAFTED = Pattern.compile(
            "(polished|smooth|cut|chiseled|cracked|carved)_.*"
                    + "|.*_(brick|bricks|tile|tiles|slab|stairs|wall|fence|fence_gate|pillar|planks"
                    + "|door|trapdoor|pressure_plate|button|lamp|glass|pane)");

    private BlockNature() {
    }

    public static Kind of(String blockState) {
        // Every set and pattern is matched against the id that BlockShapes.idOf returns, while
        // vanilla status comes from the full state string.
        String id = BlockShapes.idOf(blockState);
        if (GROUND_IDS.contains(id) || GROUND_FAMILY.matcher(id).matches()) {
            return Kind.GROUND;
        }
        // moss_carpet and pale_moss_carpet are caught here before the _carpet marker family is
        // tried, so they stay cover.
        if (COVER_IDS.contains(id) || COVER_FAMILY.matcher(id).matches()) {
            return Kind.COVER;
        }
        // Only plain cobblestone reaches here, because mossy_cobblestone was already taken as
        // ground.
        if (STRUCTURE_IDS.contains(id)) {
            return Kind.STRUCTURE;
        }
        // A mod block named like a vanilla marker, such as chest, is never MARK.
        if (isVanilla(blockState) && (MARK_IDS.contains(id) || MARK_FAMILY.matcher(id).matches())) {
            return Kind.MARK;
        }
        // Mod blocks not named like crafted pieces fall back to naming
        // conventions; anything else is built.
        if (!isVanilla(blockState) && !MOD_CRAFTED.matcher(id).matches()) {
            if (MOD_GROUND.matcher(id).matches()) {
                return Kind.GROUND;
            }
            if (MOD_COVER.matcher(id).matches()) {
                return Kind.COVER;
            }
        }
        // A vanilla id listed nowhere, such as oak_planks, ends here, as does a mod block with a
        // crafted name or no matching convention.
        return Kind.BUILT;
    }

    /** A state is vanilla when it has no namespace before its properties, or
     *  the minecraft namespace. */
    private static boolean isVanilla(String blockState) {
        final int namespace = blockState.indexOf(':');
        final int properties = blockState.indexOf('[');
        // oak_stairs[facing=north] has no colon and is vanilla, as is a state whose only colon
        // sits inside the brackets or at index 0. mymod:lamp has its colon before any bracket and
        // is not vanilla.
        return namespace <= 0 || properties >= 0 && namespace > properties
                || blockState.startsWith("minecraft:");
    }

    /** True for ground and cover. */
    public static boolean isNatural(String blockState) {
        // This runs the full classification, so a mod block can be natural only through the naming
        // fallbacks.
        Kind kind = of(blockState);
        return kind == Kind.GROUND || kind == Kind.COVER;
    }
}
