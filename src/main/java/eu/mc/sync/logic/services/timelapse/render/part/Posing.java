/*
 * Collects caller overrides per part name in lazily created Adjust records. It answers
 * ModelDrawer's per-part queries by layering those overrides over the ModelPart's own values.
 * Relative calls (rotate, move) add up, while absolute calls (set, place) replace the model's base
 * and zero the deltas gathered so far. Only deltas added after an absolute call stack on top of
 * it. Builder methods return this for chaining.
 */
package eu.mc.sync.logic.services.timelapse.render.part;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-part adjustments laid over a model's own pose: rotations, pivots, an extra turn and visibility, keyed by part name.
 *
 * @mc.behavior a turn multiplies in after the part's rotation; the part's {@code scale} still applies after.
 */
public final class Posing {

    /** Everything drawn unposed. */
    public static final Posing REST = new Posing();

    private final Map<String, Adjust> parts = new HashMap<>();

    /**
     * For example, a model x rotation of 0.5 plus rotate(p, 0.1, 0, 0) twice gives 0.7.
     */
    public Posing rotate(String part, float x, float y, float z) { Adjust a = adjust(part); a.rotation[0] += x; a.rotation[1] += y; a.rotation[2] += z; return this; }

    /** An absolute orientation, the model's own rotation and earlier deltas dropped. */
    public Posing set(String part, float x, float y, float z) { Adjust a = adjust(part); a.replace = new float[] {x, y, z}; a.rotation[0] = 0; a.rotation[1] = 0; a.rotation[2] = 0; return this; }

    /** Shifts the part's pivot by a delta (px). */
    public Posing move(String part, float x, float y, float z) {
        Adjust a = adjust(part);
        a.move[0] += x;
        a.move[1] += y;
        a.move[2] += z;
        return this;
    }

    /** An absolute position, the model's own pivot and earlier shifts dropped. */
    public Posing place(String part, float x, float y, float z) {
        Adjust a = adjust(part);
        a.pivot = new float[] {x, y, z};
        a.move[0] = 0;
        a.move[1] = 0;
        a.move[2] = 0;
        return this;
    }

    /** A local transform composed into the part's orientation. */
    public Posing turn(String part, PoseStack turn) { adjust(part).turn = turn; return this; }

    public Posing hide(String... parts) { for (String part : parts) adjust(part).visible = false; return this; }

    public Posing show(String... parts) { for (String part : parts) adjust(part).visible = true; return this; }

    /**
     * Visibility is tri-state: null defers to the model's own flag, so a part never passed to hide
     * or show keeps it.
     */
    public boolean visible(String part, ModelPart model) { Adjust a = parts.get(part); return a == null || a.visible == null ? model.visible() : a.visible; }

    public void rotation(String part, ModelPart model, float[] out) {
        Adjust a = parts.get(part);
        // The base is the set() value when one exists. For example, model x 0.5, then set(p, 1, 0,
        // 0), then rotate(p, 0.2, 0, 0) gives 1.2.
        float[] base = a == null || a.replace == null ? model.rotation() : a.replace;
        for (int i = 0; i < 3; i++) out[i] = base[i] + (a == null ? 0 : a.rotation[i]);
    }

    public void pivot(String part, ModelPart model, float[] out) {
        Adjust a = parts.get(part);
        float[] base = a == null || a.pivot == null ? model.pivot() : a.pivot;
        // Same layering as rotation: the place() value or the model pivot, plus the move() deltas,
        // all in pixels.
        for (int i = 0; i < 3; i++) out[i] = base[i] + (a == null ? 0 : a.move[i]);
    }

    public PoseStack turn(String part) { Adjust a = parts.get(part); return a == null ? null : a.turn; }

    private Adjust adjust(String part) {
        // Every setter goes through here, so the shared REST instance can never gain an entry.
        if (this == REST) throw new IllegalStateException("REST is shared and stays unposed");
        return parts.computeIfAbsent(part, k -> new Adjust());
    }

    private static final class Adjust {
        final float[] rotation = new float[3];
        final float[] move = new float[3];
        float[] replace;
        float[] pivot;
        /**
         * A second turn() for the same part replaces this one and is not composed with it.
         */
        PoseStack turn;
        /**
         * Boxed so that null can mean no override.
         */
        Boolean visible;
    }
}
