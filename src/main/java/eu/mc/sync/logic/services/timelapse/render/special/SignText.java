/*
 * Draws signs of every kind (standing, wall, hanging on a wall or under a ceiling) with the words
 * on both faces. The board is the wood's sign model layer from the dump, posed as the game's sign
 * renderers pose it. Each face's four messages go through TextComponents, are cut to the line
 * width the game allows, centred, and drawn as glyph quads from GameFont in the face's dye
 * colour, darkened unless the text glows, and glowing text lit at full brightness. Layers the
 * dump names per sign kind are used when present; otherwise the shared layer is drawn with the
 * parts that kind hides left out.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.BlockState;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.text.GameFont;
import eu.mc.sync.logic.services.timelapse.render.text.TextComponents;
import eu.mc.sync.logic.services.timelapse.render.text.TextLayout;

import java.util.List;

/** Sign boards and their text. */
final class SignText {

    /** Board scale of standing and wall signs. */
    private static final float SIGN_SCALE = 2F / 3F;
    /** Font pixels to blocks before the sign's own text scale. */
    private static final float FONT_PIXEL = 1F / 64F;
    private static final float[] UV = {0, 0, 1, 0, 1, 1, 0, 1};

    /** Where the text sits on the board and how it is set, per kind of sign. */
    private record Lettering(float y, float z, float scale, int lineHeight, int width) {
    }

    private static final Lettering SIGN = new Lettering(1F / 3F, 0.046666667F, SIGN_SCALE, 10, 90);
    private static final Lettering HANGING = new Lettering(-0.32F, 0.073F, 0.9F, 9, 60);

    private final Models models;
    private final GameFont font;
    private final TextComponents components;

    SignText(Models models, GameFont font, TextComponents components) {
        this.models = models;
        this.font = font;
        this.components = components;
    }

    Renderer renderer() {
        return (data, state, out) -> {
            String path = state.path();
            boolean hanging = path.endsWith("_hanging_sign");
            boolean wall = path.contains("_wall_");
            String wood = wood(path);
            // Wall signs turn to their facing, the others by their sixteenth of a turn.
            float yRot = wall ? Ornaments.yRot(state.get("facing", "north")) : (state.getInt("rotation", 0) & 15) * 22.5F;
            PoseStack board;
            if (hanging) {
                board = new PoseStack().translate(0.5, 0.9375, 0.5).rotateYDegrees(-yRot).translate(0, -0.3125, 0);
                drawHanging(models, wood, attachment(state, wall), board, out);
            } else {
                board = new PoseStack().translate(0.5, 0.5, 0.5).rotateYDegrees(-yRot);
                if (wall) board.translate(0, -0.3125, -0.4375);
                drawBoard(models, wood, !wall, board, out);
            }
            Lettering lettering = hanging ? HANGING : SIGN;
            text(Json.object(data, "front_text"), board, true, lettering, out);
            text(Json.object(data, "back_text"), board, false, lettering, out);
        };
    }

    /** The wood of a sign block: {@code dark_oak_wall_hanging_sign} is {@code dark_oak}. */
    static String wood(String path) {
        for (String suffix : new String[] {"_wall_hanging_sign", "_hanging_sign", "_wall_sign", "_sign"}) {
            if (path.endsWith(suffix)) return path.substring(0, path.length() - suffix.length());
        }
        return path;
    }

    /** How a hanging sign hangs: {@code wall}, {@code ceiling}, or {@code ceiling_middle} when attached. */
    private static String attachment(BlockState state, boolean wall) {
        return wall ? "wall" : state.is("attached") ? "ceiling_middle" : "ceiling";
    }

    /** A standing (with its stick) or wall sign board centred on {@code base}. */
    static void drawBoard(Models models, String wood, boolean standing, PoseStack base, BlockEntityOutput out) {
        String own = "minecraft:" + (standing ? "sign/" : "wall_sign/") + wood + "#main";
        boolean split = models.hasLayer(own);
        Posing posing = split || standing ? Posing.REST : new Posing().hide("stick");
        Ornaments.draw(models, split ? own : "minecraft:sign/" + wood + "#main", models.texture("entity/signs/" + wood),
                posing, base.copy().scale(SIGN_SCALE, -SIGN_SCALE, -SIGN_SCALE), out);
    }

