/*
 * Turns a head block state into a posed model drawn through a BlockEntityOutput. type() maps the
 * block path to a head type, head() picks a wall or floor transform from the skull renderer's
 * tables plus a texture, and draw() looks up the model layer and fixed pose before emitting.
 * Player heads take their texture from PlayerSkins using the block entity's profile data; other
 * types read a skin id from a constant table.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonElement;

import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;
import eu.mc.sync.logic.services.timelapse.render.skin.PlayerSkins;

import java.util.Map;

/**
 * Mob and player heads placed as blocks, drawn from the {@code SkullBlockRenderer} transform and
 * skin tables.
 *
 * <p>Stateless; {@link #draw} only reads fixed tables.
 */
final class Heads {

  private Heads() {}

  /**
   * Class key for every transform and skin-table lookup on Models.
   */
  static final String SKULLS = "renderer.blockentity.SkullBlockRenderer";

  /** Fixed poses for the head types with movable parts. */
  private static final Map<String, Posing> POSES = Map.of(
      "dragon", new Posing().set("jaw", 0.2f, 0, 0),
      "piglin", new Posing().set("left_ear", 0, 0, -0.7f).set("right_ear", 0, 0, 0.7f));

  /** Model layer per head type. */
  private static final Map<String, String> LAYERS = Map.of(
      "skeleton", "minecraft:skeleton_skull#main",
      "wither_skeleton", "minecraft:wither_skeleton_skull#main",
      "zombie", "minecraft:zombie_head#main",
      "creeper", "minecraft:creeper_head#main",
      "dragon", "minecraft:dragon_skull#main",
      "piglin", "minecraft:piglin_head#main",
      "player", "minecraft:player_head#main");

  /** Head type of a block path (wall variants included), or null when it is not a known head. */
  static String type(String block) {
    // Folding "_wall_" lets wall variants share a type, e.g. "skeleton_wall_skull" becomes
    // "skeleton_skull" and yields "skeleton".
    String name = block.replace("_wall_", "_");
    for (String suffix : new String[] {"_skull", "_head"}) {
      if (name.endsWith(suffix)) {
        String type = name.substring(0, name.length() - suffix.length());
        // A name ending in "_skull" with an unknown type returns null without trying "_head".
        return LAYERS.containsKey(type) ? type : null;
      }
    }
    return null;
  }

  /** Renderer for heads placed as blocks, on the floor or on a wall. */
  static Renderer head(Models models, PlayerSkins skins) {
    return (data, state, out) -> {
      String type = type(state.path());
      if (type == null) return;

      PoseStack transform;
      if (state.path().contains("_wall_")) {
        // Wall heads are keyed by facing, north when missing.
        transform = models.transform(SKULLS, "TRANSFORMATIONS", "wallTransforms", state.get("facing", "north"));
      } else {
        // Floor heads are keyed by rotation masked to 0-15, so 17 becomes 1.
        transform = models.transform(SKULLS, "TRANSFORMATIONS", "freeTransformations", String.valueOf(state.getInt("rotation", 0) & 15));
      }
      // Without PlayerSkins, player heads fall back to the constant table like other types.
      Texture texture = type.equals("player") && skins != null
          ? skins.forProfile(data.get("profile")).texture()
          : textureOf(models, type);
      // No transform means nothing is drawn.
      if (transform != null) draw(models, type, texture, transform, out);
    };
  }

  /**
   * Draws the head model of the given type under the given transform; nothing is drawn when the
   * type has no layer or the texture is missing.
   */
  static void draw(Models models, String type, Texture texture, PoseStack base, BlockEntityOutput out) {
    String layer = LAYERS.get(type);
    if (layer == null || texture == null) return;
    // Types without movable parts use Posing.REST; nothing is drawn when Models lacks the layer.
    models.layer(layer).ifPresent(model ->
        out.model(model, POSES.getOrDefault(type, Posing.REST), base, Surface.cutout(texture)));
  }

  static Texture textureOf(Models models, String type) {
    // A missing table entry gives a null texture, so draw() emits nothing.
    JsonElement id = models.constant(SKULLS, "SKIN_BY_TYPE", type);
    return id == null ? null : models.texture(id.getAsString());
  }
}
