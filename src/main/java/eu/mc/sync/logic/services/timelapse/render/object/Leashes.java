/*
 * Draws leash ropes. render parses the leashed entity's "leash" NBT into a Holder, works out the
 * rope's end at the holder and its start on the leashed entity, and emits a rope between them. For
 * fence holders it also draws a knot through the shared ModelObjects, unless the RenderWorld
 * already holds a leash_knot entity within half a block. Entity holders are matched the same way
 * to read their yaw, pose and age; an unmatched holder falls back to defaults. Heights and widths
 * come from a fixed table keyed by id path, with DEFAULT_SIZE for unknown types.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.QuadWriter;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.Map;

/**
 * Draws leash ropes from leashed entities to their holder, a fence knot or another entity, and the
 * knot itself when the world lists no knot entity there. The rope is drawn as two curved strands.
 */
final class Leashes {

    /** Segments per rope. */
    private static final int STEPS = 24;
    /** Width of each rope strand. */
    private static final float WIDTH = 0.05F;
    /** Knot height above the fence block's base. */
    private static final double KNOT_Y = 0.375;
    /** Height of the rope end above the knot. */
    private static final double KNOT_HOLD = 0.2;
    /** Fraction of a holder's height where the rope ends. */
    private static final double EYE_HOLD = 0.7;
    private static final String KNOT = "minecraft:leash_knot";
    private static final String PLAYER = "minecraft:player";

    /** Boat and raft dimensions. */
    private static final float BOAT_WIDTH = 1.375F;
    private static final float BOAT_HEIGHT = 0.5625F;

    /** Entity path to {width, height}. */
    private static final Map<String, float[]> SIZES = Map.ofEntries(
            Map.entry("cow", new float[]{0.9F, 1.3F}), Map.entry("mooshroom", new float[]{0.9F, 1.3F}),
            Map.entry("sheep", new float[]{0.9F, 1.235F}), Map.entry("pig", new float[]{0.9F, 0.765F}),
            Map.entry("chicken", new float[]{0.4F, 0.644F}), Map.entry("goat", new float[]{0.9F, 1.105F}),
            Map.entry("horse", new float[]{1.3965F, 1.52F}), Map.entry("donkey", new float[]{1.3965F, 1.425F}),
            Map.entry("mule", new float[]{1.3965F, 1.52F}),
            Map.entry("llama", new float[]{0.9F, 1.7765F}), Map.entry("trader_llama", new float[]{0.9F, 1.7765F}),
            Map.entry("camel", new float[]{1.7F, 2.275F}), Map.entry("wolf", new float[]{0.6F, 0.68F}),
            Map.entry("fox", new float[]{0.6F, 0.4F}), Map.entry("cat", new float[]{0.6F, 0.35F}),
            Map.entry("iron_golem", new float[]{1.4F, 2.295F}), Map.entry("snow_golem", new float[]{0.7F, 1.7F}),
            Map.entry("polar_bear", new float[]{1.4F, 1.19F}), Map.entry("sniffer", new float[]{1.9F, 1.05F}),
            Map.entry("frog", new float[]{0.5F, 0.425F}), Map.entry("rabbit", new float[]{0.4F, 0.425F}),
            Map.entry("happy_ghast", new float[]{4.0F, 2.6F}), Map.entry("player", new float[]{0.6F, 1.62F}));
    private static final float[] DEFAULT_SIZE = {0.9F, 1.3F};

    private final ModelObjects knots;

    /** Uses {@code knots} to draw knots that the world does not list. */
    Leashes(ModelObjects knots) {
        this.knots = knots;
    }

    /**
     * A one-pixel white texture, so each quad's look comes from the colour passed to its Surface
     * per segment.
     */
    private static final Texture WHITE = Texture.still("leash", 1, 1, new int[]{0xFFFFFFFF});

    /** A leash holder: a fence knot or a snapshot entity, as written in the "leash" NBT. */
    record Holder(String type, double x, double y, double z) {}

    /**
     * Renders the leash of {@code e} when its NBT names a holder. Draws the knot at the holding fence
     * when {@code world} lists no knot entity there.
     */
    boolean render(RenderWorld world, EntityData e, LightProbe probe, Mesh out) {
        Holder holder = holder(e.data().get("leash"));
        if (holder == null) {
            return false;
        }
        double[] hold;
        if (holder.type().equals(KNOT)) {
            if (!hasKnot(world, holder)) {
                // The knot is drawn as a new entity at the holder position with zero angles and
                // empty data, into the same mesh as the rope.
                knots.render(new EntityData(KNOT, holder.x(), holder.y(), holder.z(), 0.0F, 0.0F, new JsonObject()), probe, null, out);
            }
            // A knot holder's y already sits KNOT_Y above the block base, so the rope ends 0.575
            // above that base.
            hold = new double[]{holder.x(), holder.y() + KNOT_HOLD, holder.z()};
        } else {
            // find may return null; ropeHold then uses yaw 0, a standing pose and adult size.
            hold = ropeHold(holder, find(world, holder));
        }
        double[] start = leashPoint(e);
        rope(start[0], start[1], start[2], hold[0], hold[1], hold[2], probe, out);
        return true;
    }

