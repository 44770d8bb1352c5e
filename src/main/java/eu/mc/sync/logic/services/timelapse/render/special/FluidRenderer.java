/*
 * Turns one water or lava block into mesh quads. render() parses the state, rejects blocks with no
 * visible face and fills a per-thread Surface with the block's inputs; the top, bottom and side
 * emitters then read that Surface and push quads through quad() into the Mesh. Top and side shapes
 * come from four corner heights averaged over neighbouring columns, and the top texture is turned
 * along a flow vector built from height differences. Corner heights must be computed before top()
 * and side() run, and top() lowers them in place, so sides drawn after a visible top use the
 * lowered values.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.BlockState;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Draws flowing water and lava.
 *
 * <p>A fluid volume is not a full cube: the surface slopes as the fluid thins out. Each column is given
 * four corner heights derived from the neighbouring columns ({@link #cornerHeights}) and the top quad
 * is emitted on that tilted plane. The texture is rotated so it runs along the flow ({@link #topUv}).
 * Columns without flow use the still texture un-rotated.
 *
 * <p>Apart from small ThreadLocal scratches the renderer keeps no state, so {@link #render} can be
 * called from several threads at once.
 */
public final class FluidRenderer {

  /** Height of a fluid source block: 8/9. */
  static final float SOURCE_HEIGHT = 8f / 9f;

  /**
   * Four ones handed to Mesh.quad for every corner of every quad; shared by all threads, so it is
   * never written.
   */
  private static final float[] OPEN = {1f, 1f, 1f, 1f};
  /** Per-thread light arrays handed to the mesh with every quad. */
  private static final ThreadLocal<CornerLight> CORNER_LIGHT = ThreadLocal.withInitial(CornerLight::new);

  /** Small inset that keeps fluid faces from z-fighting with neighbouring faces. */
  private static final float OFFSET = 0.001f;

  /**
   * Only used to ask the LightProbe for water's colour at the block centre.
   */
  private static final BakedBlock.Tint WATER_TINT = new BakedBlock.Tint(BakedBlock.Tint.Kind.WATER, 0xFFFFFF);

  /**
   * Source of opaque-face bitmasks: bit (1 << face.ordinal()) is set when that face of a state is
   * opaque.
   */
  private final FaceOcclusion occlusion;
  /** Per-thread scratch for one render() call. */
  private final ThreadLocal<Surface> scratch = ThreadLocal.withInitial(Surface::new);
  /** Blocks that keep a vacant neighbour from pulling the flow toward it. */
  private final Set<String> blocksFlow;
  private final Sprites water;
  private final Sprites lava;

  /**
   * Any texture may be null when its asset is missing; render() skips fluids lacking still or
   * flow, and a null overlay means sides always use the flow texture.
   */
  private record Sprites(Texture still, Texture flow, Texture overlay) {}

  public FluidRenderer(Assets assets, FaceOcclusion occlusion) {
    this.occlusion = occlusion;
    // Resolved once here, so flow() only tests block names against this set.
    this.blocksFlow = BlockTags.resolve(assets, "blocks_fluid_flow");
    this.water = new Sprites(texture(assets, "block/water_still"), texture(assets, "block/water_flow"), texture(assets, "block/water_overlay"));
    // Lava gets no overlay, so its sides never switch texture next to glass or leaves.
    this.lava = new Sprites(texture(assets, "block/lava_still"), texture(assets, "block/lava_flow"), null);
  }

  /**
   * A missing texture becomes null instead of failing construction.
   */
  private static Texture texture(Assets assets, String id) { return assets.texture(id).orElse(null); }

