/*
 * Measures and draws text onto an ARGB image pixel by pixel. Both measuring and drawing resolve
 * each code point in the same order: a game-font glyph, then a blank space of fixed width, then
 * the system fallback font, then a hollow box, and drawPlain() moves its cursor by the same
 * advance() that width() sums. Glyph pixels are composited with a hand-written source-over blend
 * that clips to the canvas. The fallback Font and FontMetrics are cached per scale in static maps
 * shared by all instances, and a static flag switches the fallback off for the whole process after
 * its first failure.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.text.GameFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pixel text for the render: the game's font at integer nearest-neighbor scale.
 *
 * <p>Characters the game font lacks are drawn from the Unifont system font; when that is unavailable, they
 * are drawn as a missing-glyph box.
 */
final class PixelText {

    /** The native line height in pixels; the scale factor multiplies it. */
    static final int LINE = 8;
    /** Ellipsis used to shorten a label that does not fit. */
    static final String ELLIPSIS = "...";
    /**
     * Width of the missing-glyph box in unscaled pixels; advance() adds one more for the gap,
     * giving 6 × scale.
     */
    private static final int MISSING_WIDTH = 5;
    /** Space width in unscaled pixels. */
    static final int SPACE = 4;

    /** Family of the system font fallback. */
    static final String FALLBACK_FAMILY = "Unifont";

    /**
     * Keyed by scale and static, so every instance and thread shares them, hence concurrent maps.
     */
    private static final Map<Integer, Font> FONTS = new ConcurrentHashMap<>();
    private static final Map<Integer, FontMetrics> METRICS = new ConcurrentHashMap<>();
    /** Cleared once the system font fails; from then on the missing-glyph box is used. */
    private static volatile boolean systemFonts = true;

    private final GameFont font;

    PixelText(GameFont font) {
        this.font = font;
    }

    /** Text in the game font of {@code assets}, or without a game font when {@code assets} is null. */
    static PixelText of(Assets assets) {
        // A null assets object still yields usable text, with every non-space character going to
        // the system font or the box.
        return new PixelText(assets == null ? GameFont.NONE : GameFont.of(assets));
    }

    /** Width of {@code text} at {@code scale}, not counting the one-pixel gap after the last character. */
    int width(String text, int scale) {
        var width = 0;
        for (var i = 0; i < text.length(); ) {
            var codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            width += advance(codePoint, scale);
        }
        // Subtracts one scaled pixel for the trailing gap and floors at 0, so an empty string
        // measures 0. Example: two boxes at scale 2 are 2 × 12 - 2 = 22.
        return Math.max(0, width - scale);
    }

    /** The longest prefix of {@code text} that fits beside {@link #ELLIPSIS} within {@code maxWidth}. */
    String ellipsis(String text, int maxWidth, int scale) {
        if (width(text, scale) <= maxWidth) {
            return text;
        }
        var cut = text;
        // Drops one code point per round, so surrogate pairs are never split; trailing whitespace
        // is stripped before measuring so the ellipsis never follows a space. When even the empty
        // prefix does not fit, the ellipsis alone is returned.
        while (!cut.isEmpty() && width(cut.stripTrailing() + ELLIPSIS, scale) > maxWidth) {
            cut = cut.substring(0, cut.offsetByCodePoints(cut.length(), -1));
        }
        return cut.stripTrailing() + ELLIPSIS;
    }

    /** Draws {@code text} with its top-left corner at {@code (x, y)}, optionally over a one-pixel down-right shadow. */
    void draw(BufferedImage canvas, String text, int x, int y, int scale, int argb, boolean shadow) {
        if (shadow) {
            // The shadow is drawn first so the main text covers it; one unscaled pixel of offset
            // equals scale canvas pixels.
            drawPlain(canvas, text, x + scale, y + scale, scale, shade(argb));
        }
        drawPlain(canvas, text, x, y, scale, argb);
    }

