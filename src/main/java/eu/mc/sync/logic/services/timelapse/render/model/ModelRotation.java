/*
 * Holds a blockstate variant's rotation as one matrix and, when uvlock is on, a UV correction for
 * each face. FaceBaker uses the matrix to rotate geometry, and rotate uses it to map faces. The
 * uvlock transforms are computed once in the constructor from LOCAL_TO_GLOBAL and handed out
 * through uvTransform.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import eu.mc.sync.logic.services.timelapse.render.api.Face;

import java.util.EnumMap;
import java.util.Map;

/**
 * A blockstate's {@code x}/{@code y}/{@code z} rotation in quarter turns, with the optional
 * uvlock transforms per face.
 */
final class ModelRotation {

    /**
     * Shared by every unrotated variant, and its uvlock map is null.
     */
    static final ModelRotation IDENTITY = new ModelRotation(0, 0, 0, false);

    /** Per face, the rotation that carries the south-facing local face frame onto that face. */
    private static final Map<Face, Matrix3> LOCAL_TO_GLOBAL = new EnumMap<>(Map.of(
            Face.SOUTH, Matrix3.IDENTITY,
            Face.EAST, Matrix3.rotation(1, 90),
            Face.WEST, Matrix3.rotation(1, -90),
            Face.NORTH, Matrix3.rotation(1, 180),
            Face.UP, Matrix3.rotation(0, -90),
            Face.DOWN, Matrix3.rotation(0, 90)));

    private final Matrix3 matrix;

    /** Corner UV transforms in the local face frame, built only when uvlock needs them. */
    private final Map<Face, Matrix3> uvLock;

    ModelRotation(int x, int y, int z, boolean uvLock) {
        // Each quarter turn becomes a -90 degree turn about its axis, so y = 1 becomes rotation(1,
        // -90).
        this.matrix = Matrix3.rotation(2, -90 * z)
                .times(Matrix3.rotation(1, -90 * y))
                .times(Matrix3.rotation(0, -90 * x));
        // With uvlock off or no rotation to undo, the map stays null and uvTransform returns null
        // for every face.
        this.uvLock = uvLock && !matrix.isIdentity() ? inverseFaceTransforms(matrix) : null;
    }

    static ModelRotation of(Variant variant) {
        return variant.x() == 0 && variant.y() == 0 && variant.z() == 0
                ? IDENTITY : new ModelRotation(variant.x(), variant.y(), variant.z(), variant.uvLock());
    }

    Matrix3 matrix() {
        return matrix;
    }

    boolean isIdentity() {
        return matrix.isIdentity();
    }

    /** The face this one becomes under the rotation. */
    Face rotate(Face face) {
        // nearest snaps the rotated normal to a face, absorbing any float error in the matrix.
        return nearest(matrix.x(face.dx, face.dy, face.dz),
                matrix.y(face.dx, face.dy, face.dz),
                matrix.z(face.dx, face.dy, face.dz));
    }

    /** The uvlock transform for this face, or {@code null} when uvlock is off. */
    Matrix3 uvTransform(Face face) {
        return uvLock == null ? null : uvLock.get(face);
    }

    /**
     * For every source face, the transform that cancels this rotation in UV space: the rotated
     * face frame is mapped back through the frame of the face it lands on, and the result is
     * transposed.
     */
    private static Map<Face, Matrix3> inverseFaceTransforms(Matrix3 rotation) {
        Map<Face, Matrix3> transforms = new EnumMap<>(Face.class);

        for (Face face : Face.values()) {
            // action takes the face's local frame into the world and then rotates it, so its image
            // of local +z shows where the face's normal lands.
            Matrix3 action = rotation.times(LOCAL_TO_GLOBAL.get(face));
            Face landed = nearest(action.x(0, 0, 1), action.y(0, 0, 1), action.z(0, 0, 1));
            // Undoing the landed face's own frame through its transpose, which inverts a rotation
            // matrix, leaves only the spin within the face plane; transposing once more gives the
            // inverse of that spin, which is the UV correction.
            Matrix3 transform = LOCAL_TO_GLOBAL.get(landed).transposed().times(action);
            transforms.put(face, transform.transposed());
        }

        return transforms;
    }

    /** Quantise a direction to the face whose axis it lies nearest. */
    static Face nearest(float x, float y, float z) {
        Face best = Face.NORTH;
        // Starting at negative infinity means any finite direction picks a face; ties keep the
        // earlier face in Face order.
        float bestDot = Float.NEGATIVE_INFINITY;

        for (Face face : Face.values()) {
            float dot = x * face.dx + y * face.dy + z * face.dz;

            if (dot > bestDot) {
                bestDot = dot;
                best = face;
            }
        }

        return best;
    }
}
