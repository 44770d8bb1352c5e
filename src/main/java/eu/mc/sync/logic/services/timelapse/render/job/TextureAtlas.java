/*
 * Packs the first frame of each distinct texture into one ARGB image, shelf by shelf, and maps a
 * texture's own coordinates into atlas coordinates. pack removes duplicate ids, sorts, picks a
 * power-of-two width and assigns each texture a top-left corner. u and v turn a 0..1 position in a
 * frame into a fraction of the atlas. image copies each frame's pixels to its place.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every texture a scene uses, shelf-packed into one image.
 */
final class TextureAtlas {
    private final int width;
    private final int height;
    /**
     * Texture id to its top-left corner, as x then y, in pixels.
     */
    private final Map<String, int[]> places;
    private final Map<String, Texture> textures;

    private TextureAtlas(int width, int height, Map<String, int[]> places, Map<String, Texture> textures) {
        this.width = width;
        this.height = height;
        this.places = places;
        this.textures = textures;
    }

    /**
     * Pack {@code used}: tallest, then widest, then by id first, into shelves as wide as the power
     * of two that holds a square of their area. The order is fixed, so the same textures always
     * land in the same places.
     */
    static TextureAtlas pack(Collection<Texture> used) {
        Map<String, Texture> textures = new LinkedHashMap<>();
        for (Texture texture : used) {
            // When ids repeat, the first texture with that id is kept.
            textures.putIfAbsent(texture.id(), texture);
        }
        List<Texture> order = new ArrayList<>(textures.values());
        order.sort(Comparator.comparingInt(Texture::frameHeight).reversed()
                .thenComparing(Comparator.comparingInt(Texture::width).reversed())
                .thenComparing(Texture::id));
        // The width is the power of two at or above the larger of the widest texture and the side
        // of a square of the total area. For example, three 16x16 textures and one 32x32 have area
        // 1792. Its root rounds up to 43, and highestOneBit of 85 gives 64. With no textures the
        // width comes out as 1.
        long area = 0;
        int widest = 1;
        for (Texture texture : order) {
            area += (long) texture.width() * texture.frameHeight();
            widest = Math.max(widest, texture.width());
        }
        int width = (int) Math.ceil(Math.sqrt(area));
        width = Integer.highestOneBit(Math.max(widest, width) * 2 - 1); // rounded up to a power of two
        Map<String, int[]> places = new HashMap<>();
        int x = 0;
        int y = 0;
        int shelf = 0;
        // Since the tallest come first, each shelf's first texture is its tallest. A texture that
        // would pass the right edge starts a new shelf below the tallest on the current one.
        for (Texture texture : order) {
            if (x + texture.width() > width) {
                x = 0;
                y += shelf;
                shelf = 0;
            }
            places.put(texture.id(), new int[]{x, y});
            x += texture.width();
            shelf = Math.max(shelf, texture.frameHeight());
        }
        // The height is exactly what the shelves use, with a minimum of 1. It is not rounded to a
        // power of two.
        return new TextureAtlas(width, Math.max(1, y + shelf), places, textures);
    }

    int width() {
        return this.width;
    }

    int height() {
        return this.height;
    }

    /**
     * A coordinate in {@code texture}'s frame, placed in the atlas. Only the first frame of an
     * animation is packed.
     */
    float u(Texture texture, float u) {
        // The texture must have been packed; its id is looked up in places. For example, at x 32
        // with width 16 in a 64-wide atlas, u 0.5 gives (32 + 8) / 64 = 0.625.
        return (this.places.get(texture.id())[0] + u * texture.width()) / this.width;
    }

    float v(Texture texture, float v) {
        return (this.places.get(texture.id())[1] + v * texture.frameHeight()) / this.height;
    }

    BufferedImage image() {
        BufferedImage image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        for (Texture texture : this.textures.values()) {
            int[] at = this.places.get(texture.id());
            // The pixel offset of the first listed frame in argb. For example, frame 2 of a 16x16
            // texture starts at 2 * 16 * 16 = 512.
            int first = texture.frames()[0] * texture.frameHeight() * texture.width();
            image.setRGB(at[0], at[1], texture.width(), texture.frameHeight(), texture.argb(),
                    first, texture.width());
        }
        return image;
    }
}
