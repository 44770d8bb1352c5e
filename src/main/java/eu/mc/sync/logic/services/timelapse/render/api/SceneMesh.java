/*
 * A baked scene divided into units that can each be filled on their own, with per-unit bounds and
 * quad counts. of wraps one whole Mesh into units of a fixed quad count through SplitMesh. whole
 * reverses that: it asks a SplitMesh directly, and otherwise fills each unit into one reused Mesh
 * and appends it.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

/**
 * The baked scene split into units, each unit can be filled on its own.
 */
public interface SceneMesh extends AutoCloseable {

  /** The number of units. */
  int units();

  /** The box of a unit. */
  void bounds( int unit, float[] out );

  /** The number of quads of a unit. */
  int quads( int unit );

  /**
   * How many of the quads of a unit are translucent.
   */
  int translucentQuads( int unit );

  /** The box of every unit together. */
  void sceneBounds( double[] min, double[] max );

  /** The baked quads of a unit, cleared before it gets filled. */
  void mesh( int unit, Mesh out ) throws InterruptedException;

  @Override
  default void close() {}

  /**
   * A scene of one mesh, split into units of {@code quadsPerUnit} quads.
   */
  static SceneMesh of( Mesh whole, int quadsPerUnit ) {

    return new SplitMesh( whole, quadsPerUnit );
  }

  /** Every quad together in one mesh. */
  static Mesh whole( SceneMesh scene ) throws InterruptedException {

    if ( scene instanceof SplitMesh split )
      return split.whole();

    var out = new Mesh();
    var unit = new Mesh();
    for ( int i = 0; i < scene.units(); i++ ) {
      // One scratch mesh serves every unit, because mesh clears it before each fill and addAll
      // copies its quads out first.
      scene.mesh( i, unit );
      out.addAll( unit );
    }
    return out;
  }
}
