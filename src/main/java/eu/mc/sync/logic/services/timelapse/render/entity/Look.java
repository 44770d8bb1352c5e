/*
 * Collects what a MobStyle decides for one mob: ordered part draws, attachments drawn at part
 * poses, part rotations, texture overrides, a pose setup chain, scale, offset and the head part.
 * Builder methods return this, so styles chain them, and most of them accumulate rather than
 * replace.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** One mob, assembled: what it wears, where it stands, what it carries. */
final class Look {

    /** One part model, textured. {@code tint} is an RGB colour. */
    record Draw(String model, String texture, Layer layer, int tint, int emission) {}

    /** Gear and props drawn at the mob's part poses, such as held items. */
    @FunctionalInterface
    interface Attachment {
        void draw(Map<String, PoseStack> poses, Held held);
    }

    /**
     * Drawn in list order; the first entry is the main model that mainModel reports.
     */
    final List<Draw> draws = new ArrayList<>();
    final List<Attachment> attachments = new ArrayList<>();
    final Posing posing = new Posing();
    final Map<String, Texture> textures = new HashMap<>();
    /**
     * Starts as a no-op; setup appends steps, which then run in the order added.
     */
    Consumer<PoseStack> setup = p -> {};
    final float[] scale = {1f, 1f, 1f};
    final float[] translate = new float[3];
    /** The head part; {@code null} when the mob has none. */
    String head = "head";

    static Look of(String model, String texture) { return new Look().draw(model, texture); }

    /**
     * The plain variants all use the cutout layer with tint 0xFFFFFF and no emission, and each
     * changes only one setting.
     */
    Look draw(String model, String texture) { return draw(model, texture, Layer.CUTOUT, 0xFFFFFF, 0); }
    Look tinted(String model, String texture, int rgb) { return draw(model, texture, Layer.CUTOUT, rgb, 0); }
    Look glowing(String model, String texture) { return draw(model, texture, Layer.CUTOUT, 0xFFFFFF, 15); }
    Look translucent(String model, String texture) { return draw(model, texture, Layer.TRANSLUCENT, 0xFFFFFF, 0); }

    Look draw(String model, String texture, Layer layer, int tint, int emission) {
        draws.add(new Draw(model, texture, layer, tint, emission));
        return this;
    }

    Look scale(float s) { return scale(s, s, s); }

    Look scale(float x, float y, float z) {
        // Calls multiply, so scale(2) then scale(0.5) leaves every axis at 1.
        scale[0] *= x;
        scale[1] *= y;
        scale[2] *= z;
        return this;
    }

    Look translate(float x, float y, float z) {
        // Offsets add up across calls rather than replacing one another.
        translate[0] += x;
        translate[1] += y;
        translate[2] += z;
        return this;
    }

    Look attach(Attachment attachment) {
        attachments.add(attachment);
        return this;
    }

    Look setup(Consumer<PoseStack> step) {
        setup = setup.andThen(step);
        return this;
    }

    Look noHead() {
        head = null;
        return this;
    }

    String mainModel() {
        // Null for a Look with no draws.
        return draws.isEmpty() ? null : draws.get(0).model();
    }
}
