/*
 * Lays out a text display's components into wrapped lines, then draws a background rectangle and
 * glyph quads. Drawing happens in a pixel-scaled, y-flipped space centered horizontally on the
 * given pose. All lines are measured first, so the widest one sets the width used for alignment
 * and for the background. The background, shadow and text go at depth steps 0, 1 and 2, which
 * keeps the layers at separate depths. Background fills are one-pixel textures cached per alpha in
 * a concurrent map and shared across calls.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.QuadWriter;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;
import eu.mc.sync.logic.services.timelapse.render.text.GameFont;
import eu.mc.sync.logic.services.timelapse.render.text.TextComponents;
import eu.mc.sync.logic.services.timelapse.render.text.TextLayout;
import eu.mc.sync.logic.services.timelapse.render.text.Translations;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Renders text display quads, glyphs, background, shadow, and alignment. */
final class TextDisplays {

    /**
     * Scale from font pixels to world units; render negates it on y so that rows grow downward.
     */
    private static final float PIXEL = 0.025F;
    private static final int LINE_HEIGHT = 10;
    /**
     * World-space gap between depth steps; rect divides it by PIXEL so the gap survives the pixel
     * scale.
     */
    private static final float DEPTH = 0.001F;
    private static final int WHITE = 0xFFFFFF;
    private static final float[] UV = {0, 0, 1, 0, 1, 1, 0, 1};

    private final GameFont font;
    private final TextComponents components;
    private final Map<Integer, Texture> fills = new ConcurrentHashMap<>();

    TextDisplays(Assets assets) {
        this.font = GameFont.of(assets);
        this.components = new TextComponents(Translations.english(assets));
    }

    boolean render(JsonObject data, PoseStack pose, ItemLight light, Mesh out) {
        QuadWriter writer = new QuadWriter().light(light.sky(), light.block());
        List<List<TextComponents.Run>> lines = TextLayout.wrap(
                components.runs(data.get("text")), font,
                Math.max(1, Json.integer(data, "line_width", 200)));
        int width = 0;
        for (List<TextComponents.Run> line : lines) width = Math.max(width, TextLayout.width(line, font));
        int height = lines.size() * LINE_HEIGHT;
        // Centers the block on x and places its bottom at the pose: for width 40 and two lines,
        // the translation is (-19, -20).
        PoseStack at = pose.scale(PIXEL, -PIXEL, PIXEL).translate(1 - width / 2f, -height, 0);

        // Alpha sits in the top byte and RGB below it. With the default, opacity is 0x40 (64) and
        // the RGB is 0.
        int background = Json.integer(data, "background", 0x40000000);
        int opacity = background >>> 24;
        if (opacity != 0) {
            // The rectangle starts one pixel left of and above the text origin, covering (-1,-1)
            // to (width,height).
            rect(at, -1, -1, width, height, 0, fill(opacity), background & WHITE,
                    Layer.TRANSLUCENT, writer, out);
        }

        // Only the low byte of text_opacity is kept; the default -1 gives 0xFF, which selects the
        // cutout layer in draw.
        int textOpacity = Json.integer(data, "text_opacity", -1) & 0xFF;
        boolean shadow = Json.bool(data, "shadow", false);
        String alignment = Json.string(data, "alignment", "center");
        for (int line = 0; line < lines.size(); line++) {
            List<TextComponents.Run> runs = lines.get(line);
            int lineWidth = TextLayout.width(runs, font);
            int x = switch (alignment) {
                case "left" -> 0;
                case "right" -> width - lineWidth;
                // Integer division leaves an odd leftover pixel on the right: width 41 with a line
                // of 40 gives x = 0.
                default -> (width - lineWidth) / 2;
            };
            if (shadow) draw(at, runs, x + 1, line * LINE_HEIGHT + 1, 1, true, textOpacity, writer, out);
            draw(at, runs, x, line * LINE_HEIGHT, 2, false, textOpacity, writer, out);
        }
        // Reports the entity as drawn whenever there is any line or a visible background, even if
        // no glyph had a texture.
        return !lines.isEmpty() || opacity != 0;
    }

    private void draw(PoseStack at, List<TextComponents.Run> runs, int x, int y, int z, boolean shadow,
                      int opacity, QuadWriter writer, Mesh out) {
        int cursor = x;
        for (TextComponents.Run run : runs) {
            int color = run.colour() != null ? run.colour() : WHITE;
            // Masking the low two bits of each channel before shifting keeps bits from spilling
            // between channels, so each channel drops to a quarter: 0xFFFFFF becomes 0x3F3F3F.
            int rgb = shadow ? (color & 0xFCFCFC) >> 2 : color;
            for (int cp : run.text().codePoints().toArray()) {
                GameFont.Glyph glyph = font.glyph(cp);
                Texture texture = font.texture(cp, opacity);
                // Glyphs without a texture still advance the cursor, so they keep their width in
                // the line.
                if (texture != null) {
                    Layer layer = opacity < 0xFF ? Layer.TRANSLUCENT : Layer.CUTOUT;
                    rect(at, cursor, y + glyph.top(), cursor + glyph.right(), y + glyph.bottom(), z,
                            texture, rgb, layer, writer, out);
                    // Bold repeats the glyph one pixel to the right, and the advance is queried
                    // with the bold flag.
                    if (run.bold()) {
                        rect(at, cursor + 1, y + glyph.top(), cursor + 1 + glyph.right(), y + glyph.bottom(),
                                z, texture, rgb, layer, writer, out);
                    }
                }
                cursor += font.advance(cp, run.bold());
            }
        }
    }

    private static void rect(PoseStack pose, float x0, float y0, float x1, float y1, int depth,
                             Texture texture, int rgb, Layer layer, QuadWriter writer, Mesh out) {
        // Depth is given in pose units, so dividing by PIXEL places it at depth * DEPTH in world
        // units after scaling: depth 2 gives 0.002.
        float z = depth * DEPTH / PIXEL;
        writer.quad(out, pose, new float[] {x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z}, UV, 1,
                new Surface(texture, layer, rgb, 0, false, true));
    }

    private Texture fill(int alpha) {
        return fills.computeIfAbsent(alpha, value -> Texture.still(
                "font/background", 1, 1, new int[] {value << 24 | WHITE}));
    }
}
