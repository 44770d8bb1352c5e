/*
 * Stores quads in parallel primitive arrays indexed by quad number: 32 vertex floats, one tint,
 * three normal floats, one packed flag int and one texture per quad. quad appends a single quad,
 * while addAll and addRange copy whole blocks of quads from another mesh. ensure grows every array
 * together, so they always share one capacity. reset only rewinds the count for reuse, trim and
 * trimmedCopy shrink the arrays to the used size, and the getters read values back by quad index.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Light weight baked quad storage, held in separate primitive arrays
 * instead of one object per quad.
 *
 * <p>The buffer grows when it needs to and never shrinks on its own,
 * {@link #reset()} empties it for reuse.</p>
 */
public final class Mesh {

  /**
   * Floats per vertex of {@link #vertices()}: x, y, z, u, v, then ao, sky and block light.
   */
  public static final int VERTEX_FLOATS = 8;

  /**
   * The starting capacity, and also the smallest size the arrays grow to, in quads.
   */
  private static final int INITIAL_QUADS = 16;
  /**
   * Cached once so that layer() does not copy the values array on every call.
   */
  private static final Layer[] LAYERS = Layer.values();

  private float[] vertices;
  private int[] tints;
  private float[] normals;
  private int[] flags;
  private final ArrayList<Texture> textures;
  /**
   * The number of quads in use. The arrays may hold more, and their capacity is read from
   * tints.length.
   */
  private int quads;

  public Mesh() { this( INITIAL_QUADS ); }

  private Mesh( int capacity ) {

    // Each quad takes four vertices of VERTEX_FLOATS, 32 floats in all. A capacity of zero, which
    // trimmedCopy of an empty mesh produces, is allowed because ensure still grows it later.
    vertices = new float[ 4 * VERTEX_FLOATS * capacity ];
    tints = new int[ capacity ];
    normals = new float[ 3 * capacity ];
    flags = new int[ capacity ];
    textures = new ArrayList<>( capacity );
  }

  /**
   * A copy sized to the quads it holds.
   */
  public static Mesh trimmedCopy( Mesh other ) {

    var copy = new Mesh( other.quads );
    copy.addRange( other, 0, other.quads );
    return copy;
  }

  // flags layout: layer in the low two bits, then shade, double sided, emission above
  private static final int LAYER_MASK = 0b11;
  private static final int SHADE = 1 << 2;
  private static final int DOUBLE_SIDED = 1 << 3;
  private static final int EMISSION_SHIFT = 4;

  /**
   * One quad, the corner arrays hold the four corners in the same order.
   */
  public void quad( float[] xyz, float[] uv, float[] ao, float[] sky, float[] block,
                    Texture texture, Layer layer, int tintRgb,
                    float nx, float ny, float nz, boolean shade, int emission, boolean doubleSided ) {

    // Grows first so the writes below cannot run past the end of the arrays.
    ensure( quads + 1 );
    // v starts at this quad's first float, so quad 2 begins at 2*4*8 = 64.
    int v = quads * 4 * VERTEX_FLOATS;
    for ( int i = 0; i < 4; i++ ) {
      vertices[ v++ ] = xyz[ i * 3 ];
      vertices[ v++ ] = xyz[ i * 3 + 1 ];
      vertices[ v++ ] = xyz[ i * 3 + 2 ];
      vertices[ v++ ] = uv[ i * 2 ];
      vertices[ v++ ] = uv[ i * 2 + 1 ];
      vertices[ v++ ] = ao[ i ];
      vertices[ v++ ] = sky[ i ];
      vertices[ v++ ] = block[ i ];
    }
    // Only the low 24 RGB bits are kept, and any alpha or higher bits are dropped.
    tints[ quads ] = tintRgb & 0xFFFFFF;
    normals[ quads * 3 ] = nx;
    normals[ quads * 3 + 1 ] = ny;
    normals[ quads * 3 + 2 ] = nz;
    // The layer ordinal fills bits 0 and 1. Emission is clamped to 0..15 before it is shifted, so
    // 20 is stored as 15 and -3 as 0, and it cannot spill into the other bits or the sign bit.
    flags[ quads ] = layer.ordinal()
                   | ( shade ? SHADE : 0 )
                   | ( doubleSided ? DOUBLE_SIDED : 0 )
                   | ( Math.max( 0, Math.min( 15, emission ) ) << EMISSION_SHIFT );
    textures.add( texture );
    quads++;
  }

