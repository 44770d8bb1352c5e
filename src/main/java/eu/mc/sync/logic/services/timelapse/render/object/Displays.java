/*
 * Renders text, block and item display entities. It builds one pose in three steps: the entity
 * position, an orientation from the billboard mode and camera view, then the NBT "transformation"
 * as a matrix or an object. Light is either fixed by "brightness" or sampled at the entity. It
 * then dispatches on the type suffix to TextDisplays, BlockDrawer or the item renderer.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshOptions;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

final class Displays implements ObjectRenderer {
  private final ItemRenderer items;
  private final BlockDrawer blocks;
  private final TextDisplays text;

  Displays(ItemRenderer items, BlockDrawer blocks, TextDisplays text) {
    this.items = items;
    this.blocks = blocks;
    this.text = text;
  }

  @Override
  public boolean render(EntityData e, LightProbe probe, MeshOptions.View view, Mesh out) {
    JsonObject nbt = e.data();
    PoseStack pose = transformation(
        orientation(PoseStack.at(e.x(), e.y(), e.z()), Json.string(nbt, "billboard", "fixed"),
            e.yaw(), e.pitch(), view),
        nbt.get("transformation"));
    ItemLight light = light(nbt, probe, e);
    // Any type that is neither a text nor a block display is treated as an item display.
    if (e.type().endsWith("text_display"))
      return text.render(nbt, pose, light, out);
    if (e.type().endsWith("block_display")) {
      String state = BlockDrawer.state(nbt.get("block_state"));
      // A missing block state or air returns false without drawing.
      return state != null && blocks.draw(state, pose, light, probe, out);
    }
    ItemStack stack = ItemStack.parse(nbt.get("item"));
    if (stack == null)
      return false;
    // Comes from the "item_display" key and defaults to "none".
    DisplayContext context = DisplayContext.byKey(Json.string(nbt, "item_display", "none"));
    // Items get an extra half turn about Y that blocks and text do not.
    return items.render(stack, context, pose.rotateYDegrees(180), light, out);
  }

  // Billboard modes replace the entity's own yaw and/or pitch with the camera's
  static PoseStack orientation(PoseStack at, String billboard, float yaw, float pitch, MeshOptions.View view) {
    double y = yaw;
    double p = pitch;
    // Without a camera view the billboard mode is ignored and the entity's own angles stay.
    if (view != null)
      switch (billboard) {
        case "center" -> {
          y = -view.yaw();
          p = -view.pitch();
        }
        case "vertical" -> y = -view.yaw();
        case "horizontal" -> p = -view.pitch();
        // "fixed" and unrecognised modes keep the entity's yaw and pitch.
        default -> {
        }
      }
    // Yaw is applied before pitch; "center" with camera yaw 30 and pitch 10 gives rotateY(30) then
    // rotateX(-10).
    return at.rotateYDegrees(-y).rotateXDegrees(p);
  }

  /**
   * A 16-element array is read as a row-major matrix and an object as a decomposed transformation;
   * any other shape leaves the pose unchanged.
   */
  static PoseStack transformation(PoseStack pose, JsonElement t) {
    if (t == null)
      return pose;
    if (t.isJsonArray() && t.getAsJsonArray().size() == 16) {
      JsonArray a = t.getAsJsonArray();
      float[] m = new float[16];
      for (int i = 0; i < 16; i++)
        m[i] = a.get(i).getAsFloat();
      return pose.multiply(PoseStack.ofRows(m));
    }
    return t.isJsonObject() ? pose.transformation(t.getAsJsonObject()) : pose;
  }

  private static ItemLight light(JsonObject nbt, LightProbe probe, EntityData e) {
    JsonObject brightness = Json.object(nbt, "brightness");
    // Brightness overrides sampling only if it has "sky" or "block"; a missing one counts as 0, so
    // {"block":15} gives sky 0 and block 15.
    if (!brightness.has("sky") && !brightness.has("block"))
      return ItemLight.at(probe, e.x(), e.y(), e.z());
    return new ItemLight(Json.integer(brightness, "sky", 0), Json.integer(brightness, "block", 0));
  }
}