  /** Emits the visible faces of one fluid block at (x, y, z): top, bottom and the four sides. */
  public void render(RenderWorld world, int x, int y, int z, String state, Mesh out, LightProbe light) {
    // Non-fluid states give null and draw nothing.
    Fluid fluid = Fluid.of(state);
    if (fluid == null) return;
    Sprites sprites = fluid.type() == Fluid.Type.WATER ? water : lava;
    if (sprites.still() == null || sprites.flow() == null) return;
    // Walks the six neighbours without filling Cell, so a block surrounded by the same fluid or by
    // its own opaque faces returns before any scratch is touched.
    if (!showsAnyFace(world, x, y, z, fluid, state)) return;

    // Surface is per thread and every input field is overwritten below, so nothing carries over
    // from the previous block rendered on this thread.
    Surface surface = scratch.get();
    Cell cell = surface.cell;
    cell.set(world, x, y, z, fluid, state);
    // Cell.set repeats the visibility test while storing neighbour states for the emitters.
    if (!cell.anyFace()) return;

    // Water takes its biome colour and the translucent pass; lava keeps its own colours and the solid pass.
    int color = (fluid.type() == Fluid.Type.WATER) ? light.tint(WATER_TINT, x + 0.5, y + 0.5, z + 0.5) : 0xFFFFFF;
    Layer layer = (fluid.type() == Fluid.Type.WATER) ? Layer.TRANSLUCENT : Layer.SOLID;

    // Must run before top() and side(), which both read surface.corners.
    cornerHeights(world, x, y, z, fluid.type(), surface.corners);
    // The bottom is raised by OFFSET only when it is drawn; light is the brighter of this block
    // and the one above.
    surface.set(world, x, y, z, fluid, sprites, layer, color, cell.renderDown ? OFFSET : 0f, light(world, x, y, z), out);

    // top() lowers the corners in place, so calling it first means the sides meet the lowered top
    // edge.
    top(surface);
    bottom(surface);
    for (Face face : SIDES) side(surface, face);
  }

  private static final Face[] SIDES = {Face.NORTH, Face.SOUTH, Face.WEST, Face.EAST};
  private static final Face[] FACES = Face.values();

  /**
   * True when at least one face of the fluid block would be drawn, so render() can skip the
   * per-face setup early.
   */
  private boolean showsAnyFace(RenderWorld world, int x, int y, int z, Fluid fluid, String state) {
    // Bitmask of this block's own opaque faces; a face whose bit is set is never shown.
    int self = this.occlusion.opaqueFaces(state);
    for (Face face : FACES) {
      String neighbour = stateAt(world, x + face.dx, y + face.dy, z + face.dz);
      Fluid other = Fluid.of(neighbour);
      boolean same = other != null && other.type() == fluid.type();
      if (face == Face.UP) {
        // The top counts as shown unless the same fluid sits above.
        if (!same) return true;
      } else if (!same && (self & (1 << face.ordinal())) == 0
          && (face != Face.DOWN || !occludedByNeighbour(Face.DOWN, SOURCE_HEIGHT, neighbour))) return true;
    }
    // Every face is covered by the same fluid or by an opaque face.
    return false;
  }

  /** Inputs and scratch buffers shared by the four face emitters. */
  private final class Surface {
    final Cell cell = new Cell();
    /** Corner heights, reused per call. */
    final float[] corners = new float[4];
    /** Flow vector, reused per call. */
    final double[] flow = new double[2];
    /** Texture coordinates and positions, shared by the faces of one render() call. */
    final float[] uv = new float[8];
    final float[] xyz = new float[12];

    private RenderWorld world;
    private int x, y, z;
    private Fluid fluid;
    private Sprites sprites;
    private Layer layer;
    private int tint;
    private float bottom;
    private int light;
    private Mesh out;

    /**
     * Called once per render(); every field is replaced, so the emitters never see the previous
     * block's values.
     */
    void set(RenderWorld world, int x, int y, int z, Fluid fluid, Sprites sprites, Layer layer, int tint, float bottom, int light, Mesh out) {
      this.world = world;
      this.x = x; this.y = y; this.z = z;
      this.fluid = fluid;
      this.sprites = sprites;
      this.layer = layer;
      this.tint = tint;
      this.bottom = bottom;
      this.light = light;
      this.out = out;
    }

