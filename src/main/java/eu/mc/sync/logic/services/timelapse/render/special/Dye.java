/*
 * Holds the sixteen dye colours as enum constants whose declaration order is their numeric id.
 * Lookups go by id, by name with any namespace stripped through Ids.path, or by the dye prefix of
 * a block id. wool derives a darker shade from the diffuse colour by scaling each channel.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import eu.mc.sync.logic.services.timelapse.render.api.Ids;

import java.util.Locale;

/**
 * The sixteen dyes, in id order. Each carries a diffuse colour and a text
 * colour.
 */
public enum Dye {

    /**
     * byId indexes values(), so reordering these constants changes which dye each numeric id
     * means.
     */
    WHITE(0xF9FFFE, 0xFFFFFF), ORANGE(0xF9801D, 0xFF681F), MAGENTA(0xC74EBD, 0xFF00FF), LIGHT_BLUE(0x3AB3DA, 0x9AC0CD),
    YELLOW(0xFED83D, 0xFFFF00), LIME(0x80C71F, 0xBFFF00), PINK(0xF38BAA, 0xFF69B4), GRAY(0x474F52, 0x808080),
    LIGHT_GRAY(0x9D9D97, 0xD3D3D3), CYAN(0x169C9C, 0x00FFFF), PURPLE(0x8932B8, 0xA020F0), BLUE(0x3C44AA, 0x0000FF),
    BROWN(0x835432, 0x8B4513), GREEN(0x5E7C16, 0x00FF00), RED(0xB02E26, 0xFF0000), BLACK(0x1D1D21, 0x000000);

    /** Opaque RGB diffuse colour. */
    public final int diffuse;

    /** Opaque RGB text colour. */
    public final int text;

    Dye(int diffuse, int text) {
        this.diffuse = diffuse;
        this.text = text;
    }

    /** The lower-case name. */
    public String id() {
        // Locale.ROOT keeps the result independent of the default locale, giving ids such as
        // "light_blue".
        return name().toLowerCase(Locale.ROOT);
    }

    /** By numeric id, falling back to the supplied default. */
    public static Dye byId(int id, Dye fallback) {
        // Out-of-range ids, such as -1 or 16, return the fallback.
        return id >= 0 && id < values().length ? values()[id] : fallback;
    }

    /**
     * The wool colour: the diffuse colour at 75%, except white, which has a
     * fixed light grey.
     */
    public int wool() {
        if (this == WHITE) {
            return 0xE6E6E6;
        }
        // Each channel is scaled and floored on its own: ORANGE 0xF9801D gives 249 * 0.75 = 186.75
        // → 186, 128 → 96 and 29 → 21.75 → 21.
        int r = (int) Math.floor(((diffuse >> 16) & 0xFF) * 0.75f);
        int g = (int) Math.floor(((diffuse >> 8) & 0xFF) * 0.75f);
        int b = (int) Math.floor((diffuse & 0xFF) * 0.75f);
        return (r << 16) | (g << 8) | b;
    }

    /** By name, ignoring any namespace; the fallback when none matches. */
    public static Dye byName(String name, Dye fallback) {
        // A null name returns the fallback.
        if (name != null) {
            String trimmed = Ids.path(name);
            for (Dye dye : values()) {
                if (dye.id().equals(trimmed)) {
                    return dye;
                }
            }
        }
        return fallback;
    }

    /**
     * The dye a block id starts with, followed by an underscore, such as
     * {@code red_bed}; {@code null} when it starts with none. The longest
     * match wins.
     */
    public static Dye prefixOf(String block) {
        Dye found = null;
        for (Dye dye : values()) {
            // The trailing underscore in the test keeps "light_gray_bed" matching only LIGHT_GRAY,
            // because it does not start with "gray_".
            if (block.startsWith(dye.id() + "_") && (found == null || dye.id().length() > found.id().length())) {
                found = dye;
            }
        }
        return found;
    }
}
