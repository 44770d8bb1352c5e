/*
 * Exports a baked scene as one .mctm file: the quads with their textures in one atlas, plus what a
 * viewer needs to show it as the still would (camera, sky, fog, light, focus, outline). The units
 * are meshed once, one at a time; their quads go into one spool file per layer under tempDir,
 * keeping the texture's index and the texture's own coordinates, while the textures used are
 * collected. Only then is the atlas known: the header, the atlas PNG and the quads follow, layer
 * after layer, with every coordinate moved into the atlas. The spool files are deleted on every
 * way out.
 *
 * Layout, little-endian throughout, every block padded with zeros to a multiple of 4 bytes so a
 * reader can map the quads as 32-bit arrays:
 *   "MCTM", u32 version (1)
 *   u32 n, n bytes of UTF-8 JSON header (see header())
 *   u32 n, n bytes of PNG: the texture atlas (first frame of animated textures)
 *   the quads: header.quads.solid, then .cutout, then .translucent records of 148 bytes:
 *     4 corners x 8 f32: x, y, z, u, v (fractions of the atlas), ao, sky light, block light
 *     3 f32 normal, u32 tint 0xRRGGBB, u32 flags (bit 2 shade, bit 3 double sided, bits 4-7 emission)
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.Camera;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.raster.Checkpoint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the mctm mesh format: a scene's quads, their texture atlas and its view.
 */
public final class MctmWriter {
    /** The format version; bump when a reader has to read something differently. */
    public static final int VERSION = 1;
    /** Bytes of one quad in the file. */
    static final int QUAD_BYTES = (4 * Mesh.VERTEX_FLOATS + 3) * 4 + 4 + 4;
    /** Bytes of one quad in a spool file: the file's record plus the texture index. */
    private static final int SPOOL_BYTES = QUAD_BYTES + 4;
    private static final byte[] MAGIC = "MCTM".getBytes(StandardCharsets.US_ASCII);
    /** How many quads are copied between two checkpoints. */
    private static final int COPY_STEP = 4096;

    private MctmWriter() {
    }

