/*
 * Reads one element of a block model JSON into a record holding its box corners, a face spec per
 * direction, an optional rotation, a shade override and a light emission level. Face specs keep
 * UVs and texture references as written. The rotation is turned into a Matrix3 and an origin in
 * block units, so FaceBaker can apply it to corners directly.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Face;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * One box of a block model: its corners in 0-16 units, a face per direction and an optional
 * local rotation.
 */
record ModelElement(float[] from, float[] to, Map<Face, FaceSpec> faces,
                    Rotation rotation, Face shadeOverride, int lightEmission) {

    /**
     * tintIndex is -1 when absent, which BlockTints.untinted treats as untinted; uv is null when
     * absent.
     */
    record FaceSpec(Face cullFace, int tintIndex, String texture, float[] uv, int rotation) {
    }

    record Rotation(float[] origin, Matrix3 matrix) {
    }

    static ModelElement parse(JsonObject json) {
        Map<Face, FaceSpec> faces = new EnumMap<>(Face.class);

        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("faces").entrySet()) {
            Face face = Face.byName(entry.getKey());

            // An unknown face key fails the whole element rather than being skipped.
            if (face == null) {
                throw new IllegalArgumentException("Unknown facing: " + entry.getKey());
            }

            faces.put(face, face(entry.getValue().getAsJsonObject()));
        }

        return new ModelElement(
                vector(json.getAsJsonArray("from")),
                vector(json.getAsJsonArray("to")),
                faces,
                json.has("rotation") ? rotation(json.getAsJsonObject("rotation")) : null,
                json.has("shade_direction_override") ? Face.byName(json.get("shade_direction_override").getAsString()) : null,
                json.has("light_emission") ? json.get("light_emission").getAsInt() : 0
        );
    }

    private static FaceSpec face(JsonObject json) {

        float[] uv = null;

        if (json.has("uv")) {
            JsonArray uvArray = json.getAsJsonArray("uv");
            uv = new float[]{
                    uvArray.get(0).getAsFloat(), uvArray.get(1).getAsFloat(),
                    uvArray.get(2).getAsFloat(), uvArray.get(3).getAsFloat()
            };
        }

        return new FaceSpec(
                json.has("cullface") ? Face.byName(json.get("cullface").getAsString()) : null,
                json.has("tintindex") ? json.get("tintindex").getAsInt() : -1,
                json.get("texture").getAsString(),
                uv,
                Variant.quarterTurns(json.get("rotation"))
        );
    }

    private static Rotation rotation(JsonObject json) {
        float[] origin = vector(json.getAsJsonArray("origin"));

        for (int i = 0; i < 3; i++) {
            // The origin moves to block units to match the corners, which FaceBaker divides by 16.
            origin[i] /= 16F;
        }

        Matrix3 matrix;

        // Two shapes are accepted: an axis with an angle, or separate x, y and z angles where any
        // missing one counts as 0.
        if (!json.has("axis") && !json.has("angle")) {
            // Per-axis angles, composed z, then y, then x.
            matrix = Matrix3.rotation(2, angle(json, "z"))
                    .times(Matrix3.rotation(1, angle(json, "y")))
                    .times(Matrix3.rotation(0, angle(json, "x")));
        } else {
            int axis = switch (json.get("axis").getAsString().toLowerCase(Locale.ROOT)) {
                case "x" -> 0;
                case "y" -> 1;
                case "z" -> 2;
                default -> throw new IllegalArgumentException("Invalid rotation axis: " + json.get("axis"));
            };

            float angle = json.get("angle").getAsFloat();
            // A zero angle maps to the identity, which also keeps rescale from running.
            matrix = angle == 0F ? Matrix3.IDENTITY : Matrix3.rotation(axis, angle);
        }

        if (json.has("rescale") && json.get("rescale").getAsBoolean() && !matrix.isIdentity()) {
            matrix = matrix.scaledColumns(rescale(matrix));
        }

        return new Rotation(origin, matrix);
    }

    /** Per-column factors that stretch each column's largest component back to 1. */
    private static float[] rescale(Matrix3 matrix) {
        float[] out = new float[3];

        for (int factor = 0; factor < 3; factor++) {
            float max = 0F;

            for (int axis = 0; axis < 3; axis++) {
                max = Math.max(max, Math.abs(matrix.m()[axis * 3 + factor]));
            }

            // Example: 45 degrees about y gives x and z columns whose largest entry is about
            // 0.707, so each is scaled by about 1.414; the y column's largest entry is 1, so it
            // stays unchanged.
            out[factor] = 1F / max;
        }

        return out;
    }

    private static float angle(JsonObject json, String axis) {
        // A missing axis counts as a turn of 0 degrees.
        return json.has(axis) ? json.get(axis).getAsFloat() : 0F;
    }

    private static float[] vector(JsonArray array) {
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }
}
