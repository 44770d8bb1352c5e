/*
 * Renders a dropped item entity as one to five copies of its ground model. One render into a
 * scratch mesh measures the item's bounds. The bounds lift the model so its lowest point sits just
 * above the entity, and its depth decides whether it is solid, which sets how the extra copies
 * scatter. The scatter is seeded by the item id, so it stays the same from frame to frame.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshOptions;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

import java.util.Random;

final class DroppedItems implements ObjectRenderer {
  /**
   * A fixed lift; the item does not bob over time.
   */
  private static final double BOB = 0.1;

  private final ItemRenderer items;

  DroppedItems(ItemRenderer items) {
    this.items = items;
  }

  @Override
  public boolean render(EntityData e, LightProbe probe, MeshOptions.View view, Mesh out) {
    // Reads either "Item" or "item", preferring the capitalised key.
    ItemStack stack = ItemStack.parse(e.data().has("Item") ? e.data().get("Item") : e.data().get("item"));
    if (stack == null)
      return false;
    ItemLight light = ItemLight.at(probe, e.x(), e.y() + 0.25, e.z());
    // Render once into a scratch mesh to measure the item's bounds
    Mesh probeMesh = new Mesh();
    // If the item draws nothing here, the entity is skipped entirely.
    if (!items.render(stack, DisplayContext.GROUND, new PoseStack(), light, probeMesh))
      return false;
    float[] box = bounds(probeMesh);
    // A Z depth over 0.09375 marks a solid model; thinner ones are flat sprites.
    boolean solid = box[5] - box[2] > 0.09375f;
    // Subtracting minY puts the model's bottom at BOB + 0.0625 above the entity.
    PoseStack pose = PoseStack.at(e.x(), e.y() + BOB - box[1] + 0.0625, e.z())
        .rotateYDegrees(e.yaw());
    // All stacks of the same id share the same offsets, and those offsets are stable across
    // frames.
    Random random = new Random(stack.id().hashCode());
    int copies = copies(stack.count());
    for (int i = 0; i < copies; i++) {
      PoseStack at = pose.copy();
      // The first copy is never moved; solid copies jitter ±0.15 on every axis, flat ones ±0.075
      // in X and Y and step along Z by 1.5 × depth × i, for example 0.1875 for depth 0.0625 at i =
      // 2.
      if (i > 0 && solid)
        at.translate((random.nextFloat() * 2 - 1) * .15, (random.nextFloat() * 2 - 1) * .15,
            (random.nextFloat() * 2 - 1) * .15);
      else if (i > 0)
        at.translate((random.nextFloat() * 2 - 1) * .075, (random.nextFloat() * 2 - 1) * .075,
            .09375 * (box[5] - box[2]) / .0625 * i);
      // Per-copy results are ignored; success was already established by the measuring render.
      items.render(stack, DisplayContext.GROUND, at, light, out);
    }
    return true;
  }

  static int copies(int count) {
    // 1 or less gives 1, 2 to 16 gives 2, 17 to 32 gives 3, 33 to 48 gives 4, more gives 5.
    return count <= 1 ? 1 : count <= 16 ? 2 : count <= 32 ? 3 : count <= 48 ? 4 : 5;
  }

  // Returns {minX, minY, minZ, maxX, maxY, maxZ} over all vertex positions
  private static float[] bounds(Mesh mesh) {
    float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
        -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    float[] v = mesh.vertices();
    // Each mesh entry spans four vertices with a stride of 8 floats, and the position occupies the
    // first three floats.
    for (int i = 0; i < mesh.size() * 4; i++)
      for (int k = 0; k < 3; k++) {
        float c = v[i * 8 + k];
        box[k] = Math.min(box[k], c);
        box[k + 3] = Math.max(box[k + 3], c);
      }
    return box;
  }
}
