/*
 * Maps entity type ids to MobStyle builders and turns one entity into mesh geometry. render asks
 * the matching style for a Look, optionally flips it for the upside_down name effect, applies head
 * pitch, samples light half a block above the feet, then runs every draw pass into the mesh. The
 * first pass also records each part's pose, plus the whole model's pose under Carried.MODEL_SPACE,
 * and the look's attachments then use those poses to add items through a Held sink.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.ModelDrawer;
import eu.mc.sync.logic.services.timelapse.render.part.ModelPart;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The drawable mob catalogue: every renderable entity type mapped to the
 * style that builds its look.
 */
public final class EntityRenderers {

    private final Kit kit;
    private final HeldRenderer held;
    private final Map<String, MobStyle> styles = new HashMap<>();

    /**
     * Later puts replace earlier ones for the same key, so player, mannequin and cushion,
     * registered last, win over any style a catalogue registered under those ids.
     */
    public EntityRenderers(Assets assets, HeldRenderer held, PlayerSkinSource skins) {
        this.kit = new Kit(assets);
        this.held = held;
        FarmMobs.register(styles);
        PetMobs.register(styles);
        EquineMobs.register(styles);
        HumanoidMobs.register(styles);
        VillagerMobs.register(styles);
        WaterMobs.register(styles);
        MonsterMobs.register(styles);
        styles.put("player", PlayerLooks.player(skins));
        styles.put("mannequin", PlayerLooks.mannequin(skins));
        styles.put("cushion", MonsterMobs::cushion);
    }

    public Set<String> types() {
        return Set.copyOf(styles.keySet());
    }

    public boolean render(EntityData entity, Mesh out, LightProbe light) {
        return render(entity, out, light, 0L);
    }

    /**
     * Returns false, drawing nothing, when no style is registered for the type; otherwise always
     * true, even if every pass was skipped.
     */
    public boolean render(EntityData entity, Mesh out, LightProbe light, long gameTick) {
        Look look = look(entity, gameTick);
        if (look == null) {
            return false;
        }
        float pitch = entity.pitch();
        // The flip offset is divided by the scale attribute because draw applies that scale before
        // the setup runs: with height 2 and scale 2 the shift is 1.05 in scaled space, 2.1 world
        // blocks, followed by a half turn about Z. Pitch is negated to match the flipped body.
        if (new Mob(entity, gameTick).nameEffect().equals("upside_down")) {
            float scale = scaleAttribute(entity.data());
            // Measured before the flip is installed, because height runs a draw that applies
            // whatever setup the look holds at that moment.
            float height = height(entity, look);
            look.setup(pose -> {
                pose.translate(0.0F, (height + 0.1F) / scale, 0.0F);
                pose.rotateZ((float) Math.PI);
            });
            pitch = -pitch;
        }
        if (look.head != null && pitch != 0.0F) {
            look.posing.rotate(look.head, (float) Math.toRadians(pitch), 0.0F, 0.0F);
        }
        float sky = light.sky(entity.x(), entity.y() + 0.5, entity.z());
        float block = light.block(entity.x(), entity.y() + 0.5, entity.z());
        Map<String, PoseStack> parts = new HashMap<>();
        draw(entity, look, sky, block, out, parts, look.draws.size());
        // parts always holds the model-space pose, so more than one entry means the first pass
        // recorded at least one named part; otherwise attachments are skipped.
        if (parts.size() > 1) {
            Held sink = new Held(held, sky, block, light, out);
            for (Look.Attachment attachment : look.attachments) {
                attachment.draw(parts, sink);
            }
        }
        return true;
    }

    private void draw(EntityData entity, Look look, float sky, float block, Mesh out, Map<String, PoseStack> parts, int count) {
        float scale = scaleAttribute(entity.data());
        // Order matters: world position, then the scale attribute, then the yaw turn, then the
        // look's setup, so setup transforms work in scaled, yawed space; the mirror and the look's
        // own scale and offset follow.
        PoseStack pose = PoseStack.at(entity.x(), entity.y(), entity.z())
                .scale(scale)
                .rotateYDegrees(180F - entity.yaw());
        look.setup.accept(pose);
        pose.scale(-1F, -1F, 1F)
                .scale(look.scale[0], look.scale[1], look.scale[2])
                .translate(look.translate[0], look.translate[1], look.translate[2])
                .translate(0F, -1.501F, 0F);
        if (parts != null) {
            parts.put(Carried.MODEL_SPACE, pose.copy());
        }
        ModelDrawer drawer = new ModelDrawer();
        for (int i = 0; i < count; i++) {
            Look.Draw draw = look.draws.get(i);
            Optional<ModelPart> model = kit.models().get(draw.model());
            Optional<Texture> texture = texture(look, draw.texture());
            if (model.isEmpty() || texture.isEmpty()) {
                continue;
            }
            Surface surface = new Surface(texture.get(), draw.layer(), draw.tint(), draw.emission(), true, true);
            // Only the first pass records part poses, so overlay passes such as armour or wool
            // never overwrite them.
            drawer.draw(model.get(), look.posing, pose, surface, sky, block, out, i == 0 ? parts : null);
        }
    }

    /**
     * Render height above the feet, measured from the first draw pass only.
     */
    private float height(EntityData entity, Look look) {
        Mesh probe = new Mesh();
        draw(entity, look, 15F, 0F, probe, null, Math.min(1, look.draws.size()));
        float top = (float) entity.y();
        float[] vertices = probe.vertices();
        // Reads four vertices per entry of size(), eight floats each, taking offset 1 as world
        // height; starting from the entity's y keeps the result at least zero, and an empty probe
        // gives zero.
        for (int i = 0; i < probe.size() * 4; i++) {
            top = Math.max(top, vertices[i * 8 + 1]);
        }
        return top - (float) entity.y();
    }

    Look look(EntityData entity, long gameTick) {
        Mob mob = new Mob(entity, gameTick);
        MobStyle style = styles.get(mob.type());
        return style == null ? null : style.look(mob, kit);
    }

    Look look(EntityData entity) {
        return look(entity, 0L);
    }

    Kit kit() {
        return this.kit;
    }

    /**
     * The texture a look draws with: a texture the look carries itself wins,
     * anything else resolves from the assets.
     */
    Optional<Texture> texture(Look look, String id) {
        Texture provided = look.textures.get(id);
        return provided != null ? Optional.of(provided) : kit.assets().texture(id);
    }

    /**
     * The scale attribute's base factor, clamped to a sixteenth to sixteenfold.
     */
    static float scaleAttribute(JsonObject nbt) {
        // Only the first attribute whose id path is scale and that has a base counts: base 20
        // gives 16, base 0.01 gives 0.0625, and no usable attributes list or no match gives 1.
        JsonElement attributes = nbt == null ? null : nbt.get("attributes");
        if (attributes == null || !attributes.isJsonArray()) {
            return 1F;
        }
        for (JsonElement element : attributes.getAsJsonArray()) {
            JsonObject attribute = element.isJsonObject() ? element.getAsJsonObject() : null;
            if (attribute != null && Ids.path(Json.string(attribute, "id", "")).equals("scale")
                    && attribute.has("base")) {
                return Math.max(0.0625F, Math.min(16F, attribute.get("base").getAsFloat()));
            }
        }
        return 1F;
    }
}