    RenderWorld world() { return this.world; }
    int x() { return this.x; }
    int y() { return this.y; }
    int z() { return this.z; }
    Fluid fluid() { return this.fluid; }
    Cell cell() { return this.cell; }
    Sprites sprites() { return this.sprites; }
    Layer layer() { return this.layer; }
    int tint() { return this.tint; }
    float[] corners() { return this.corners; }
    float bottom() { return this.bottom; }
    int light() { return this.light; }
    Mesh out() { return this.out; }
  }

  /** Fills a position array in place and returns it. */
  private static float[] fill(float[] array, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4) {
    array[0] = x1; array[1] = y1; array[2] = z1;
    array[3] = x2; array[4] = y2; array[5] = z2;
    array[6] = x3; array[7] = y3; array[8] = z3;
    array[9] = x4; array[10] = y4; array[11] = z4;
    return array;
  }

  /**
   * Four (u, v) pairs, matched by index to the four positions of the position fill.
   */
  private static float[] fill(float[] array, float u1, float v1, float u2, float v2, float u3, float v3, float u4, float v4) {
    array[0] = u1; array[1] = v1;
    array[2] = u2; array[3] = v2;
    array[4] = u3; array[5] = v3;
    array[6] = u4; array[7] = v4;
    return array;
  }

  // --- top --------------------------------------------------------------------------------------

  private void top(Surface s) {
    Cell cell = s.cell();
    // Not drawn when the same fluid sits above.
    if (!cell.renderUp) return;
    float[] corners = s.corners();
    // The lowest corner decides occlusion; occludedByNeighbour hides an upward face only at
    // exactly 1, so the top is dropped only when every corner is full and the block above has an
    // opaque bottom face.
    float floor = Math.min(Math.min(corners[0], corners[1]), Math.min(corners[2], corners[3]));
    if (this.occludedByNeighbour(Face.UP, floor, cell.up)) return;

    // Lowered slightly so the surface does not z-fight with a block resting on it.
    for (int i = 0; i < corners.length; i++) corners[i] -= OFFSET;
    // Corner order NW, SW, SE, NE matches cornerHeights and topUv.
    float nw = corners[0];
    float sw = corners[1];
    float se = corners[2];
    float ne = corners[3];

    int x = s.x(), y = s.y(), z = s.z();
    double[] flow = flow(s.world(), x, y, z, s.fluid(), s.flow);
    // Zero flow on both axes picks the still texture, matching the straight UVs topUv returns in
    // that case.
    Texture texture = (flow[0] == 0 && flow[1] == 0) ? s.sprites().still() : s.sprites().flow();
    float[] p = fill(s.xyz,
        x, y + nw, z,
        x, y + sw, z + 1,
        x + 1, y + se, z + 1,
        x + 1, y + ne, z);
    float[] uv = topUv(flow, s.uv);

    // The last argument makes the top double-sided when any of the nine columns one layer up is
    // open, so its underside also shows.
    quad(s.out(), p, uv, texture, s.layer(), s.tint(), s.light(), 0f, 1f, 0f,
        this.backwardUpFace(s.world(), x, y + 1, z, s.fluid().type()));
  }

  // --- bottom -----------------------------------------------------------------------------------

  private void bottom(Surface s) {
    // Only drawn when the block below is neither the same fluid nor covering it; s.bottom() is
    // then OFFSET, so the face lies just above y.
    if (!s.cell().renderDown) return;
    int x = s.x(), z = s.z();
    float down = s.y() + s.bottom();
    float[] p = fill(s.xyz,
        x, down, z,
        x + 1, down, z,
        x + 1, down, z + 1,
        x, down, z + 1);
    // Lit from the block below the face.
    quad(s.out(), p, fill(s.uv, 0, 0, 1, 0, 1, 1, 0, 1), s.sprites().still(), s.layer(), s.tint(),
        light(s.world(), s.x(), s.y() - 1, s.z()), 0f, -1f, 0f, false);
  }

  // --- sides ------------------------------------------------------------------------------------

