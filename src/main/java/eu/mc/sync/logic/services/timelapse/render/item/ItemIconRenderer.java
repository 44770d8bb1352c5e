/*
 * Turns an item stack given as JSON text into PNG bytes. The stack is parsed, then an ItemRenderer
 * built against the current assets writes its GUI-context quads into a Mesh. A lazily created
 * rasterizer draws that mesh through a fixed camera and fixed face lighting onto a transparent
 * square. The ItemRenderer is rebuilt whenever the asset supplier hands back a different instance,
 * and every rebuild also releases the rasterizer. argb and renderer synchronize on the instance,
 * while the rasterizer and its two flags are guarded by rasterLock, so close can come from another
 * thread during a frame.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.services.inventory.ItemRenders;
import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Camera;
import eu.mc.sync.logic.services.timelapse.render.api.Lighting;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderView;
import eu.mc.sync.logic.services.timelapse.render.api.Sky;
import eu.mc.sync.logic.services.timelapse.render.model.BlockModels;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.raster.Background;
import eu.mc.sync.logic.services.timelapse.render.raster.Checkpoint;
import eu.mc.sync.logic.services.timelapse.render.raster.Rasterizer;
import eu.mc.sync.logic.services.timelapse.render.raster.Srgb;
import eu.mc.sync.logic.services.timelapse.render.skin.PlayerSkins;
import eu.mc.sync.logic.services.timelapse.render.skin.SkinCache;
import eu.mc.sync.logic.services.timelapse.render.special.BlockEntityRenderers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/** Renders a single item stack to a PNG by rasterizing its baked GUI model. */
public final class ItemIconRenderer implements ItemRenders.Renderer {

    /**
     * Queried on every ready and renderer call; an empty Optional means nothing can render yet.
     */
    private final Supplier<Optional<Assets>> assets;
    private final Path skins;
    private final BooleanSupplier downloads;
    /**
     * The Assets instance that items was built from, compared by identity, so even an equal but
     * distinct instance forces a rebuild.
     */
    private Assets builtFor;
    private ItemRenderer items;
    /**
     * Created on the first build and kept across rebuilds.
     */
    private SkinCache skinCache;

    /** The lazily created rasterizer, released by {@link #close()}. */
    private final Object rasterLock = new Object();
    private Rasterizer raster;

    /** {@code true} while a frame is mid-render — guards {@link #close()} against closing the rasterizer under it. */
    private boolean drawing;

    /** A {@link #close()} that arrived mid-frame; the frame closes the rasterizer when it finishes. */
    private boolean closeWhenDone;

    public ItemIconRenderer(Supplier<Optional<Assets>> assets, Path skins, BooleanSupplier downloads) {
        this.assets = assets;
        this.skins = skins;
        this.downloads = downloads;
    }

    @Override
    public boolean ready() {
        // Only reports whether assets exist; png can still return null for an unparseable or
        // unrenderable stack.
        return assets.get().isPresent();
    }

