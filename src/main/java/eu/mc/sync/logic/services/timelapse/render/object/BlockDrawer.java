/*
 * Draws a block-state string as textured quads at a pose, and turns block-state NBT into that
 * string. draw asks BlockModels for the baked block. If the block has no quads, draw falls back to
 * the item renderer; otherwise it writes every quad with the given light and one tint sampled from
 * the LightProbe. state() produces the key that display and falling-block renderers pass to draw,
 * returning null for air.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.BlockState;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.model.BlockModels;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.QuadWriter;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.Map;
import java.util.TreeMap;

public final class BlockDrawer {
  private final BlockModels blocks;
  private final ItemRenderer items;

  public BlockDrawer(BlockModels blocks, ItemRenderer items) {
    this.blocks = blocks;
    this.items = items;
  }

  /**
   * Returns true once quads are written, or whatever the item fallback returns.
   */
  public boolean draw(String state, PoseStack pose, ItemLight light, LightProbe probe, Mesh out) {
    BakedBlock baked = blocks.forState(state);
    // Blocks without baked quads fall back to their item rendering
    if (baked.quads().isEmpty())
      return items.render(ItemStack.of(BlockState.blockOf(state)), DisplayContext.NONE,
          pose.copy().translate(0.5, 0.5, 0.5), light, out);
    double[] at = pose.origin();
    // Sampled once at the pose origin and shared by all quads; 0xFFFFFF (white) when the block is
    // untinted.
    int tint = baked.tint().kind() == BakedBlock.Tint.Kind.NONE ? 0xFFFFFF
        : probe.tint(baked.tint(), at[0], at[1], at[2]);
    QuadWriter writer = new QuadWriter().light(light.sky(), light.block());
    for (BakedQuad q : baked.quads())
      writer.quad(out, pose, q.xyz(), q.uv(), 1f,
          new Surface(q.texture(), q.layer(), q.tintIndex() >= 0 ? tint : 0xFFFFFF,
              q.emission(), q.shadeFace() != null, false));
    return true;
  }

  /**
   * Accepts a plain string or an object with "Name" and optional "Properties"; returns null for
   * air, null, or any other shape.
   */
  public static String state(JsonElement nbt) {
    if (nbt != null && nbt.isJsonPrimitive()) {
      String state = ItemStack.of(nbt.getAsString()).id();
      // startsWith treats air with any trailing text as air too.
      return state.startsWith("minecraft:air") ? null : state;
    }
    if (nbt == null || !nbt.isJsonObject() || !nbt.getAsJsonObject().has("Name"))
      return null;
    JsonObject o = nbt.getAsJsonObject();
    String name = ItemStack.of(o.get("Name").getAsString()).id();
    if (name.equals("minecraft:air"))
      return null;
    // No properties, or an empty object, yields the bare name without brackets.
    if (!o.has("Properties") || o.getAsJsonObject("Properties").isEmpty())
      return name;
    // Properties are written sorted by key: name[k1=v1,k2=v2]
    Map<String, String> sorted = new TreeMap<>();
    // The TreeMap sorts the keys, so {"facing":"north","axis":"y"} becomes
    // name[axis=y,facing=north] whatever the input order.
    for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("Properties").entrySet())
      sorted.put(e.getKey(), e.getValue().getAsString());
    StringBuilder s = new StringBuilder(name).append('[');
    sorted.forEach((k, v) -> s.append(k).append('=').append(v).append(','));
    // Overwrites the trailing comma; the empty-properties check above guarantees there is one.
    s.setCharAt(s.length() - 1, ']');
    return s.toString();
  }
}