  private void side(Surface s, Face face) {
    // These may already have been lowered by top().
    float[] c = s.corners();
    int x = s.x(), z = s.z();

    // Each side sits a hair inside the block so it does not z-fight with the neighbour's face.
    float h1, h2, x1, x2, z1, z2;
    switch (face) {
      // Each case takes the two corners on that edge, h1 then h2, with x/z ends in the same order;
      // NORTH, for example, runs from x (NW) to x + 1 (NE).
      case NORTH -> { h1 = c[0]; h2 = c[3]; x1 = x;     x2 = x + 1; z1 = z + OFFSET;     z2 = z1; }
      case SOUTH -> { h1 = c[2]; h2 = c[1]; x1 = x + 1; x2 = x;     z1 = z + 1 - OFFSET; z2 = z1; }
      case WEST  -> { h1 = c[1]; h2 = c[0]; x1 = x + OFFSET;     x2 = x1; z1 = z + 1; z2 = z; }
      default    -> { h1 = c[3]; h2 = c[2]; x1 = x + 1 - OFFSET; x2 = x1; z1 = z;     z2 = z + 1; }
    }

    String neighbour = s.cell().neighbour(face);
    // Skipped when the neighbour is the same fluid or this block's own face there is opaque.
    if (!s.cell().renders(face)) return;
    // For sides the height does not matter: any neighbour with an opaque face toward us hides it.
    if (this.occludedByNeighbour(face, Math.max(h1, h2), neighbour)) return;

    // Overlay only where the sprite exists and the neighbour is one of the see-through blocks
    // listed in showsOverlay.
    boolean overlay = s.sprites().overlay() != null && showsOverlay(neighbour);
    Texture texture = overlay ? s.sprites().overlay() : s.sprites().flow();
    // Side UVs use u 0 to 0.5 and v from (1 - h) * 0.5 down to 0.5; a full corner (h = 1) starts
    // at v 0, a source corner (8/9) at about 0.056.
    float depth1 = (1 - h1) * 0.5f;
    float depth2 = (1 - h2) * 0.5f;

    // Overlay sides are drawn single-sided, plain flow sides from both sides.
    float[] p = fill(s.xyz, x1, s.y() + h1, z1, x2, s.y() + h2, z2, x2, s.y() + s.bottom(), z2, x1, s.y() + s.bottom(), z1);
    float[] uv = fill(s.uv, 0, depth1, 0.5f, depth2, 0.5f, 0.5f, 0, 0.5f);
    quad(s.out(), p, uv, texture, s.layer(), s.tint(), s.light(),
        face.dx, face.dy, face.dz, !overlay);
  }

  // --- emitter ----------------------------------------------------------------------------------

  // Light arrays reused for every quad instead of allocating them per call.
  private static final class CornerLight { final float[] sky = new float[4]; final float[] block = new float[4]; }

  /** Emits one quad with the same packed light at all four corners. */
  private static void quad(Mesh out, float[] vertices, float[] uv, Texture texture, Layer layer, int color, int light, float nx, float ny, float nz, boolean doubleSided) {
    // Per-thread arrays, filled afresh on every call.
    CornerLight scratch = CORNER_LIGHT.get();
    // Packed light holds sky in the high nibble and block in the low one; 240 gives sky 15 and
    // block 0 at all four corners.
    java.util.Arrays.fill(scratch.sky, light >> 4);
    java.util.Arrays.fill(scratch.block, light & 0xF);
    out.quad(vertices, uv, OPEN, scratch.sky, scratch.block, texture, layer, color, nx, ny, nz, true, 0, doubleSided);
  }

  // --- geometry ---------------------------------------------------------------------------------

  /**
   * The four top-corner heights of a fluid column (NW, SW, SE, NE), each averaged from the columns
   * meeting at it. A corner is 1 (full) when an own-type fluid sits above any of those columns.
   */
  float[] cornerHeights(RenderWorld world, int x, int y, int z, Fluid.Type type) {
    // Package-level variant with its own array, unlike render(), which reuses Surface.corners.
    return cornerHeights(world, x, y, z, type, new float[4]);
  }

