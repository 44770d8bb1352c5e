/*
 * Records how blocks and fluids pick a render layer, and computes the actual layer for water and
 * lava. dump pairs a fixed textual rule with one entry per fluid. fluid reads the fluid model's
 * materials and tint. layer derives the layer by loading the still sprite's texture from the class
 * path and scanning its alpha. The rule map keeps its entries in written order, while fluid maps
 * are sorted by key.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The block layer rule: {@code translucent} when any pixel has intermediate alpha,
 * {@code cutout} when any pixel is fully transparent, {@code solid} otherwise.
 *
 * <p>Fluids take the same rule, applied to the texture of their still material's sprite;
 * {@code force_translucent} on the still material overrides it.
 */
final class RenderLayers {
  private RenderLayers() {}

  static Map<String, Object> dump() {
    Map<String, Object> rule = new LinkedHashMap<>();
    rule.put("source", "quad");
    rule.put("translucent", "a pixel with 0 < alpha < 255 in the quad's uv rectangle, any frame; or force_translucent");
    rule.put("cutout", "a pixel with alpha 0 in the quad's uv rectangle, any frame");
    rule.put("solid", "otherwise");

    Class<?> fluidModels = Mc.cls("client.renderer.block.FluidStateModelSet");
    Map<String, Object> fluids = new TreeMap<>();
    fluids.put("minecraft:water", fluid(Mc.get(fluidModels, "WATER_MODEL")));
    fluids.put("minecraft:lava", fluid(Mc.get(fluidModels, "LAVA_MODEL")));

    Map<String, Object> out = new LinkedHashMap<>();
    out.put("rule", rule);
    out.put("fluids", fluids);
    return out;
  }

  private static Map<String, Object> fluid(Object model) {
    Object still = Mc.call(model, "stillMaterial");
    Object overlay = Mc.call(model, "overlayMaterial");
    Object tint = Mc.call(model, "tintSource");
    Map<String, Object> out = new TreeMap<>();
    out.put("still", sprite(still));
    out.put("flow", sprite(Mc.call(model, "flowingMaterial")));
    // Overlay and tint are optional and leave no key when absent, while still and flow are always
    // written.
    if (overlay != null)
      out.put("overlay", sprite(overlay));
    // A tint whose class equals that of the BlockTintSources water source is written as "water";
    // any other is written via BlockTints.hex of its color for a null argument.
    if (tint != null)
      out.put("tint", tint.getClass() == Mc.call(Mc.cls("client.color.block.BlockTintSources"), "water").getClass() ? "water" : BlockTints.hex(((Integer)Mc.call(tint, "color", new Object[] { null })).intValue()));
    // forceTranslucent short-circuits the choice, so the texture is read only when the flag is
    // false.
    out.put("layer", (boolean)Mc.call(still, "forceTranslucent") ? "translucent" : layer(sprite(still)));
    return out;
  }

  private static String sprite(Object material) {
    return String.valueOf(Mc.call(material, "sprite"));
  }

  private static String layer(String sprite) {
    // Every colon becomes "/textures/", so a sprite "ns:block/x" maps to
    // "assets/ns/textures/block/x.png".
    String path = "assets/" + sprite.replace(":", "/textures/") + ".png";
    try (InputStream in = ClassLoader.getSystemResourceAsStream(path)) {
      if (in == null)
        throw new IllegalStateException("No texture " + path);
      BufferedImage image = ImageIO.read(in);
      boolean transparent = false, translucent = false;
      for (int y = 0; y < image.getHeight(); y++)
        for (int x = 0; x < image.getWidth(); x++) {
          // getRGB returns packed ARGB, so the unsigned shift leaves alpha in 0..255.
          int alpha = image.getRGB(x, y) >>> 24;
          transparent |= alpha == 0;
          translucent |= alpha > 0 && alpha < 255;
        }
      // Every pixel of the whole image is scanned, and translucent outranks cutout: an image
      // holding both an alpha-0 and an alpha-128 pixel is translucent.
      return translucent ? "translucent" : transparent ? "cutout" : "solid";
    } catch (IOException e) {
      throw new IllegalStateException("Unreadable texture " + path, e);
    }
  }
}