    /** Where the leash of {@code e} attaches: ahead of it at its height, halved for babies. */
    static double[] leashPoint(EntityData e) {
        String type = path(e.type());
        double up;
        double forward;
        // Boats and rafts use a fixed point instead of the size table.
        if (type.endsWith("_boat") || type.endsWith("_raft")) {
            up = 0.495;
            forward = 0.88;
        } else {
            float[] size = SIZES.getOrDefault(type, DEFAULT_SIZE);
            float scale = baby(e.data()) ? 0.5F : 1.0F;
            up = size[1] * scale;
            // E.g. an adult cow gets up 1.3 and forward 0.9 × 0.4 = 0.36; a baby cow halves both
            // to 0.65 and 0.18.
            forward = size[0] * 0.4 * scale;
        }
        double yaw = Math.toRadians(e.yaw());
        // Yaw 0 moves the point toward +z, and yaw 90 moves it toward -x.
        return new double[]{e.x() - Math.sin(yaw) * forward, e.y() + up, e.z() + Math.cos(yaw) * forward};
    }

    /** Where the rope ends at its holder: a player's hand, or a fraction of other holders' height. */
    static double[] ropeHold(Holder holder, EntityData data) {
        if (holder.type().equals(PLAYER)) {
            // A holder with no matched snapshot counts as standing.
            boolean crouching = data != null && "crouching".equals(Json.string(data.data(), "pose", ""));
            // hand position relative to the holder position
            double side = -0.22;
            // This gives 0.8 above the holder y when standing and 0.5 when crouching.
            double up = (crouching ? 1.5 : 1.8) - 1.0;
            double ahead = crouching ? -0.2 : 0.07;
            double yaw = Math.toRadians(data == null ? 0.0 : data.yaw());
            // body-local (side, ahead) rotated about y at the entity's facing yaw
            double c = Math.cos(yaw);
            double s = Math.sin(yaw);
            // E.g. a standing player at yaw 0 holds the rope at x - 0.22, y + 0.8, z + 0.07.
            return new double[]{holder.x() + side * c - ahead * s, holder.y() + up, holder.z() + ahead * c + side * s};
        }
        String type = path(holder.type());
        // Boats use 0.85 of BOAT_HEIGHT; other holders use the table height, halved for babies.
        double eye = type.endsWith("_boat") || type.endsWith("_raft")
                ? BOAT_HEIGHT * 0.85
                : SIZES.getOrDefault(type, DEFAULT_SIZE)[1] * (data != null && baby(data.data()) ? 0.5 : 1.0);
        // E.g. an adult cow holder: 1.3 × 0.7 = 0.91 above its y.
        return new double[]{holder.x(), holder.y() + eye * EYE_HOLD, holder.z()};
    }

    /** Emits a curved two-strand rope from the anchor to the hold point. */
    private void rope(double sx, double sy, double sz, double hx, double hy, double hz, LightProbe probe, Mesh out) {
        // Offsets are relative to the start, because the pose stack below is placed at the start.
        float dx = (float) (hx - sx);
        float dy = (float) (hy - sy);
        float dz = (float) (hz - sz);
        // horizontal perpendicular for the strand width
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        // Scales (dx, dz) to half the strand width; for a near-vertical rope this is 0 and the two
        // corners then differ only in height.
        float i = horizontal < 1.0E-6F ? 0.0F : WIDTH / 2.0F / horizontal;
        // (-j, k) is perpendicular to (dx, dz), so the corners sit either side of the rope's
        // horizontal line.
        float j = dz * i;
        float k = dx * i;
        PoseStack at = PoseStack.at(sx, sy, sz);
        QuadWriter writer = new QuadWriter();
        for (int strand = 0; strand < 2; strand++) {
            // Strand 0 raises its first corner and strand 1 its second, so the two ribbons slope
            // opposite ways and cross like an X in section.
            float lift = strand == 0 ? WIDTH : 0.0F;
            for (int s = 0; s < STEPS; s++) {
                float[] a = pair(dx, dy, dz, j, k, lift, s);
                float[] b = pair(dx, dy, dz, j, k, lift, s + 1);
                // Segments alternate between 0.7 and full brightness, offset between strands:
                // strand 0 darkens even segments and strand 1 odd ones.
                float bright = s % 2 == strand ? 0.7F : 1.0F;
                // Brown base (0.5, 0.4, 0.3) is scaled by brightness and packed as 0xRRGGBB.
                int rgb = channel(0.5F * bright) << 16 | channel(0.4F * bright) << 8 | channel(0.3F * bright);
                float t = (s + 0.5F) / STEPS;
                // Light is sampled at each segment's midpoint on the straight line, not on the
                // sagging curve.
                ItemLight light = ItemLight.at(probe, sx + dx * t, sy + dy * t, sz + dz * t);
                // Corner order a0, a1, b1, b0 walks the quad's outline without crossing its edges.
                writer.light(light.sky(), light.block()).quad(out, at, new float[]{a[0], a[1], a[2], a[3], a[4], a[5], b[3], b[4], b[5], b[0], b[1], b[2]}, UV, 1.0F, new Surface(WHITE, Layer.SOLID, rgb, 0, false, true));
            }
        }
    }