  private float[] cornerHeights(RenderWorld world, int x, int y, int z, Fluid.Type type, float[] heights) {
    // here reaches 1 only when the same fluid sits above (height() returns 1 then), so the whole
    // top stays flat at full height.
    float here = height(world, type, x, y, z);
    if (here >= 1f) {
      Arrays.fill(heights, 1f);
      return heights;
    }
    float n = height(world, type, x, y, z - 1);
    float south = height(world, type, x, y, z + 1);
    float e = height(world, type, x + 1, y, z);
    float w = height(world, type, x - 1, y, z);
    // NW combines own, north and west columns with the (x - 1, z - 1) diagonal; the other three
    // corners follow the same pattern.
    heights[0] = this.average(world, type, here, n, w, x - 1, y, z - 1);
    heights[1] = this.average(world, type, here, south, w, x - 1, y, z + 1);
    heights[2] = this.average(world, type, here, south, e, x + 1, y, z + 1);
    heights[3] = this.average(world, type, here, n, e, x + 1, y, z - 1);
    return heights;
  }

  /**
   * One corner: its own column and the two neighbouring columns bounding it, plus the diagonal
   * column when either neighbour holds fluid. Near-full columns weigh ten times as much.
   */
  private float average(RenderWorld world, Fluid.Type type, float self, float a, float b, int cx, int cy, int cz) {
    // A full side neighbour forces the corner full.
    if (a >= 1f || b >= 1f) return 1f;

    float sum = 0;
    float count = 0;
    // The diagonal counts only when a side neighbour holds fluid; a full diagonal forces 1.
    if (a > 0f || b > 0f) {
      float corner = this.height(world, type, cx, cy, cz);
      if (corner >= 1f) return 1f;
      sum += part(corner);
      count += weightOf(corner);
    }
    sum += part(self);
    count += weightOf(self);
    sum += part(b);
    count += weightOf(b);
    sum += part(a);
    count += weightOf(a);
    // Example: own source (8/9 ≈ 0.889, weight 10, adds 8.89), a = 0.5 (weight 1), b air (0,
    // weight 1), solid diagonal (adds nothing): 9.39 / 12 ≈ 0.78.
    return sum / count;
  }

  /** Value and weight one column contributes: full heights count ten fold, flowing ones proportionally. */
  private static float part(float height) { return height >= 0.8f ? height * 10f : (height >= 0f ? height : 0f); }
  private static float weightOf(float height) { return height >= 0.8f ? 10f : (height >= 0f ? 1f : 0f); }

  /** Surface height of a column for averaging: -1 for blocks with an opaque face, 0 for other non-fluid blocks. */
  private float height(RenderWorld world, Fluid.Type type, int x, int y, int z) {
    String state = stateAt(world, x, y, z);
    Fluid fluid = Fluid.of(state);
    if (fluid != null && fluid.type() == type) {
      Fluid above = Fluid.of(stateAt(world, x, y + 1, z));
      // The same fluid above makes the column full.
      return (above != null && above.type() == type) ? 1f : fluid.ownHeight();
    }
    // A different fluid type is judged like any other block.
    return solid(state) ? -1f : 0f;
  }

  /** Solid for averaging means any opaque face; unknown states count as vacant. */
  private boolean solid(String state) { return state != null && this.occlusion.opaqueFaces(state) != 0; }

  /** Flow direction from the height differences to the four side neighbours. */
  double[] flow(RenderWorld world, int x, int y, int z, Fluid fluid) {
    return flow(world, x, y, z, fluid, new double[2]);
  }

