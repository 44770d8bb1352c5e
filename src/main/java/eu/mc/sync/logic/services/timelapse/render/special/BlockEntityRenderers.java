/*
 * Routes a block state string to the right special renderer. The constructor builds one Models
 * over the assets, creates each renderer once and registers item-form renderers, so every later
 * render reuses them. render parses the state and substitutes an empty object for missing entity
 * data. Campfires, brushable blocks, vaults and shelves go to the displayed-item drawer. Anything
 * else is looked up by exact name and then by suffix family. A match gets a fresh output at the
 * block with its light and tick, and an unmatched block draws nothing.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.BlockState;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.skin.PlayerSkins;
import eu.mc.sync.logic.services.timelapse.render.text.GameFont;
import eu.mc.sync.logic.services.timelapse.render.text.TextComponents;
import eu.mc.sync.logic.services.timelapse.render.text.Translations;

/**
 * The public face of the special-entity renderers: it picks a renderer by
 * block name, and item-backed displays share one {@link ItemRenderer}.
 * Blocks without a renderer are ignored by {@link #render}.
 */
public final class BlockEntityRenderers {
    private final Renderer chest;
    private final Renderer shulkerBox;
    private final Renderer head;
    private final Renderer banner;
    private final Renderer sign;
    private final Renderer bell;
    private final Renderer conduit;
    private final Renderer decoratedPot;
    private final Renderer copperGolemStatue;
    private final Renderer enchantingTable;
    private final Renderer lectern;
    private final Renderer endPortal;
    private final Renderer endGateway;
    private final DisplayedItems displayedItems;

    public BlockEntityRenderers(Assets assets, ItemRenderer items, PlayerSkins skins) {
        // One Models instance is shared by every renderer, so whatever it loads is common to all
        // of them.
        Models models = new Models(assets);
        // Kept in a local because the block renderer and the special items both use this instance
        // and its texture cache.
        Banners banners = new Banners(models);
        EndPortals portals = new EndPortals(models);
        this.chest = Containers.chest(models);
        this.shulkerBox = Containers.shulkerBox(models);
        this.head = Heads.head(models, skins);
        this.banner = banners.renderer();
        this.sign = new SignText(models, GameFont.of(assets), new TextComponents(Translations.english(assets))).renderer();
        this.bell = Ornaments.bell(models);
        this.conduit = Ornaments.conduit(models);
        this.decoratedPot = Ornaments.decoratedPot(models);
        this.copperGolemStatue = Ornaments.copperGolemStatue(models);
        this.enchantingTable = Ornaments.enchantingTable(models);
        this.lectern = Ornaments.lectern(models);
        this.endPortal = portals.portal();
        this.endGateway = portals.gateway();
        this.displayedItems = new DisplayedItems(items);
        // Receives the same banners instance, so item banners and placed banners share composited
        // textures.
        SpecialItems.register(items, models, banners, skins);
    }

    /**
     * Renders the special entity for a block if it has one, into {@code mesh}, at tick 0.
     *
     * @param data       the block entity (position + data tag)
     * @param blockState the block-state string
     * @param mesh       the mesh to write into
     * @param light      the light probe
     */
    public void render(BlockEntityData data, String blockState, Mesh mesh, LightProbe light) {
        // Tick 0 means time-based animation such as the banner sway is always drawn at its
        // starting phase.
        render(data, blockState, mesh, light, 0L);
    }

    /**
     * Renders the special entity for a block at the given {@code gameTick},
     * which drives time-based animation such as the banner sway.
     */
    public void render(BlockEntityData data, String blockState, Mesh mesh, LightProbe light, long gameTick) {
        BlockState state = BlockState.parse(blockState);
        // Missing entity data becomes an empty object, so renderers read their defaults instead of
        // meeting null.
        JsonObject nbt = data.data() != null ? data.data() : new JsonObject();
        String path = state.path();
        switch (path) {
            case "campfire", "soul_campfire" ->
                    displayedItems.campfire(nbt, state, data.x(), data.y(), data.z(), mesh, light);
            case "suspicious_sand", "suspicious_gravel" ->
                    displayedItems.brushable(nbt, state, data.x(), data.y(), data.z(), mesh, light);
            case "vault" -> displayedItems.vault(nbt, data.x(), data.y(), data.z(), mesh, light);
            default -> {
                // Shelves are caught here by suffix, so a path ending in _shelf never reaches
                // rendererFor.
                if (path.endsWith("_shelf")) {
                    displayedItems.shelf(nbt, state, data.x(), data.y(), data.z(), mesh, light);
                    return;
                }
                Renderer renderer = rendererFor(path);
                if (renderer != null) {
                    // A fresh output per call carries this block's position, sampled light and the
                    // tick.
                    renderer.render(nbt, state, new BlockEntityOutput(mesh, light, data.x(), data.y(), data.z(), gameTick));
                }
            }
        }
    }

    /**
     * Exact names are tried first; anything else falls through to the suffix families.
     */
    private Renderer rendererFor(String path) {
        return switch (path) {
            case "chest", "trapped_chest", "ender_chest" -> chest;
            case "bell" -> bell;
            case "conduit" -> conduit;
            case "decorated_pot" -> decoratedPot;
            case "enchanting_table" -> enchantingTable;
            case "lectern" -> lectern;
            case "end_portal" -> endPortal;
            case "end_gateway" -> endGateway;
            default -> byFamily(path);
        };
    }

    /**
     * Suffixes are checked in order, and the first match wins. For example,
     * waxed_oxidized_copper_chest ends in copper_chest and gets the chest renderer, and
     * white_wall_banner ends in _banner.
     */
    private Renderer byFamily(String path) {
        if (path.endsWith("copper_chest")) return chest;
        if (path.endsWith("shulker_box")) return shulkerBox;
        if (path.endsWith("_banner")) return banner;
        if (path.endsWith("_sign")) return sign;
        if (path.endsWith("copper_golem_statue")) return copperGolemStatue;
        // Whatever remains draws as a head only if Heads.type recognises the path; otherwise null
        // means no renderer.
        return Heads.type(path) != null ? head : null;
    }
}