    /** A hanging sign board with the plank and chains its attachment shows, hung from {@code base}. */
    static void drawHanging(Models models, String wood, String attachment, PoseStack base, BlockEntityOutput out) {
        String own = "minecraft:hanging_sign/" + wood + "/" + attachment + "#main";
        boolean split = models.hasLayer(own);
        Posing posing = split ? Posing.REST : switch (attachment) {
            case "wall" -> new Posing().hide("vChains");
            case "ceiling" -> new Posing().hide("plank", "vChains");
            default -> new Posing().hide("plank", "normalChains");
        };
        Ornaments.draw(models, split ? own : "minecraft:hanging_sign/" + wood + "#main",
                models.texture("entity/signs/hanging/" + wood), posing, base.copy().scale(1F, -1F, -1F), out);
    }

    /** One face's four lines, centred on the board; the back face turns half round first. */
    private void text(JsonObject side, PoseStack board, boolean front, Lettering lettering, BlockEntityOutput out) {
        JsonElement messages = side.get("messages");
        if (messages == null || !messages.isJsonArray()) return;
        JsonArray lines = messages.getAsJsonArray();
        PoseStack at = board.copy();
        if (!front) at.rotateYDegrees(180);
        float scale = FONT_PIXEL * lettering.scale();
        at.translate(0, lettering.y(), lettering.z()).scale(scale, -scale, scale);

        Dye dye = Dye.byName(Json.string(side, "color", "black"), Dye.BLACK);
        boolean glowing = Json.bool(side, "has_glowing_text", false);
        int colour = glowing ? glowColour(dye) : darkened(dye.text);
        int emission = glowing ? BlockEntityOutput.FULL_BRIGHT : 0;
        for (int line = 0; line < 4 && line < lines.size(); line++) {
            List<List<TextComponents.Run>> wrapped = TextLayout.wrap(components.runs(lines.get(line)), font, lettering.width());
            // Only what fits the first line shows, as on the sign itself.
            if (wrapped.isEmpty()) continue;
            List<TextComponents.Run> runs = wrapped.get(0);
            int x = -TextLayout.width(runs, font) / 2;
            int y = line * lettering.lineHeight() - 2 * lettering.lineHeight();
            glyphs(at, runs, x, y, colour, emission, out);
        }
    }

    /** The glyph quads of one line, starting at (x, y) in font pixels. */
    private void glyphs(PoseStack at, List<TextComponents.Run> runs, int x, int y, int colour, int emission, BlockEntityOutput out) {
        float[] corners = new float[12];
        for (TextComponents.Run run : runs) {
            int rgb = run.colour() != null ? run.colour() : colour;
            for (int cp : run.text().codePoints().toArray()) {
                GameFont.Glyph glyph = font.glyph(cp);
                Texture texture = font.texture(cp, 0xFF);
                if (texture != null) {
                    for (int copy = 0; copy < (run.bold() ? 2 : 1); copy++) {
                        // Bold draws the glyph a second time one pixel to the right.
                        float x0 = x + copy, x1 = x0 + glyph.right();
                        float y0 = y + glyph.top(), y1 = y + glyph.bottom();
                        at.point(x0, y0, 0, corners, 0);
                        at.point(x1, y0, 0, corners, 3);
                        at.point(x1, y1, 0, corners, 6);
                        at.point(x0, y1, 0, corners, 9);
                        out.quad(corners, UV, texture, Layer.CUTOUT, rgb, emission, false, true);
                    }
                }
                x += font.advance(cp, run.bold());
            }
        }
    }

    /**
     * Glowing text keeps its dye colour; black, which would not show, takes the pale colour the
     * game outlines it with.
     */
    private static int glowColour(Dye dye) {
        return dye == Dye.BLACK ? 0xF0EBCC : dye.text;
    }

    /** Unlit sign text: each channel of the dye's text colour at 40%. */
    private static int darkened(int rgb) {
        int r = (int) ((rgb >> 16 & 0xFF) * 0.4);
        int g = (int) ((rgb >> 8 & 0xFF) * 0.4);
        int b = (int) ((rgb & 0xFF) * 0.4);
        return r << 16 | g << 8 | b;
    }
}