    /**
     * Writes the scene to {@code out}.
     *
     * @param focus      the area's box, or null
     * @param tempDir    where the quads are spooled while the textures are collected
     * @param checkpoint passed between units; it ends the export when the look is no longer wanted
     */
    public static void write(SceneMesh scene, Box focus, FrameSetup setup, OutputStream out, Path tempDir,
                             Checkpoint checkpoint) throws IOException, InterruptedException {
        Files.createDirectories(tempDir);
        Layer[] layers = Layer.values();
        Path[] spools = new Path[layers.length];
        try {
            for (int i = 0; i < layers.length; i++) {
                spools[i] = Files.createTempFile(tempDir, "mctm-", ".spool");
            }
            List<Texture> textures = new ArrayList<>();
            long[] counts = spool(scene, spools, textures, checkpoint);
            TextureAtlas atlas = TextureAtlas.pack(textures);

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!ImageIO.write(atlas.image(), "png", png)) {
                throw new IOException("No PNG writer");
            }
            ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(MAGIC).putInt(VERSION);
            out.write(head.array());
            block(out, header(scene, focus, setup, atlas, textures.size(), layers, counts).toString()
                    .getBytes(StandardCharsets.UTF_8));
            block(out, png.toByteArray());
            for (int i = 0; i < layers.length; i++) {
                copy(spools[i], counts[i], textures, atlas, out, checkpoint);
            }
            out.flush();
        } finally {
            for (Path spool : spools) {
                if (spool != null) {
                    Files.deleteIfExists(spool);
                }
            }
        }
    }

    /**
     * Meshes every unit once and appends its quads to the spool of their layer; returns the quads per
     * layer. Textures get an index in the order they are first met.
     */
    private static long[] spool(SceneMesh scene, Path[] spools, List<Texture> textures, Checkpoint checkpoint)
            throws IOException, InterruptedException {
        long[] counts = new long[spools.length];
        Map<String, Integer> index = new HashMap<>();
        OutputStream[] outs = new OutputStream[spools.length];
        try {
            for (int i = 0; i < spools.length; i++) {
                outs[i] = new BufferedOutputStream(Files.newOutputStream(spools[i]), 1 << 16);
            }
            ByteBuffer record = ByteBuffer.allocate(SPOOL_BYTES).order(ByteOrder.LITTLE_ENDIAN);
            Mesh mesh = new Mesh();
            for (int unit = 0; unit < scene.units(); unit++) {
                checkpoint.pass();
                scene.mesh(unit, mesh);
                float[] vertices = mesh.vertices();
                for (int q = 0; q < mesh.size(); q++) {
                    Texture texture = mesh.texture(q);
                    // The first texture of an id stands for all of that id, as in the atlas.
                    Integer at = index.get(texture.id());
                    if (at == null) {
                        at = textures.size();
                        index.put(texture.id(), at);
                        textures.add(texture);
                    }
                    record.clear();
                    int base = q * 4 * Mesh.VERTEX_FLOATS;
                    for (int f = 0; f < 4 * Mesh.VERTEX_FLOATS; f++) {
                        record.putFloat(vertices[base + f]);
                    }
                    record.putFloat(mesh.normalX(q)).putFloat(mesh.normalY(q)).putFloat(mesh.normalZ(q));
                    record.putInt(mesh.tint(q)).putInt(flags(mesh, q)).putInt(at);
                    int layer = mesh.layer(q).ordinal();
                    outs[layer].write(record.array());
                    counts[layer]++;
                }
            }
        } finally {
            for (OutputStream o : outs) {
                if (o != null) {
                    o.close();
                }
            }
        }
        return counts;
    }

    /** Copies a spool into the file, every u and v moved into the atlas, the texture index dropped. */
    private static void copy(Path spool, long quads, List<Texture> textures, TextureAtlas atlas, OutputStream out,
                             Checkpoint checkpoint) throws IOException, InterruptedException {
        byte[] bytes = new byte[SPOOL_BYTES];
        ByteBuffer record = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        try (InputStream in = new BufferedInputStream(Files.newInputStream(spool), 1 << 16)) {
            for (long q = 0; q < quads; q++) {
                if (q % COPY_STEP == 0) {
                    checkpoint.pass();
                }
                if (in.readNBytes(bytes, 0, SPOOL_BYTES) != SPOOL_BYTES) {
                    throw new EOFException("The mesh spool ended early");
                }
                Texture texture = textures.get(record.getInt(QUAD_BYTES));
                for (int corner = 0; corner < 4; corner++) {
                    int u = (corner * Mesh.VERTEX_FLOATS + 3) * 4;
                    // Clamped like the rasterizer samples, so no neighbour in the atlas shows.
                    record.putFloat(u, atlas.u(texture, Math.clamp(record.getFloat(u), 0f, 1f)));
                    record.putFloat(u + 4, atlas.v(texture, Math.clamp(record.getFloat(u + 4), 0f, 1f)));
                }
                out.write(bytes, 0, QUAD_BYTES);
            }
        }
    }

    /** The quad's flags as Mesh keeps them, the layer bits left out (the layer is the file's order). */
    private static int flags(Mesh mesh, int q) {
        return (mesh.shade(q) ? 1 << 2 : 0) | (mesh.doubleSided(q) ? 1 << 3 : 0) | (mesh.emission(q) << 4);
    }

    /**
     * The JSON header: version, bounds, focus, camera, size, sky, fog, light, framing, outline, atlas and the
     * quad count of each layer in file order.
     */
    static JsonObject header(SceneMesh scene, Box focus, FrameSetup setup, TextureAtlas atlas, int textures,
                             Layer[] layers, long[] counts) {
        JsonObject json = new JsonObject();
        json.addProperty("version", VERSION);
        double[] min = new double[3];
        double[] max = new double[3];
        scene.sceneBounds(min, max);
        JsonObject bounds = new JsonObject();
        bounds.add("min", array(min));
        bounds.add("max", array(max));
        json.add("bounds", bounds);
        if (focus != null) {
            json.add("focus", focus.toJson());
        }

        Camera c = setup.view().camera();
        JsonObject camera = new JsonObject();
        camera.add("eye", array(new double[]{c.eyeX(), c.eyeY(), c.eyeZ()}));
        camera.add("target", array(new double[]{c.targetX(), c.targetY(), c.targetZ()}));
        camera.addProperty("roll", c.rollDegrees());
        camera.addProperty("orthographic", c.orthographic());
        camera.addProperty("fov", c.fovDegrees());
        camera.addProperty("orthoHalfHeight", c.orthoHalfHeight());
        camera.addProperty("near", c.near());
        camera.addProperty("far", c.far());
        json.add("camera", camera);
        JsonArray size = new JsonArray();
        size.add(setup.view().width());
        size.add(setup.view().height());
        json.add("size", size);

        JsonObject sky = new JsonObject();
        sky.addProperty("preset", setup.skyPreset());
        sky.addProperty("top", hex(setup.skyTop()));
        sky.addProperty("horizon", hex(setup.skyHorizon()));
        json.add("sky", sky);
        if (setup.fog() != null) {
            JsonObject fog = new JsonObject();
            fog.addProperty("start", setup.fog().start());
            fog.addProperty("end", setup.fog().end());
            fog.addProperty("radius", setup.fog().radius());
            fog.addProperty("farRadius", setup.fog().farRadius());
            json.add("fog", fog);
        }
        JsonObject light = new JsonObject();
        float[] direction = setup.lighting().lightDirection();
        light.add("direction", array(new double[]{direction[0], direction[1], direction[2]}));
        light.addProperty("shadows", setup.lighting().castsShadows());
        light.addProperty("brightness", setup.view().brightness());
        json.add("light", light);

        JsonObject framing = new JsonObject();
        if (setup.autoTarget() != null) {
            framing.add("target", array(setup.autoTarget()));
        }
        framing.addProperty("radius", setup.autoRadius());
        json.add("framing", framing);
        JsonArray outline = new JsonArray();
        if (setup.outline() != null) {
            for (double[] point : setup.outline()) {
                outline.add(array(point));
            }
        }
        json.add("outline", outline);

        JsonObject texture = new JsonObject();
        texture.addProperty("width", atlas.width());
        texture.addProperty("height", atlas.height());
        texture.addProperty("textures", textures);
        json.add("atlas", texture);
        JsonObject quads = new JsonObject();
        for (int i = 0; i < layers.length; i++) {
            quads.addProperty(layers[i].name().toLowerCase(Locale.ROOT), counts[i]);
        }
        json.add("quads", quads);
        return json;
    }

    /** A length, the bytes, and zeros up to the next multiple of 4. */
    private static void block(OutputStream out, byte[] bytes) throws IOException {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
        out.write(bytes);
        out.write(new byte[(4 - bytes.length % 4) % 4]);
    }

    private static JsonArray array(double[] values) {
        JsonArray array = new JsonArray();
        for (double v : values) {
            array.add(v);
        }
        return array;
    }

    private static String hex(int rgb) {
        return String.format(Locale.ROOT, "#%06x", rgb & 0xFFFFFF);
    }
}
