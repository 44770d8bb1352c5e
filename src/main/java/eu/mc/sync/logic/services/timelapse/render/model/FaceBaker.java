/*
 * Bakes one element face into four vertex positions in 0-1 block units, four matching UVs in 0-1
 * texture units, and the facing the result points to. Corners come from the CORNERS table, then go
 * through the element's own rotation about its origin and the blockstate rotation about the block
 * centre. UVs are picked per corner from the rectangle, turned by the face's quarter turns and,
 * with uvlock, carried through the per-face uvlock transform. Unrotated elements are then rewound
 * so their corner order matches CORNERS for the facing they end up on; defaultUv derives a
 * rectangle from the element's span.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.Normals;

/**
 * Turns one model face into four block-space corners and the UVs that go with them, applying the
 * element rotation, the blockstate rotation and uvlock.
 */
final class FaceBaker {

    /**
     * Twelve position floats and eight UV floats, one triple and one pair per corner, both in the
     * same corner order.
     */
    record Baked(float[] xyz, float[] uv, Face facing) {
    }

    /**
     * Corner coordinates per face, each coordinate taken from the element's {@code from}
     * ({@code 0}) or {@code to} ({@code 1}) corner.
     */
    private static final int[][] CORNERS = {
            {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1},   // down
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},   // up
            {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0},   // north
            {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1},   // south
            {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1},   // west
            {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}    // east
    };

    private FaceBaker() {
    }

    /** The UV rectangle implied by the element's span on this face ({@code minU, minV, maxU, maxV}). */
    static float[] defaultUv(float[] from, float[] to, Face face) {
        return switch (face) {
            // V runs opposite to y, so side faces take 16 minus the y span; NORTH of an element
            // from 0,0,0 to 16,8,16 gives {0, 8, 16, 16}, the lower half of the texture.
            case DOWN -> new float[]{from[0], 16 - to[2], to[0], 16 - from[2]};
            case UP -> new float[]{from[0], from[2], to[0], to[2]};
            case NORTH -> new float[]{16 - to[0], 16 - to[1], 16 - from[0], 16 - from[1]};
            case SOUTH -> new float[]{from[0], 16 - to[1], to[0], 16 - from[1]};
            case WEST -> new float[]{from[2], 16 - to[1], to[2], 16 - from[1]};
            case EAST -> new float[]{16 - to[2], 16 - to[1], 16 - from[2], 16 - from[1]};
        };
    }

    /**
     * Bakes one face.
     *
     * @param uv      descriptor UVs in 0-16 units ({@code minU, minV, maxU, maxV})
     * @param variant blockstate rotation carrying this model; {@code uvlock} undoes the UV
     *                part of it so textures stay upright
     * @param bent    the element's own rotation; rotated faces are not rewound
     */
    static Baked bake(float[] from, float[] to, Face face, float[] uv, int uvRotation,
                      ModelElement.Rotation bent, ModelRotation variant) {
        int[] code = CORNERS[face.ordinal()];
        // Null unless the variant has uvlock on and is not the identity.
        Matrix3 uvLock = variant.uvTransform(face);

        float[] xyz = new float[12];
        float[] uvOut = new float[8];

        for (int corner = 0; corner < 4; corner++) {
            // Model units are divided by 16 here, which matches the rotation origin that
            // ModelElement has already divided by 16.
            float x = (code[corner * 3] == 0 ? from[0] : to[0]) / 16f;
            float y = (code[corner * 3 + 1] == 0 ? from[1] : to[1]) / 16f;
            float z = (code[corner * 3 + 2] == 0 ? from[2] : to[2]) / 16f;

            if (bent != null) {
                float[] o = bent.origin();
                Matrix3 m = bent.matrix();
                float px = x - o[0], py = y - o[1], pz = z - o[2];
                x = m.x(px, py, pz) + o[0];
                y = m.y(px, py, pz) + o[1];
                z = m.z(px, py, pz) + o[2];
            }

            // The blockstate rotation pivots on the block centre and is applied after the element
            // rotation.
            if (!variant.isIdentity()) {
                Matrix3 m = variant.matrix();
                float px = x - 0.5f, py = y - 0.5f, pz = z - 0.5f;
                x = m.x(px, py, pz) + 0.5f;
                y = m.y(px, py, pz) + 0.5f;
                z = m.z(px, py, pz) + 0.5f;
            }

            xyz[corner * 3] = x;
            xyz[corner * 3 + 1] = y;
            xyz[corner * 3 + 2] = z;

            // The texture turns quarter by quarter while the vertices keep their corner
            // order, so each vertex takes the coordinate of the corner that the rotation
            // brings to its slot.
            int slot = (corner + uvRotation) % 4;
            // Example: with uvRotation 0, corner 0 gets (minU, minV) and corner 2 gets (maxU,
            // maxV); with uvRotation 1, corner 0 takes slot 1 and gets (minU, maxV).
            float uCoord = (slot == 0 || slot == 1 ? uv[0] : uv[2]) / 16f;
            float vCoord = (slot == 0 || slot == 3 ? uv[1] : uv[3]) / 16f;

            if (uvLock != null) {
                // Carry the UV through the uvlock transform around the texture centre.
                float cu = uCoord - 0.5f, cv = vCoord - 0.5f;
                uCoord = uvLock.x(cu, cv, 0) + 0.5f;
                vCoord = uvLock.y(cu, cv, 0) + 0.5f;
            }

            uvOut[corner * 2] = uCoord;
            uvOut[corner * 2 + 1] = vCoord;
        }

        // The facing is taken from the final positions, so it already includes both rotations.
        Face facing = facing(xyz);

        // Rewinding matches corners to the bounding box by exact float equality, which only works
        // while the face is axis-aligned; element rotations can tilt it, so those faces keep the
        // order they were built in.
        if (bent == null && facing != null) {
            rewind(xyz, uvOut, facing);
        }

        return new Baked(xyz, uvOut, facing == null ? Face.UP : facing);
    }

    private static Face facing(float[] xyz) {
        float[] normal = new float[3];

        if (!Normals.unit(xyz, normal)) {
            return null; // degenerate; the caller falls back to UP
        }

        Face best = null;
        float closest = 0f;

        // Only positive dot products count, so a normal with no positive dot product leaves the
        // result null.
        for (Face face : Face.values()) {
            float dot = normal[0] * face.dx + normal[1] * face.dy + normal[2] * face.dz;

            if (dot > closest) {
                closest = dot;
                best = face;
            }
        }

        return best;
    }

    /**
     * Reorders the corners of an axis-aligned face into the fixed order of {@link #CORNERS} for
     * its facing, permuting corners and UVs together.
     */
    private static void rewind(float[] xyz, float[] uvOut, Face facing) {
        float[] lower = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] upper = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

        for (int corner = 0; corner < 4; corner++) {
            for (int axis = 0; axis < 3; axis++) {
                lower[axis] = Math.min(lower[axis], xyz[corner * 3 + axis]);
                upper[axis] = Math.max(upper[axis], xyz[corner * 3 + axis]);
            }
        }

        int[] code = CORNERS[facing.ordinal()];

        // Sorts corners into place: for each slot, the first later corner that equals the
        // bounding-box corner CORNERS wants there is swapped in together with its UV pair; if none
        // matches exactly, the slot keeps its current corner.
        for (int wanted = 0; wanted < 4; wanted++) {
            float tx = code[wanted * 3] == 0 ? lower[0] : upper[0];
            float ty = code[wanted * 3 + 1] == 0 ? lower[1] : upper[1];
            float tz = code[wanted * 3 + 2] == 0 ? lower[2] : upper[2];

            for (int held = wanted; held < 4; held++) {
                if (xyz[held * 3] == tx && xyz[held * 3 + 1] == ty && xyz[held * 3 + 2] == tz) {
                    swap(xyz, 3, held, wanted);
                    swap(uvOut, 2, held, wanted);
                    break;
                }
            }
        }
    }

    private static void swap(float[] array, int stride, int first, int second) {
        for (int part = 0; part < stride; part++) {
            float value = array[first * stride + part];
            array[first * stride + part] = array[second * stride + part];
            array[second * stride + part] = value;
        }
    }
}