  public void addAll( Mesh other ) {

    ensure( quads + other.quads );
    // Copies only the other mesh's first quads entries, so its spare capacity and any stale data
    // left behind by reset are not copied.
    System.arraycopy( other.vertices, 0, vertices, quads * 4 * VERTEX_FLOATS, other.quads * 4 * VERTEX_FLOATS );
    System.arraycopy( other.tints, 0, tints, quads, other.quads );
    System.arraycopy( other.normals, 0, normals, quads * 3, other.quads * 3 );
    System.arraycopy( other.flags, 0, flags, quads, other.quads );
    textures.addAll( other.textures );
    quads += other.quads;
  }

  /**
   * Append the quads {@code [from..to)} of a mesh.
   */
  public void addRange( Mesh other, int from, int to ) {

    // The range is checked before growing, so a bad range leaves this mesh untouched.
    if ( from < 0 || to > other.quads || from > to )
      throw new IndexOutOfBoundsException( "quads " + from + ".." + to + " of " + other.quads );
    int n = to - from;
    ensure( quads + n );
    System.arraycopy( other.vertices, from * 4 * VERTEX_FLOATS, vertices, quads * 4 * VERTEX_FLOATS, n * 4 * VERTEX_FLOATS );
    System.arraycopy( other.tints, from, tints, quads, n );
    System.arraycopy( other.normals, from * 3, normals, quads * 3, n * 3 );
    System.arraycopy( other.flags, from, flags, quads, n );
    // Reserves the texture slots up front so the list does not grow repeatedly inside the loop.
    textures.ensureCapacity( quads + n );
    for ( int i = from; i < to; i++ )
      textures.add( other.textures.get( i ) );
    quads += n;
  }

  /** Empty the buffer for its next job, the allocated size stays. */
  public void reset() {

    // Array contents stay as they are; later quads overwrite them, and nothing beyond the count is
    // read.
    quads = 0;
    textures.clear();
  }

  /** Drop the unused slack of the buffers, for a mesh that is done growing. */
  public void trim() {

    // When the capacity already equals the count, nothing needs to be copied.
    if ( tints.length == quads )
      return;
    vertices = Arrays.copyOf( vertices, quads * 4 * VERTEX_FLOATS );
    tints = Arrays.copyOf( tints, quads );
    normals = Arrays.copyOf( normals, quads * 3 );
    flags = Arrays.copyOf( flags, quads );
    textures.trimToSize();
  }

  /** The allocated quads. */
  public int capacity() { return tints.length; }

  public int size() { return quads; }

  /**
   * Vertex data, four vertices per quad, {@link #VERTEX_FLOATS} floats per vertex.
   */
  public float[] vertices() { return vertices; }

  public Texture texture( int quad ) { return textures.get( quad ); }

  public int tint( int quad ) { return tints[ quad ]; }

  public float normalX( int quad ) { return normals[ quad * 3 ]; }

  public float normalY( int quad ) { return normals[ quad * 3 + 1 ]; }

  public float normalZ( int quad ) { return normals[ quad * 3 + 2 ]; }

  /**
   * Masks the low two bits back into a layer ordinal.
   */
  public Layer layer( int quad ) { return LAYERS[ flags[ quad ] & LAYER_MASK ]; }

  public boolean shade( int quad ) { return ( flags[ quad ] & SHADE ) != 0; }

  public boolean doubleSided( int quad ) { return ( flags[ quad ] & DOUBLE_SIDED ) != 0; }

  /** The light level the quad emits, 0..15. */
  public int emission( int quad ) { return flags[ quad ] >>> EMISSION_SHIFT; }

  /**
   * Grows all four arrays to the same capacity: at least the request, at least INITIAL_QUADS and
   * at least double the old size. Capacity 16 needing 17 becomes 32, and capacity 0 needing 1
   * becomes 16. The texture list grows on its own.
   */
  private void ensure( int count ) {

    if ( count <= tints.length )
      return;

    int capacity = Math.max( count, Math.max( INITIAL_QUADS, tints.length * 2 ) );
    vertices = Arrays.copyOf( vertices, capacity * 4 * VERTEX_FLOATS );
    tints = Arrays.copyOf( tints, capacity );
    normals = Arrays.copyOf( normals, capacity * 3 );
    flags = Arrays.copyOf( flags, capacity );
  }
}
