/*
 * Wraps a RenderWorld so that nothing above a height is rendered. Block visits and stateAt filter
 * on y, and the two entity lists are filtered once in the constructor. lightAt rewrites light
 * above the cut. Biomes, palette, bounds, far terrain and the rest pass straight through to the
 * wrapped world.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.util.List;

/**
 * A {@link RenderWorld} cut off above a height: blocks above {@code cutAboveY} are skipped and read
 * as absent, block entities above it and entities more than one block above it are dropped, and
 * light above it reports full sky light with the underlying block light. Everything else delegates.
 */
final class CutWorld implements RenderWorld {

    private final RenderWorld world;
    private final int cutAboveY;
    private final List<BlockEntityData> blockEntities;
    private final List<EntityData> entities;

    private CutWorld(RenderWorld world, int cutAboveY) {
        this.world = world;
        this.cutAboveY = cutAboveY;
        // Both filtered lists are built once, at construction; the getters return them as they
        // are.
        this.blockEntities = world.blockEntities().stream().filter(b -> b.y() <= cutAboveY).toList();
        // Entities get one block more headroom than block entities.
        this.entities = world.entities().stream().filter(e -> e.y() <= cutAboveY + 1).toList();
    }

    /** Cuts the world above {@code cutAboveY}; {@link Integer#MAX_VALUE} returns it untouched. */
    static RenderWorld of(RenderWorld world, int cutAboveY) {
        // MAX_VALUE means no cut, so the same instance comes back rather than a wrapper.
        return cutAboveY == Integer.MAX_VALUE ? world : new CutWorld(world, cutAboveY);
    }

    @Override
    public String world() {
        return world.world();
    }

    @Override
    public String dimension() {
        return world.dimension();
    }

    @Override
    public long time() {
        return world.time();
    }

    @Override
    public long gameTick() {
        return world.gameTick();
    }

    @Override
    public Box focus() {
        return world.focus();
    }

    @Override
    public Box bounds() {
        return world.bounds();
    }

    @Override
    public List<String> palette() {
        return world.palette();
    }

    @Override
    public void forEachBlock(BlockVisitor visitor) {
        world.forEachBlock((x, y, z, state) -> {
            if (y <= cutAboveY) visitor.block(x, y, z, state);
        });
    }

    @Override
    public void forEachFocusBlock(BlockVisitor visitor) {
        world.forEachFocusBlock((x, y, z, state) -> {
            if (y <= cutAboveY) visitor.block(x, y, z, state);
        });
    }

    @Override
    public int stateAt(int x, int y, int z) {
        // Above the cut every position reads as -1, the same as no block.
        return y > cutAboveY ? -1 : world.stateAt(x, y, z);
    }

    @Override
    public List<String> biomes() {
        return world.biomes();
    }

    @Override
    public int biomeAt(int x, int y, int z) {
        // Biomes are not cut, so tints above the cut still resolve.
        return world.biomeAt(x, y, z);
    }

    @Override
    public int lightAt(int x, int y, int z) {
        int light = world.lightAt(x, y, z);
        if (y <= cutAboveY) return light;
        // Above the cut: full sky light, keeping the block light where known.
        return 0xF0 | (light == -1 ? 0 : light & 0xF);
    }

    @Override
    public List<BlockEntityData> blockEntities() {
        return blockEntities;
    }

    @Override
    public List<EntityData> entities() {
        return entities;
    }

    @Override
    public FarTerrain far() {
        return world.far();
    }
}