  private double[] flow(RenderWorld world, int x, int y, int z, Fluid fluid, double[] flow) {
    double fx = 0;
    double fz = 0;
    for (Face face : SIDES) {
      int nx = x + face.dx;
      int nz = z + face.dz;
      String neighbourState = stateAt(world, nx, y, nz);
      Fluid neighbour = Fluid.of(neighbourState);
      // A different fluid is ignored; a non-fluid block (Fluid.of gives null) is handled as
      // vacant.
      if (!affectsFlow(neighbour, fluid.type())) continue;

      float h = (neighbour == null) ? 0f : neighbour.ownHeight();
      float pull = 0f;
      if (h == 0) {
        // A vacant neighbour pulls toward itself when the same fluid lies below it, unless the
        // block there stops the flow.
        if (this.blocksFlow.contains(name(neighbourState))) continue;
        // Pull counts only with the same fluid below; with a source below, pull = own - (8/9 -
        // 8/9), the own height.
        Fluid below = Fluid.of(stateAt(world, nx, y - 1, nz));
        if (affectsFlow(below, fluid.type()) && below != null && below.ownHeight() > 0) pull = fluid.ownHeight() - (below.ownHeight() - SOURCE_HEIGHT);
      } else {
        // Example: own 0.889, east neighbour 0.5, pull 0.389, adding +0.389 to fx, so flow points
        // east toward the lower column.
        pull = fluid.ownHeight() - h;
      }
      fx += face.dx * pull;
      fz += face.dz * pull;
    }
    // Equal pulls from opposite sides cancel, giving zero flow and the still texture.
    flow[0] = fx;
    flow[1] = fz;
    return flow;
  }

  /** Only vacant neighbours and the same fluid shape the gradient. */
  private static boolean affectsFlow(Fluid neighbour, Fluid.Type type) { return neighbour == null || neighbour.type() == type; }

  /**
   * UVs for the top quad, [NW, SW, SE, NE]: straight when there is no flow, otherwise the centre
   * half of the texture rotated to run along the flow.
   */
  static float[] topUv(double[] flow) {
    return topUv(flow, new float[8]);
  }

  private static float[] topUv(double[] flow, float[] uv) {
    // No flow: the whole texture straight, NW (0,0), SW (0,1), SE (1,1), NE (1,0).
    if (flow[0] == 0 && flow[1] == 0) return fill(uv, 0, 0, 0, 1, 1, 1, 1, 0);

    float rot = (float) Math.atan2(flow[1], flow[0]) - (1.5707964f /* Pi/2 */);
    // The 0.25 scale makes the UVs a square of side 0.5 around the texture centre.
    float sin = (float) Math.sin(rot) * 0.25f;
    float cos = (float) Math.cos(rot) * 0.25f;
    // Example: flow (0, 1) gives rot 0, sin 0, cos 0.25, so NW (0.25, 0.25), SW (0.25, 0.75), SE
    // (0.75, 0.75), NE (0.75, 0.25); other directions rotate this square about (0.5, 0.5).
    return fill(uv,
        0.5f + (-cos - sin), 0.5f + (-cos + sin),
        0.5f + (-cos + sin), 0.5f + (cos + sin),
        0.5f + (cos + sin), 0.5f + (cos - sin),
        0.5f + (cos - sin), 0.5f + (-cos - sin));
  }

  /**
   * True when any of the nine columns at the given layer is neither the same fluid nor a block with
   * all faces opaque.
   */
  private boolean backwardUpFace(RenderWorld world, int x, int y, int z, Fluid.Type type) {
    // Scans the 3x3 columns at layer y; top() passes the layer above the fluid.
    for (int dz = -1; dz <= 1; dz++) {
      for (int dx = -1; dx <= 1; dx++) {
        String state = stateAt(world, x + dx, y, z + dz);
        Fluid fluid = Fluid.of(state);
        if (fluid == null || fluid.type() != type) {
          // An unknown state counts as open.
          if (state == null || this.occlusion.opaqueFaces(state) != ALL_FACES) return true;
        }
      }
    }
    return false;
  }

  /**
   * One bit per Face ordinal; with six faces this is 63.
   */
  private static final int ALL_FACES = (1 << Face.values().length) - 1;

