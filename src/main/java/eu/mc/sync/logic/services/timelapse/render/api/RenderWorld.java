/*
 * Gives read access to a world snapshot for rendering: metadata, a state palette, per-position
 * lookups and visitors over all blocks. The default methods derive focus filtering, the occupied
 * sections and per-section iteration from forEachBlock alone, each by a full pass. An
 * implementation therefore only has to supply the full block visitor and may override the rest for
 * speed. Sections are identified by packed long keys, which the static helpers build and unpack.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

import eu.mc.sync.logic.services.timelapse.Box;

import java.util.Arrays;
import java.util.List;
import java.util.function.LongConsumer;

/**
 * The snapshot of the world a picture is made of, blocks, biomes, light,
 * block entities, entities and the frame terrain.
 *
 * <p>Coordinates are absolute world coordinates.</p>
 *
 * <p>Block states are ids into {@link #palette()}.</p>
 */
public interface RenderWorld {

  /** Marker for cells without data. */
  int UNKNOWN = -1;

  String world();

  String dimension();

  long time();

  long gameTick();

  /** The area rendered exactly. */
  Box focus();

  /** The whole area rendered. */
  Box bounds();

  /** The unique block states, index = state id. */
  List<String> palette();

  @FunctionalInterface
  interface BlockVisitor {

    void block( int x, int y, int z, int state );
  }

  /**
   * Every block of the world.
   */
  void forEachBlock( BlockVisitor visitor );

  /**
   * The blocks inside the focus only. Default filters {@link #forEachBlock}.
   */
  default void forEachFocusBlock( BlockVisitor visitor ) {
    Box focus = focus();
    forEachBlock( ( x, y, z, state ) -> {
      // Keeps the order in which forEachBlock yields blocks and only drops those outside the focus
      // box.
      if ( focus.contains( x, y, z ) )
        visitor.block( x, y, z, state );
    } );
  }

  /** The state id at one position. */
  int stateAt( int x, int y, int z );

  /** The distinct biome ids, index = biome id. */
  List<String> biomes();

  /** The biome id at one position. */
  int biomeAt( int x, int y, int z );

  /** The light value at one position. */
  int lightAt( int x, int y, int z );

  /** The block entities, absolute coordinates. */
  List<BlockEntityData> blockEntities();

  /** The entities, absolute coordinates. */
  List<EntityData> entities();

  /** The frame terrain. */
  FarTerrain far();

  /**
   * The sections that hold any block, exactly once each, in key order.
   * Default scans {@link #forEachBlock}, implementations that know their
   * sections should hand them out directly.
   */
  default void forEachSection( LongConsumer section ) {

    // Single-element arrays let the lambda grow the buffer and update the count, since captured
    // locals must be effectively final.
    var keys = new long[ 1 ][ 64 ];
    int[] count = { 0 };
    forEachBlock( ( x, y, z, state ) -> {
      if ( count[ 0 ] == keys[ 0 ].length )
        keys[ 0 ] = Arrays.copyOf( keys[ 0 ], keys[ 0 ].length * 2 );
      // The arithmetic shift floors negative values, so x = -1 lies in section -1, not 0. One key
      // is stored per block, and duplicates collapse only after sorting.
      keys[ 0 ][ count[ 0 ]++ ] = sectionKey( x >> 4, y >> 4, z >> 4 );
    } );

    var ordered = keys[ 0 ];
    // Sorting orders keys by y, then z, then x, and puts equal keys next to each other, so the
    // loop reports each section once.
    Arrays.sort( ordered, 0, count[ 0 ] );
    for ( int i = 0; i < count[ 0 ]; i++ )
      if ( i == 0 || ordered[ i ] != ordered[ i - 1 ] )
        section.accept( ordered[ i ] );
  }

  /**
   * {@link #forEachBlock} for one 16 cube. Default filters {@link #forEachBlock},
   * implementations that can read one section directly should.
   */
  default void forEachBlockIn( int sx, int sy, int sz, BlockVisitor visitor ) {

    var buffer = new long[ 1 ][ 64 ];
    int[] count = { 0 };
    forEachBlock( ( x, y, z, state ) -> {
      if ( ( x >> 4 ) != sx || ( y >> 4 ) != sy || ( z >> 4 ) != sz )
        return;
      if ( count[ 0 ] == buffer[ 0 ].length )
        buffer[ 0 ] = Arrays.copyOf( buffer[ 0 ], buffer[ 0 ].length * 2 );

      // The local index goes in the high 32 bits and the state in the low 32. The mask stops a
      // negative state such as UNKNOWN from spilling into the index, and the int cast below
      // recovers it.
      buffer[ 0 ][ count[ 0 ]++ ] = ( (long)localIndex( x, y, z ) << 32 ) | ( state & 0xFFFFFFFFL );
    } );

    // sorted by local index in the high half, the state rides in the low half
    var ordered = buffer[ 0 ];
    Arrays.sort( ordered, 0, count[ 0 ] );
    int bx = sx << 4, by = sy << 4, bz = sz << 4;
    for ( int i = 0; i < count[ 0 ]; i++ ) {
      int local = (int)( ordered[ i ] >>> 32 );
      // In the local index, x sits in the low four bits, z in the next four and y from bit 8, so
      // local 0x123 maps to y 1, z 2, x 3 from the section origin.
      visitor.block( bx + ( local & 15 ), by + ( ( local >> 8 ) & 15 ), bz + ( ( local >> 4 ) & 15 ), (int)ordered[ i ] );
    }
  }

  default void close() {}

  /**
   * One 16 cube of the world as a sortable key, y in the high bits, then z
   * and x in 21 bits each, all offset to stay positive.
   */
  static long sectionKey( int sx, int sy, int sz ) {
    // y is offset by 2^19 and sits from bit 42 up, while z and x are each offset by 2^20 in 21
    // bits. Sections -2^20..2^20-1 on x and z therefore stay non-negative and sort in order.
    // Section (0,0,0) packs to (2^19 << 42) | (2^20 << 21) | 2^20.
    return ( (long)( sy + ( 1 << 19 ) ) << 42 )
         | ( (long)( sz + ( 1 << 20 ) ) << 21 )
         | (long)( sx + ( 1 << 20 ) );
  }

  /**
   * Masks the low 21 bits and removes the offset. sectionZ does the same after shifting by 21, and
   * sectionY only shifts down by 42.
   */
  static int sectionX( long key ) { return (int)( ( key & ( ( 1 << 21 ) - 1 ) ) - ( 1 << 20 ) ); }

  static int sectionY( long key ) { return (int)( ( key >>> 42 ) - ( 1 << 19 ) ); }

  static int sectionZ( long key ) { return (int)( ( ( key >>> 21 ) & ( ( 1 << 21 ) - 1 ) ) - ( 1 << 20 ) ); }

  /** The position of a block inside a 16 cube, {@link #forEachBlockIn} decomposes it back. */
  static int localIndex( int x, int y, int z ) {
    return ( ( y & 15 ) << 8 ) | ( ( z & 15 ) << 4 ) | ( x & 15 );
  }
}