    /** The shadow color of {@code argb}: each color channel at a quarter, alpha kept. */
    static int shade(int argb) {
        var r = ((argb >> 16) & 0xFF) / 4;
        var g = ((argb >> 8) & 0xFF) / 4;
        var b = (argb & 0xFF) / 4;
        // Example: 0xFFFF8040 becomes 0xFF3F2010.
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private void drawPlain(BufferedImage canvas, String text, int x, int y, int scale, int argb) {
        var cursor = x;
        for (var i = 0; i < text.length(); ) {
            var codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            // Fallback order: glyph, blank space, system font, then the box when the system font
            // is off or fails.
            var glyph = font.glyph(codePoint);
            if (glyph != null) {
                drawGlyph(canvas, glyph, cursor, y, scale, argb);
            } else if (codePoint == ' ') {
                // A space without a glyph is left blank.
            } else if (!drawSystem(canvas, codePoint, cursor, y, scale, argb)) {
                drawMissing(canvas, cursor, y, scale, argb);
            }
            cursor += advance(codePoint, scale);
        }
    }

    /** Advance width of {@code codePoint} at {@code scale}. */
    private int advance(int codePoint, int scale) {
        var glyph = font.glyph(codePoint);
        if (glyph != null) {
            return glyph.advance() * scale;
        }
        if (codePoint == ' ') {
            return SPACE * scale;
        }
        // With the fallback switched off, the metrics are skipped entirely and the width matches
        // the box that drawPlain() draws instead.
        var metrics = systemFonts ? metrics(scale) : null;
        if (metrics == null) {
            return (MISSING_WIDTH + 1) * scale;
        }
        // Rounded to whole unscaled pixels, at least one.
        return Math.max(1, Math.round(metrics.charWidth(codePoint) / (float) scale)) * scale;
    }

    private static void drawGlyph(BufferedImage canvas, GameFont.Glyph g, int x, int y, int scale, int argb) {
        // Combines the glyph's own scale with the integer scale; each output pixel maps back to a
        // source pixel by dividing by this factor, which is nearest-neighbor sampling.
        var factor = g.scale() * scale;
        var width = Math.round(g.width() * factor);
        var height = Math.round(g.height() * factor);
        var top = y + g.top() * scale;
        for (var dy = 0; dy < height; dy++) {
            // Clamped to the last row and column, because rounding width and height up can map the
            // final output pixel just past the source.
            var row = Math.min(g.height() - 1, (int) (dy / factor));
            for (var dx = 0; dx < width; dx++) {
                var column = Math.min(g.width() - 1, (int) (dx / factor));
                var coverage = g.alpha()[row * g.width() + column] & 0xFF;
                if (coverage != 0) {
                    blend(canvas, x + dx, top + dy, argb, coverage);
                }
            }
        }
    }

    private static void drawMissing(BufferedImage canvas, int x, int y, int scale, int argb) {
        // A frame one unscaled pixel thick, LINE × scale tall and MISSING_WIDTH × scale wide; the
        // inside is left untouched.
        for (var dy = 0; dy < LINE * scale; dy++) {
            for (var dx = 0; dx < MISSING_WIDTH * scale; dx++) {
                var onFrame = dx < scale || dx >= (MISSING_WIDTH - 1) * scale
                    || dy < scale || dy >= (LINE - 1) * scale;
                if (onFrame) {
                    blend(canvas, x + dx, y + dy, argb, 0xFF);
                }
            }
        }
    }

    /** Source-over blend of {@code argb} at the glyph {@code coverage} onto the canvas pixel. */
    private static void blend(BufferedImage canvas, int x, int y, int argb, int coverage) {
        // Pixels off the canvas are skipped silently, so text may run past the edges.
        if (x < 0 || y < 0 || x >= canvas.getWidth() || y >= canvas.getHeight()) {
            return;
        }
        // Source alpha times coverage, both 0..255, divided by 255 × 255 into the range 0..1.
        var a = ((argb >>> 24) * coverage) / 65025.0;
        var under = canvas.getRGB(x, y);
        var underAlpha = (under >>> 24) / 255.0;
        var out = a + underAlpha * (1 - a);
        var pixel = (int) Math.round(out * 255) << 24;
        if (out > 0) {
            for (var shift = 0; shift < 24; shift += 8) {
                // Channels are mixed premultiplied and divided by the output alpha, because setRGB
                // takes straight ARGB. Example: opaque white at coverage 128 over opaque black
                // gives a ≈ 0.502, out = 1 and channel 128, so 0xFF808080. When out is 0, only a
                // zero pixel is written.
                var channel = ((argb >> shift) & 0xFF) * a + ((under >> shift) & 0xFF) * underAlpha * (1 - a);
                pixel |= (int) Math.round(channel / out) << shift;
            }
        }
        canvas.setRGB(x, y, pixel);
    }

    /**
     * Draws {@code codePoint} from the system font, with its baseline seven pixels below {@code y}. Returns
     * whether it was drawn; a failure turns the system font off for the rest of the run.
     */
    private static boolean drawSystem(BufferedImage canvas, int codePoint, int x, int y, int scale, int argb) {
        if (!systemFonts) {
            return false;
        }
        var g = canvas.createGraphics();
        try {
            // Antialiasing is off so the fallback characters keep hard pixel edges like the game
            // font.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font(scale));
            g.setColor(new Color(argb, true));
            g.drawString(new String(Character.toChars(codePoint)), x, y + 7 * scale);
            return true;
        } catch (RuntimeException | Error e) {
            return systemFontsFailed(e);
        } finally {
            g.dispose();
        }
    }

    private static Font font(int scale) {
        // The point size is LINE × scale, so at scale 1 the fallback font is 8 units tall,
        // matching the native line height.
        return FONTS.computeIfAbsent(scale, s -> new Font(FALLBACK_FAMILY, Font.PLAIN, LINE * s));
    }

    /** The font metrics for {@code scale}, or {@code null} when the system font fails. */
    private static FontMetrics metrics(int scale) {
        try {
            return METRICS.computeIfAbsent(scale, s -> {
                // A 1×1 scratch image exists only to get a Graphics that can produce font metrics.
                var g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
                try {
                    return g.getFontMetrics(font(s));
                } finally {
                    g.dispose();
                }
            });
        } catch (RuntimeException | Error e) {
            systemFontsFailed(e);
            return null;
        }
    }

    private static boolean systemFontsFailed(Throwable failure) {
        // VirtualMachineError, such as running out of memory, is rethrown; any other failure flips
        // the shared volatile flag for all instances. Returning false lets drawSystem() return the
        // result directly.
        if (failure instanceof VirtualMachineError fatal) {
            throw fatal;
        }
        systemFonts = false;
        return false;
    }
}
