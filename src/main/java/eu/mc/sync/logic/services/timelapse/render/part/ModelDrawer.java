/*
 * Draws a parsed model tree into a mesh. draw sets one light level on the QuadWriter, then part()
 * recurses from the root. At each node it asks Posing for visibility, pivot, rotation and turn,
 * pushes a pose level, emits that node's quads, visits the children in map order and pops.
 * partPose runs the same placement through find(), emits nothing, and stops at the first part with
 * the wanted name.
 */
package eu.mc.sync.logic.services.timelapse.render.part;

import eu.mc.sync.logic.services.timelapse.render.api.Mesh;

import java.util.Map;
import java.util.function.Function;

/** @mc.behavior walks a {@link ModelPart} tree under a posed stack and emits its quads onto a {@link Mesh}. Positions ride the pose matrix, so mirrored halves stay wound correctly. */
public final class ModelDrawer {

    /**
     * Name given to the top part. It is the key for the root's pose in the parts map, the name
     * Posing looks the root up by, and the JSON key that ModelPart.layer unwraps.
     */
    public static final String ROOT = "root";

    /** Origin offset used when drawing entity models. */
    public static final float MODEL_ORIGIN = 1.501f;

    private final QuadWriter writer = new QuadWriter();
    /**
     * Scratch buffers refilled by every place() call and read before it returns, so recursing into
     * children never sees stale values.
     */
    private final float[] rotation = new float[3];
    private final float[] pivot = new float[3];

    public void draw(ModelPart root, Posing posing, PoseStack pose, Surface surface, float sky, float block, Mesh out, Map<String, PoseStack> parts) {
        draw(root, posing, pose, name -> surface, sky, block, out, parts);
    }

    /**
     * Quad by quad, part by part. {@code surfaces(name)} returns the part's surface, or {@code null} to skip it — how one model blends a solid shell with a translucent inner cube.
     *
     * @mc.behavior a part's accumulated {@link PoseStack} is copied into {@code parts} keyed by name (root is {@link #ROOT}), so a caller can hang an overlay on a part — captured before its quads and children are drawn.
     */
    public void draw(ModelPart root, Posing posing, PoseStack pose, Function<String, Surface> surfaces, float sky, float block, Mesh out, Map<String, PoseStack> parts) {
        writer.light(sky, block);
        part(ROOT, root, posing, pose, surfaces, out, parts);
    }

    /** The pose a named part draws under, found at any depth, without drawing anything, so a preview can hang its own overlay on a part; null when no part has that name. */
    public PoseStack partPose(ModelPart root, Posing posing, PoseStack pose, String name) {
        // find returns on a match without popping its pushes, which is why it gets pose.copy()
        // instead of the caller's stack.
        return find(ROOT, root, posing, pose.copy(), name);
    }

    private void part(String name, ModelPart part, Posing posing, PoseStack pose, Function<String, Surface> surfaces, Mesh out, Map<String, PoseStack> parts) {
        // A hidden part returns before its push, so its whole subtree is skipped and nothing for
        // it lands in parts.
        if (!posing.visible(name, part)) return;
        pose.push();
        place(name, part, posing, pose);
        if (parts != null) parts.put(name, pose.copy());
        // surfaces is only asked for parts that have quads and are not skipDraw. Children still
        // draw when this part's surface is null.
        Surface surface = part.skipDraw() || part.quads().isEmpty() ? null : surfaces.apply(name);
        if (surface != null) for (float[] q : part.quads()) writer.modelQuad(out, pose, q, surface);
        for (var child : part.children().entrySet()) part(child.getKey(), child.getValue(), posing, pose, surfaces, out, parts);
        pose.pop();
    }

    private PoseStack find(String name, ModelPart part, Posing posing, PoseStack pose, String wanted) {
        pose.push();
        place(name, part, posing, pose);
        if (name.equals(wanted)) return pose.copy();
        for (var child : part.children().entrySet()) { var found = find(child.getKey(), child.getValue(), posing, pose, wanted); if (found != null) return found; }
        pose.pop();
        return null;
    }

    private void place(String name, ModelPart part, Posing posing, PoseStack pose) {
        posing.pivot(name, part, pivot);
        posing.rotation(name, part, rotation);
        // Pivots are in pixels, so pivot (0, 24, 0) moves by (0, 1.5, 0) blocks. The steps run
        // translate, rotate, turn, then scale, and because the level stays pushed, scale also
        // reaches the children.
        pose.translate(pivot[0] / 16f, pivot[1] / 16f, pivot[2] / 16f);
        pose.rotateZyx(rotation[0], rotation[1], rotation[2]);
        PoseStack turn = posing.turn(name);
        if (turn != null) pose.multiply(turn);
        float[] s = part.scale();
        if (s[0] != 1 || s[1] != 1 || s[2] != 1) pose.scale(s[0], s[1], s[2]);
    }
}
