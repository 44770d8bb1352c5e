/*
 * Looks up textures by id and decides which render layer a quad belongs to. get caches each
 * lookup, misses included, and records missing ids; unresolved records model slots that nothing
 * defines. Both return the MISSING checkerboard on a miss. layer classifies the whole texture
 * once, and only when that is not opaque does it scan the pixels under the quad's UV in every
 * animation frame, caching the result per region. All caches are concurrent maps, so one instance
 * can serve several threads.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves texture ids through the assets and classifies the transparency of the texture region a quad uses, caching both.
 */
final class Textures {

    /** The "missing texture" checkerboard (magenta 0xFFF800F8 and black) for sprites that do not resolve. */
    static final Texture MISSING = checkerboard();

    /**
     * Bit flags combined with |: 0 means all opaque, 1 means some pixel has alpha 0, 2 means some
     * pixel has partial alpha, and 3 means both.
     */
    private static final int OPAQUE = 0;
    private static final int TRANSPARENT = 1;
    private static final int TRANSLUCENT = 2;

    private final Assets assets;
    /**
     * Stores an empty Optional for ids the assets cannot supply, so each missing texture is looked
     * up only once.
     */
    private final Map<String, Optional<Texture>> byId = new ConcurrentHashMap<>();
    /**
     * Transparency over all pixels of a texture, every frame included.
     */
    private final Map<Texture, Integer> wholeTexture = new ConcurrentHashMap<>();

    /**
     * A pixel rectangle of a texture, within one frame.
     *
     * @param x0 inclusive, y0 inclusive, x1 exclusive, y1 exclusive, in frame pixels
     */
    private record Region(Texture texture, int x0, int y0, int x1, int y1) {
    }

    private final Map<Region, Integer> regions = new ConcurrentHashMap<>();
    private final Set<String> missing = ConcurrentHashMap.newKeySet();

    Textures(Assets assets) {
        this.assets = assets;
    }

    Texture get(String id) {
        var texture = byId.computeIfAbsent(id, assets::texture);
        if (texture.isEmpty())
            missing.add(id);
        return texture.orElse(MISSING);
    }

    /** Records a model texture slot that nothing defines. */
    Texture unresolved(String modelSlot) {
        missing.add(modelSlot);
        return MISSING;
    }

    /** Textures and slots referenced but not found; they render as the checkerboard. */
    Set<String> missing() {
        // Returns a copy, so misses recorded later do not change the returned set.
        return Set.copyOf(missing);
    }

    /**
     * The render layer of a quad: solid if the whole texture is opaque, otherwise classified by the pixels inside the quad's
     * UV rectangle across all animation frames.
     */
    Layer layer(Texture texture, float[] uv, boolean forceTranslucent) {
        if (forceTranslucent)
            return Layer.TRANSLUCENT;
        var whole = wholeTexture.computeIfAbsent(texture, t -> scan(t, 0, 0, t.width(), t.height()));
        // If the whole texture is opaque, every region of it is opaque too, so the per-region scan
        // is skipped.
        if (whole == OPAQUE)
            return Layer.SOLID;
        // Model UVs run from 0 to 16; dividing gives fractions of the texture. Taking min and max
        // handles flipped UVs such as [16, 0, 0, 16].
        var u0 = Math.min(uv[0], uv[2]) / 16;
        var v0 = Math.min(uv[1], uv[3]) / 16;
        var u1 = Math.max(uv[0], uv[2]) / 16;
        var v1 = Math.max(uv[1], uv[3]) / 16;
        // A quad that uses the full texture needs no region scan and reuses the whole-texture
        // result.
        if (u0 == 0 && v0 == 0 && u1 == 1 && v1 == 1)
            return layer(whole);
        var height = texture.frameHeight();
        // Rounds outward, floor for the start and ceil for the end, so any partly covered pixel is
        // scanned. uv [4, 4, 12, 12] on a 16x16 frame covers pixels 4 to 12 on both axes. Clamping
        // keeps out-of-range UVs inside the frame.
        var region = new Region(texture, clamp((int) Math.floor(u0 * texture.width()), texture.width()), clamp((int) Math.floor(v0 * height), height), clamp((int) Math.ceil(u1 * texture.width()), texture.width()), clamp((int) Math.ceil(v1 * height), height));
        return layer(regions.computeIfAbsent(region, Textures::scanFrames));
    }

    /** Combines the transparency of the region over all animation frames. */
    private static int scanFrames(Region region) {
        var texture = region.texture();
        var result = 0;
        for (var frame : texture.frames()) {
            // Region rows are relative to the frame; frames are stacked vertically, each starting
            // at its index times frameHeight.
            var top = frame * texture.frameHeight();
            result |= scan(texture, region.x0(), top + region.y0(), region.x1(), top + region.y1());
        }
        return result;
    }

    private static int scan(Texture texture, int x0, int y0, int x1, int y1) {
        var argb = texture.argb();
        var result = 0;
        // Rows past the texture's height are skipped, which bounds a region that runs past the
        // last frame.
        for (var y = y0; y < Math.min(y1, texture.height()); y++) {
            for (var x = x0; x < x1; x++) {
                // >>> 24 yields the alpha byte as an unsigned value from 0 to 255.
                switch (argb[y * texture.width() + x] >>> 24) {
                    case 0 -> result |= TRANSPARENT;
                    case 255 -> { }
                    default -> result |= TRANSLUCENT;
                }
            }
            // one translucent pixel already decides the result
            if ((result & TRANSLUCENT) != 0)
                return result;
        }
        return result;
    }

    private static Layer layer(int transparency) {
        if ((transparency & TRANSLUCENT) != 0)
            return Layer.TRANSLUCENT;
        // Only fully transparent pixels mixed with opaque ones give CUTOUT; a result of 0 gives
        // SOLID.
        return transparency == TRANSPARENT ? Layer.CUTOUT : Layer.SOLID;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    // 16x16 magenta and black checkerboard with 8x8 squares.
    private static Texture checkerboard() {
        var argb = new int[16 * 16];
        for (var y = 0; y < 16; y++)
            for (var x = 0; x < 16; x++)
                argb[y * 16 + x] = x < 8 == y < 8 ? 0xfff800f8 : 0xff000000;
        return Texture.still("minecraft:missingno", 16, 16, argb);
    }

}
