/*
 * Computes a quad's unit face normal from the cross product of its two diagonals, corner 0 to
 * corner 2 and corner 1 to corner 3.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

/** One normal per quad, the cross of two diagonals. */
public final class Normals {

    private Normals() {}

    /** Write the unit normal of a quad, false when the quad is degenerate and the normal meaningless. */
    public static boolean unit( float[] xyz, float[] out ) {

        // two diagonals cross to the face normal
        float ax = xyz[ 6 ] - xyz[ 0 ], ay = xyz[ 7 ] - xyz[ 1 ], az = xyz[ 8 ] - xyz[ 2 ];
        float bx = xyz[ 9 ] - xyz[ 3 ], by = xyz[ 10 ] - xyz[ 4 ], bz = xyz[ 11 ] - xyz[ 5 ];
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        float norm = (float) Math.sqrt( nx * nx + ny * ny + nz * nz );
        // A tiny or non-finite length means the corners have collapsed or hold bad values. In that
        // case out is left untouched and the caller gets false.
        if ( norm <= 1e-9f || !Float.isFinite( norm ) )
            return false;
        out[ 0 ] = nx / norm;
        out[ 1 ] = ny / norm;
        out[ 2 ] = nz / norm;
        return true;
    }
}
