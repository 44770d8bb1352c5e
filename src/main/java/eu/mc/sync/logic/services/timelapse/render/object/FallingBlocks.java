/*
 * Renders falling blocks and primed TNT through BlockDrawer, with light sampled half a block above
 * the entity. Both paths shift the unit block so it is centred horizontally on the entity.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshOptions;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

final class FallingBlocks implements ObjectRenderer {
  /**
   * Used when a TNT entity carries no block state.
   */
  private static final String TNT = "minecraft:tnt[unstable=false]";

  private final BlockDrawer blocks;

  FallingBlocks(BlockDrawer blocks) {
    this.blocks = blocks;
  }

  @Override
  public boolean render(EntityData e, LightProbe probe, MeshOptions.View view, Mesh out) {
    JsonObject nbt = e.data();
    ItemLight light = ItemLight.at(probe, e.x(), e.y() + 0.5, e.z());
    PoseStack at = PoseStack.at(e.x(), e.y(), e.z());
    // Type suffix "tnt" selects primed TNT, which reads "block_state" rather than "BlockState".
    if (e.type().endsWith("tnt")) {
      String state = BlockDrawer.state(nbt.get("block_state"));
      // The two quarter turns cancel, so only the translations remain, the middle one applied in
      // the turned frame.
      at.translate(0, 0.5, 0).rotateYDegrees(-90).translate(-0.5, -0.5, 0.5).rotateYDegrees(90);
      return blocks.draw(state == null ? TNT : state, at, light, probe, out);
    }
    String state = BlockDrawer.state(nbt.get("BlockState"));
    // A missing or air state returns false; otherwise the block's corner is offset by half a block
    // in X and Z.
    return state != null && blocks.draw(state, at.translate(-0.5, 0, -0.5), light, probe, out);
  }
}