    private static final float[] UV = {0, 0, 0, 1, 1, 1, 1, 0};

    /** The two segment corners for rope fraction {@code s}: a slack parabola toward the hold. */
    private static float[] pair(float dx, float dy, float dz, float j, float k, float lift, int s) {
        float t = s / (float) STEPS;
        float x = dx * t;
        // parabolic sag, steepest at the higher end of the rope
        float y = dy > 0.0F ? dy * t * t : dy - dy * (1.0F - t) * (1.0F - t);
        float z = dz * t;
        // The second corner is raised by WIDTH - lift, so a lift of WIDTH or 0 swaps which corner
        // is higher.
        return new float[]{x - j, y + lift, z + k, x + j, y + WIDTH - lift, z - k};
    }

    private static int channel(float v) {
        // Clamps to 0..1 first, so the result stays within 0..255 and cannot spill into a
        // neighbouring channel once shifted.
        return Math.round(Math.max(0.0F, Math.min(1.0F, v)) * 255.0F);
    }

    /**
     * The leash holder: an object {holder, pos:[x,y,z]}, or a fence position as an [x,y,z] array or
     * {X,Y,Z}; knot heights are set from the fence block.
     */
    static Holder holder(JsonElement leash) {
        // Object form: pos must be an array of at least three numbers or there is no holder; a
        // missing holder name defaults to a knot.
        if (leash != null && leash.isJsonObject() && leash.getAsJsonObject().has("holder")) {
            JsonObject o = leash.getAsJsonObject();
            JsonElement pos = o.get("pos");
            if (pos == null || !pos.isJsonArray() || pos.getAsJsonArray().size() < 3) {
                return null;
            }
            JsonArray a = pos.getAsJsonArray();
            String holder = Json.string(o, "holder", KNOT);
            // Ids without a namespace get "minecraft:", so "player" matches PLAYER.
            String type = holder.indexOf(':') < 0 ? "minecraft:" + holder : holder;
            // Knot y snaps to the block floor plus KNOT_Y, e.g. 64.9 becomes 64.375; entity
            // holders keep their exact y.
            double y = type.equals(KNOT)
                    ? Math.floor(a.get(1).getAsDouble()) + KNOT_Y
                    : a.get(1).getAsDouble();
            return new Holder(type, a.get(0).getAsDouble(), y, a.get(2).getAsDouble());
        }
        int[] fence = null;
        // Only a fence block is given here; x and z are centred, e.g. [10, 64, -3] gives (10.5,
        // 64.375, -2.5).
        if (leash != null && leash.isJsonArray() && leash.getAsJsonArray().size() == 3) {
            JsonArray a = leash.getAsJsonArray();
            fence = new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()};
        } else if (leash != null && leash.isJsonObject() && leash.getAsJsonObject().has("X")) {
            JsonObject o = leash.getAsJsonObject();
            fence = new int[]{Json.integer(o, "X", 0), Json.integer(o, "Y", 0), Json.integer(o, "Z", 0)};
        }
        if (fence == null) {
            return null;
        }
        return new Holder(KNOT, fence[0] + 0.5, fence[1] + KNOT_Y, fence[2] + 0.5);
    }

    /** Whether the entity data marks a baby (Age &lt; 0 or IsBaby). */
    private static boolean baby(JsonObject data) {
        // Either flag is enough; a missing Age counts as adult.
        return Json.integer(data, "Age", 0) < 0 || Json.bool(data, "IsBaby", false);
    }

    private static String path(String id) {
        // Other namespaces are kept whole, so they miss the size table and use DEFAULT_SIZE.
        return id.startsWith("minecraft:") ? id.substring(10) : id;
    }

    /** Whether {@code world} lists an actual knot entity at the holder position. */
    private static boolean hasKnot(RenderWorld world, Holder knot) {
        return find(world, knot) != null;
    }

    /** The entity snapshot backing a holder, or null. */
    private static EntityData find(RenderWorld world, Holder holder) {
        // Without a world nothing matches, so knots are always drawn and entity holders use
        // defaults.
        if (world == null) {
            return null;
        }
        for (EntityData other : world.entities()) {
            // The first entity of the same full type within half a block on every axis wins; knot
            // holders carry KNOT as their type, so they match only knot entities.
            if (other.type().equals(holder.type()) && Math.abs(other.x() - holder.x()) < 0.5
                    && Math.abs(other.y() - holder.y()) < 0.5 && Math.abs(other.z() - holder.z()) < 0.5) {
                return other;
            }
        }
        return null;
    }
}
