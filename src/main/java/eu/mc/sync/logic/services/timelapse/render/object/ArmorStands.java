/*
 * Renders an armor stand into a mesh: it picks the small or regular model layer from the "Small"
 * flag and builds per-part rotations from the "Pose" data. It then draws the stand itself, worn
 * armor, a head item and both hand items. All pieces share one root PoseStack, one light sample
 * and one Posing, so armor and held items follow the same limb angles as the stand. The result is
 * true only if at least one piece was drawn.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshOptions;
import eu.mc.sync.logic.services.timelapse.render.part.ModelDrawer;
import eu.mc.sync.logic.services.timelapse.render.part.ModelLayers;
import eu.mc.sync.logic.services.timelapse.render.part.ModelPart;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.Map;
import java.util.Optional;

final class ArmorStands implements ObjectRenderer {
  /**
   * Angles in degrees per pose key, used when the "Pose" object lacks that key; the arms and legs
   * are slightly splayed by default.
   */
  private static final Map<String, float[]> DEFAULT_POSE = Map.of(
      "Head", new float[]{0, 0, 0}, "Body", new float[]{0, 0, 0},
      "LeftArm", new float[]{-10, 0, -10}, "RightArm", new float[]{-15, 0, 10},
      "LeftLeg", new float[]{-1, 0, -1}, "RightLeg", new float[]{1, 0, 1});
  /**
   * Maps each pose key to the model parts it rotates; the Body angles go to the body and all three
   * sticks so they move as one.
   */
  private static final Map<String, String[]> PARTS = Map.of(
      "Head", new String[]{"head"},
      "Body", new String[]{"body", "right_body_stick", "left_body_stick", "shoulder_stick"},
      "LeftArm", new String[]{"left_arm"}, "RightArm", new String[]{"right_arm"},
      "LeftLeg", new String[]{"left_leg"}, "RightLeg", new String[]{"right_leg"});

  private final HumanoidArmor armor;
  private final ItemRenderer items;
  private final ModelLayers models;
  private final Optional<Texture> texture;

  ArmorStands(Assets assets, ItemRenderer items) {
    this.armor = new HumanoidArmor(assets);
    this.items = items;
    this.models = ModelLayers.of(assets);
    // Looked up once; if absent, the stand body is skipped but armor and items can still draw.
    this.texture = assets.texture("entity/armorstand/armorstand");
  }

  @Override
  public boolean render(EntityData e, LightProbe probe, MeshOptions.View view, Mesh out) {
    JsonObject nbt = e.data();
    String layer = Json.bool(nbt, "Small", false) ? "armor_stand_small" : "armor_stand";
    Optional<ModelPart> model = models.get(layer);
    // With no model for the layer nothing is drawn, not even equipment, because every later step
    // needs the model.
    if (model.isEmpty())
      return false;
    Posing parts = pose(nbt, e.yaw());
    // Sampled half a block above the feet and reused for body, armor and items.
    ItemLight light = ItemLight.at(probe, e.x(), e.y() + 0.5, e.z());
    // The flip makes model Y point down, and the translate, applied in the flipped frame, puts the
    // model origin 1.501 above the entity position.
    PoseStack pose = PoseStack.at(e.x(), e.y(), e.z())
        .rotateYDegrees(180 - e.yaw()).scale(-1, -1, 1).translate(0, -1.501F, 0);
    // Accumulated with |= so any piece that draws makes the whole call succeed.
    boolean drawn = false;
    ModelDrawer drawer = new ModelDrawer();
    // Invisible stands still get their armor and held items drawn below.
    if (!Json.bool(nbt, "Invisible", false) && texture.isPresent()) {
      drawer.draw(model.get(), parts, pose, Surface.cutout(texture.get()), light.sky(), light.block(), out, null);
      drawn = true;
    }
    Map<String, ItemStack> equipment = EquipmentAssets.worn(nbt);
    for (EquipmentAssets.ArmorSlot slot : EquipmentAssets.ARMOR) {
      ItemStack piece = equipment.get(slot.slot());
      if (piece != null)
        drawn |= armor.render(layer, slot, piece, pose, parts, light, out);
    }
    // A head item without a helmet asset is drawn as a held block/item on the head
    ItemStack head = equipment.get("head");
    // The head part's transform including its pose rotation; null when the model has no such part,
    // which skips the head item.
    PoseStack headPose = drawer.partPose(model.get(), parts, pose, "head");
    // Only items with no head armor asset go here, such as blocks; items that have one were
    // already drawn by the armor loop.
    if (head != null && headPose != null
        && HumanoidArmor.asset(head, "head") == null)
      drawn |= items.render(head, DisplayContext.HEAD, HumanoidItems.head(headPose), light, out);
    // false pairs the main hand with the right arm, true pairs the offhand with the left arm.
    for (boolean left : new boolean[]{false, true}) {
      ItemStack hand = equipment.get(left ? "offhand" : "mainhand");
      PoseStack ps = drawer.partPose(model.get(), parts, pose, left ? "left_arm" : "right_arm");
      if (hand != null && ps != null)
        drawn |= items.render(hand, HumanoidItems.handContext(left),
            HumanoidItems.hand(ps, left, false), light, out);
    }
    return drawn;
  }

  /**
   * Each pose key's [x, y, z] degrees become radians on every part listed in PARTS; a missing
   * "LeftArm" gives -10, 0, -10 degrees, about -0.1745, 0, -0.1745 rad.
   */
  static Posing pose(JsonObject nbt, float yaw) {
    JsonObject angles = Json.object(nbt, "Pose");
    Posing posing = new Posing();
    for (Map.Entry<String, String[]> entry : PARTS.entrySet()) {
      float[] degrees = Json.triple(angles, entry.getKey(), DEFAULT_POSE.get(entry.getKey()));
      for (String part : entry.getValue())
        posing.set(part, (float) Math.toRadians(degrees[0]), (float) Math.toRadians(degrees[1]),
            (float) Math.toRadians(degrees[2]));
    }
    // Set after the loop, so no pose key can override the base plate's yaw-based rotation.
    posing.set("base_plate", 0, (float) Math.toRadians(-yaw), 0);
    // Arms stay hidden unless "ShowArms" is explicitly true.
    if (!Json.bool(nbt, "ShowArms", false))
      posing.hide("left_arm", "right_arm");
    if (Json.bool(nbt, "NoBasePlate", false))
      posing.hide("base_plate");
    return posing;
  }
}