    @Override
    public byte[] png(String stack, int size) {
        // A null here covers bad JSON, air, a missing asset set and a stack that produced no quads
        // alike.
        int[] argb = argb(stack, size);
        if (argb == null) return null;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        // With scansize equal to size, the array is read as size rows of size pixels, top row
        // first.
        image.setRGB(0, 0, size, size, argb, 0, size);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            // An encoding failure is reported the same way as a stack that renders nothing.
            return null;
        }
    }

    /** The stack drawn onto a transparent square as top-down ARGB rows; {@code null} when nothing renders. */
    synchronized int[] argb(String stack, int size) {
        ItemStack item;
        try {
            // Malformed JSON, and Gson conversion errors inside parse such as a non-numeric count,
            // surface as RuntimeException and become null.
            item = ItemStack.parse(JsonParser.parseString(stack));
        } catch (RuntimeException e) {
            return null;
        }
        ItemRenderer renderer = renderer();
        // parse gives null for air, a count of zero or less, or a missing id; renderer gives null
        // when no assets are loaded.
        if (item == null || renderer == null) return null;

        Mesh mesh = new Mesh();
        // Models are resolved before the rasterizer is touched, so a stack with no parts never
        // creates one.
        if (!renderer.render(item, DisplayContext.GUI, new PoseStack(), ItemLight.FULL, mesh)) return null;

        // A close() requested while drawing is deferred until this frame finishes.
        Rasterizer rasterizer;
        synchronized (rasterLock) {
            // Created on the first frame after construction or after a close, so close only frees
            // it until the next frame needs it again.
            if (raster == null) raster = new Rasterizer(1, Checkpoint.NONE);
            rasterizer = raster;
            // Set under the lock before drawing so a concurrent close sees it and defers instead
            // of closing the rasterizer in use.
            drawing = true;
        }
        try {
            // Runs outside rasterLock, so close returns at once instead of waiting for the frame
            // to finish.
            return rasterizer.render(mesh, view(size), GUI_LIGHT, Background.transparent(), null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            synchronized (rasterLock) {
                drawing = false;
                // A close that arrived mid-frame is carried out here; raster is cleared so the
                // next frame builds a new rasterizer.
                if (closeWhenDone) {
                    closeWhenDone = false;
                    raster = null;
                    rasterizer.close();
                }
            }
        }
    }

    /** Frees the rasterizer; safe to call any time, including while a frame is mid-render. */
    public void close() {
        Rasterizer closing;
        synchronized (rasterLock) {
            // Nothing to release, and no flag is set.
            if (raster == null) return;
            if (drawing) {
                closeWhenDone = true;
                return;
            }
            closing = raster;
            raster = null;
        }
        // Closed outside the lock so other threads are not held up by the release.
        closing.close();
    }

    /** (Re)built against the live assets, so a resource-pack switch settles without recreating the service. */
    private synchronized ItemRenderer renderer() {
        Assets current = assets.get().orElse(null);
        if (current == null) return null;
        // A supplier that keeps returning the same instance keeps the cached renderer; a new
        // instance rebuilds all models from scratch.
        if (items == null || builtFor != current) {
            if (skinCache == null) skinCache = new SkinCache(skins, downloads);
            // BlockModels.bake runs once per rebuild, and its forModel serves as the element-quad
            // source for models that are not generated.
            ItemRenderer fresh = new ItemRenderer(current, BlockModels.bake(current)::forModel);
            try {
                // The instance is not stored; any RuntimeException it throws is swallowed and
                // fresh is used as it stands.
                new BlockEntityRenderers(current, fresh, new PlayerSkins(current, skinCache));
            } catch (RuntimeException ignored) {
                // Block-entity item models are optional; the rest of the renderer still works.
            }
            items = fresh;
            builtFor = current;
            // Releases the rasterizer on every rebuild; the next frame creates a fresh one.
            close();
        }
        return items;
    }

    /** A square camera looking at the item's front face over a transparent sky. */
    static RenderView view(int size) {
        Camera camera = new Camera(0, 0, 10, 0, 0, 0, 0, true, 70, 0.5, 0.1, 20.0);
        // Width and height both equal size, matching the square buffer that png fills.
        return new RenderView(camera, size, size, 1, new Sky(6000, Sky.Background.TRANSPARENT, 0, false, 0),
                false, false, 1, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0);
    }

    /** Fixed GUI lighting: per-face shading only, no light probes or shadows. */
    private static final Lighting GUI_LIGHT = new Lighting() {

        // Points straight up along +y; the same array is returned on every call.
        private final float[] up = {0, 1, 0};

        @Override
        public void shade(int texel, int tintRgb, float ao, float sky, float block, float nx, float ny, float nz,
                boolean faceShade, int emission, float shadow, float[] out) {
            // The ao, sky, block, emission and shadow inputs are ignored, so icon brightness
            // depends only on the face normal.
            float light = faceShade ? shading(nx, ny, nz) : 1;
            // Each channel is texel byte times tint byte over 255 in integer arithmetic, then made
            // linear and scaled by the shading: red 200 with tint 128 gives 25600/255 = 100, and
            // tint 255 keeps 200.
            out[0] = Srgb.toLinear((((texel >> 16) & 255) * ((tintRgb >> 16) & 255) / 255)) * light;
            out[1] = Srgb.toLinear((((texel >> 8) & 255) * ((tintRgb >> 8) & 255) / 255)) * light;
            out[2] = Srgb.toLinear(((texel & 255) * (tintRgb & 255) / 255)) * light;
        }

        /** A fixed straight-up direction. */
        @Override
        public float[] lightDirection() {
            return up;
        }

        /** Nothing here casts shadow, so skip the shadow passes. */
        @Override
        public boolean castsShadows() {
            return false;
        }
    };

    /** Fixed per-face item shading from the face normal, clamped to [0.4, 1]. */
    static float shading(float nx, float ny, float nz) {
        // Worked values: front face (0,0,1) gives 1.0, top (0,1,0) gives 0.8, west (-1,0,0) gives
        // about 0.64, east (1,0,0) gives about 0.36, and bottom (0,-1,0) gives 0.2.
        float light = 0.5f - 0.1414f * nx + 0.3f * ny + 0.5f * nz;
        // Clamping raises the east face and the bottom face from those values to 0.4.
        return Math.max(0.4f, Math.min(1, light));
    }
}
