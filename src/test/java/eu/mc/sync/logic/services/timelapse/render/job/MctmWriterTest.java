/*
 * Tests of MctmWriter: quads come in layer order with their textures placed in the atlas.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.Camera;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Lighting;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderView;
import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.raster.Background;
import eu.mc.sync.logic.services.timelapse.render.raster.Checkpoint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A small scene exported as mctm and read back: header, atlas and quads with atlas coordinates. */
class MctmWriterTest {
    /**
     * Spool directory handed to the writer; after the write the test requires it to be empty, so
     * nothing the export spools there may be left behind.
     */
    @TempDir
    Path temp;

    /**
     * Adds one unit square in the z = 0 plane, with uv spanning the whole texture; every other
     * argument is held fixed, so the three quads differ only in texture, layer and tint.
     */
    private static void quad(Mesh mesh, Texture texture, Layer layer, int tint) {
        // Corners run counter-clockwise seen from +z: (0,0,0), (1,0,0), (1,1,0), (0,1,0); uv pairs
        // follow the same order, so corner 0 and corner 2 are diagonal opposites.
        float[] xyz = {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0};
        float[] uv = {0, 0, 1, 0, 1, 1, 0, 1};
        float[] ones = {1, 1, 1, 1};
        mesh.quad(xyz, uv, ones, ones, ones, texture, layer, tint, 0, 0, 1, true, 0, false);
    }

    @Test
    void quadsComeInLayerOrderWithTheirTexturesPlacedInTheAtlas() throws Exception {
        // Two single-colour textures of different sizes, so any atlas pixel sampled inside a
        // quad's region shows which texture that quad points to.
        int[] red = new int[16 * 16];
        Arrays.fill(red, 0xFFFF0000);
        int[] blue = new int[16 * 32];
        Arrays.fill(blue, 0xFF0000FF);
        Texture stone = Texture.still("minecraft:stone", 16, 16, red);
        Texture water = Texture.still("minecraft:water", 16, 32, blue);
        Mesh mesh = new Mesh();
        // Translucent water is added first, yet it must come out last: the expected order below is
        // solid, solid, translucent, with the two stone quads keeping their insertion order (tint
        // 0xFFFFFF before 0x123456).
        quad(mesh, water, Layer.TRANSLUCENT, 0x3F76E4);
        quad(mesh, stone, Layer.SOLID, 0xFFFFFF);
        quad(mesh, stone, Layer.SOLID, 0x123456);

        // Lighting stub whose shade leaves the output untouched; the test checks only the file
        // layout, not shading.
        Lighting lighting = new Lighting() {
            @Override
            public void shade(int corner, int corners, float nx, float ny, float nz, float u0, float v0, float u1,
                              boolean up, int layer, float ao, float[] out) {
            }

            @Override
            public float[] lightDirection() {
                return new float[] {0, 1, 0};
            }

            @Override
            public boolean castsShadows() {
                return false;
            }
        };
        RenderView view = new RenderView(new Camera(10, 10, 10, 0, 0, 0, 0, false, 70, 0, 0.1, 100),
                320, 180, 1, null, true, false, 1, 50, 100, 0);
        FrameSetup setup = new FrameSetup(view, lighting, Background.transparent(), "day", 0x78A7FF, 0xC0D8FF,
                8, new double[] {0, 0, 0}, List.of(new double[] {0, 0, 0}), new FrameSetup.Fog(50, 100, 8, 16));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The focus box is written into the header; its maxX of 1 is read back below.
        MctmWriter.write(SceneMesh.of(mesh, 2), Box.of(0, 0, 0, 1, 1, 1), setup, out, temp, Checkpoint.NONE);
        try (var spools = Files.list(temp)) {
            assertEquals(0, spools.count());
        }

        // Layout read back in little-endian order: a 4-byte magic, an int version, a
        // length-prefixed JSON header, a length-prefixed image that ImageIO can decode, and then
        // fixed-size quad records.
        ByteBuffer file = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        file.get(magic);
        assertEquals("MCTM", new String(magic, StandardCharsets.US_ASCII));
        assertEquals(MctmWriter.VERSION, file.getInt());
        JsonObject header = JsonParser.parseString(new String(block(file), StandardCharsets.UTF_8)).getAsJsonObject();
        BufferedImage atlas = ImageIO.read(new ByteArrayInputStream(block(file)));
        JsonObject quads = header.getAsJsonObject("quads");
        // Per-layer quad counts: two solid, none cutout, one translucent, adding up to the three
        // quads in the mesh.
        assertEquals(2, quads.get("solid").getAsInt());
        assertEquals(0, quads.get("cutout").getAsInt());
        assertEquals(1, quads.get("translucent").getAsInt());
        assertEquals(atlas.getWidth(), header.getAsJsonObject("atlas").get("width").getAsInt());
        assertEquals(1, header.getAsJsonObject("focus").get("maxX").getAsInt());
        // Exactly three records remain after the atlas block, so nothing follows the quads.
        assertEquals(3 * MctmWriter.QUAD_BYTES, file.remaining());

        // each quad's corners, sampled through the atlas, show its own texture; tints stay per quad
        int[] colours = {0xFFFF0000, 0xFFFF0000, 0xFF0000FF};
        int[] tints = {0xFFFFFF, 0x123456, 0x3F76E4};
        for (int q = 0; q < 3; q++) {
            // Each record starts with four vertices of Mesh.VERTEX_FLOATS floats, and floats 3 and
            // 4 of a vertex hold its atlas u and v. Averaging corners 0 and 2 gives the quad's
            // centre, which lies inside its own texture even where texture edges touch. For
            // example, a texture spanning u 0..0.5 gives a mean of 0.25, which times the atlas
            // width picks a column inside it.
            int start = file.position();
            float u = (file.getFloat(start + 3 * 4) + file.getFloat(start + (2 * Mesh.VERTEX_FLOATS + 3) * 4)) / 2;
            float v = (file.getFloat(start + 4 * 4) + file.getFloat(start + (2 * Mesh.VERTEX_FLOATS + 4) * 4)) / 2;
            assertEquals(colours[q], atlas.getRGB((int) (u * atlas.getWidth()), (int) (v * atlas.getHeight())));
            // After the four vertices, the int at float offset 3 is the quad's tint, and the int
            // at offset 4 is a flags word whose bit 2 (value 4) must be set on all three quads.
            assertEquals(tints[q], file.getInt(start + (4 * Mesh.VERTEX_FLOATS + 3) * 4));
            assertTrue((file.getInt(start + (4 * Mesh.VERTEX_FLOATS + 4) * 4) & 1 << 2) != 0);
            // Absolute getFloat and getInt calls leave the position where it was, so the loop
            // moves to the next record by QUAD_BYTES itself.
            file.position(start + MctmWriter.QUAD_BYTES);
        }
    }

    /** A length-prefixed block, its zero padding skipped. */
    private static byte[] block(ByteBuffer file) {
        // The block begins with its byte length as an int.
        byte[] bytes = new byte[file.getInt()];
        file.get(bytes);
        // Pads to a multiple of 4: length 13 skips (4 - 1) % 4 = 3 bytes, and length 12 skips (4 -
        // 0) % 4 = 0.
        file.position(file.position() + (4 - bytes.length % 4) % 4);
        return bytes;
    }
}
