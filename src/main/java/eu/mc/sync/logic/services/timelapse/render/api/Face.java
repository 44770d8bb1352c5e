/*
 * The six block face directions with their unit normals. The constant order DOWN, UP, NORTH,
 * SOUTH, WEST, EAST is the one Minecraft uses for its 3D data values, and renderer tables and
 * face bitmasks index by ordinal, so the order must not change.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

/** A block face, or the direction it looks to. */
public enum Face {

    DOWN( 0, -1, 0 ),
    UP( 0, 1, 0 ),
    NORTH( 0, 0, -1 ),
    SOUTH( 0, 0, 1 ),
    WEST( -1, 0, 0 ),
    EAST( 1, 0, 0 );

    private static final Face[] VALUES = values();

    /** The unit normal, one of them is 1 or -1, the others 0. */
    public final int dx, dy, dz;

    Face( int dx, int dy, int dz ) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /** The face looking the other way, DOWN for UP and so on. */
    public Face opposite() {
        // Faces come in pairs, so flipping the lowest bit of the ordinal gives the partner.
        return VALUES[ ordinal() ^ 1 ];
    }

    /** The face for a model name such as {@code down} or {@code north}, null for anything else. */
    public static Face byName( String name ) {
        for ( Face face : VALUES )
            if ( face.name().equalsIgnoreCase( name ) )
                return face;
        return null;
    }

    /** The face with this ordinal, as stored in a byte. */
    public static Face of( int ordinal ) {
        return VALUES[ ordinal ];
    }
}