  /**
   * Does the block on our {@code face} hide a fluid face of the given {@code height}? Its face toward
   * us has to be opaque; upward it only hides a surface at full height.
   */
  private boolean occludedByNeighbour(Face face, float height, String neighbour) {
    // An unknown neighbour never hides anything.
    if (neighbour == null) return false;
    // Tests the neighbour's face pointing back at us, so for UP its DOWN face.
    if ((this.occlusion.opaqueFaces(neighbour) & (1 << face.opposite().ordinal())) == 0) return false;
    if (face != Face.UP) return true;
    // Exact comparison: a source height of 8/9 never qualifies; top() passes its minimum corner
    // before lowering.
    return height == 1F;
  }

  /** Neighbours that show the overlay texture on a fluid side: glass, ice, slime, honey and leaves. */
  static boolean showsOverlay(String neighbour) {
    if (neighbour == null) return false;
    String name = name(neighbour);
    return name.equals("glass") || name.endsWith("_stained_glass") || name.equals("tinted_glass")
        || name.equals("ice") || name.equals("frosted_ice")
        || name.equals("slime_block") || name.equals("honey_block")
        || name.endsWith("_leaves");
  }

  private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

  private static String name(String state) {
    if (state == null) return "air";
    // A plain get first, so hits skip computeIfAbsent; the map keeps one entry per distinct state
    // string.
    String cached = NAMES.get(state);
    return cached != null ? cached : NAMES.computeIfAbsent(state, text -> BlockState.parse(text).path());
  }

  /** Light for a fluid face: where it stands and one block up, the brighter of the two. */
  private static int light(RenderWorld world, int x, int y, int z) {
    // Sky sits in bits 4-7 and block light in bits 0-3; each channel takes its own maximum, so
    // 0x52 here and 0x38 above give 0x58.
    int here = levels(world.lightAt(x, y, z));
    int above = levels(world.lightAt(x, y + 1, z));
    return Math.max(here & 0xF0, above & 0xF0) | Math.max(here & 0x0F, above & 0x0F);
  }

  /** -1 (no light data) counts as full sky light. */
  private static int levels(int light) { return (light == -1) ? 240 : light; }

  static String stateAt(RenderWorld world, int x, int y, int z) {
    // -1 means no block data and becomes null, which callers take as neither fluid nor opaque.
    int index = world.stateAt(x, y, z);
    return (index == -1) ? null : world.palette().get(index);
  }

  /** Face visibility and neighbour states of one fluid block, reused through Surface. */
  final class Cell {
    String up;
    private final String[] neighbours = new String[6];
    private final boolean[] renders = new boolean[6];

    boolean renderUp;
    boolean renderDown;

    void set(RenderWorld world, int x, int y, int z, Fluid fluid, String state) {
      // Same test as showsAnyFace, but each neighbour state and result is stored by face ordinal
      // for the emitters.
      int self = FluidRenderer.this.occlusion.opaqueFaces(state);
      for (Face face : FACES) {
        String neighbour = stateAt(world, x + face.dx, y + face.dy, z + face.dz);
        this.neighbours[face.ordinal()] = neighbour;
        Fluid other = Fluid.of(neighbour);
        boolean same = other != null && other.type() == fluid.type();
        // Neighbour occlusion is left out here; side() checks it later against the corner height.
        this.renders[face.ordinal()] = !same && (self & (1 << face.ordinal())) == 0;
      }
      this.up = neighbours[Face.UP.ordinal()];
      Fluid above = Fluid.of(this.up);
      // The top ignores this block's own opacity and depends only on the fluid above.
      this.renderUp = above == null || above.type() != fluid.type();
      this.renderDown = this.renders[Face.DOWN.ordinal()] && !FluidRenderer.this.occludedByNeighbour(Face.DOWN, SOURCE_HEIGHT, this.neighbours[Face.DOWN.ordinal()]);
    }

    String neighbour(Face face) { return this.neighbours[face.ordinal()]; }
    boolean renders(Face face) { return this.renders[face.ordinal()]; }

    boolean anyFace() {
      return this.renderUp || this.renderDown
          || this.renders(Face.NORTH) || this.renders(Face.SOUTH)
          || this.renders(Face.WEST) || this.renders(Face.EAST);
    }
  }
}
