/*
 * Reads block-entity and entity NBT through NbtReader, keeping only the tags named by the Wanted
 * trees below, and turns what is kept into JSON with sorted keys. The JSON drops identity and
 * naming keys at every depth, reduces profiles to a skin URL and model, and turns custom names
 * into a render effect. Entities are flattened with riders listed before their mount. Leashes
 * first become internal identity and holder references; resolveLeads must then run over the whole
 * entity list to swap them for the holder's type and position and to strip the internal keys.
 */
package eu.mc.sync.logic.services.timelapse.region;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.mc.sync.logic.services.timelapse.SkinTextures;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reduces block-entity and entity NBT to the tags the replay renders, as JSON.
 */
public final class RenderNbt {

    /** The item components that decide how a stack looks. */
    static final String[] ITEM_COMPONENTS = { "minecraft:dyed_color", "minecraft:banner_patterns",
            "minecraft:base_color", "minecraft:profile", "minecraft:trim", "minecraft:potion_contents",
            "minecraft:item_model", "minecraft:custom_model_data", "minecraft:firework_explosion", "minecraft:map_id",
            "minecraft:map_color", "minecraft:pot_decorations", "minecraft:block_state",
            "minecraft:enchantment_glint_override" };

    /** An item stack: its id, count and slot, and only the {@link #ITEM_COMPONENTS} components. */
    static final NbtReader.Wanted ITEM = item();

    /** The blocks whose Items list is part of their look. */
    static final Set<String> SHOWING_ITEMS = Set.of("minecraft:campfire", "minecraft:shelf",
            "minecraft:chiseled_bookshelf");

    /** The most item stacks read from a block-entity's Items list. */
    static final int SHOWN_ITEMS = 9;

    /** The most block-entities read from one NBT list. */
    public static final int MAX_BLOCK_ENTITIES = 1024;

    /** The most entities read from one NBT list. */
    public static final int MAX_ENTITIES = 1024;

    /** Entity ids the replay does not draw: projectiles, effects and system entities. */
    private static final Set<String> NOT_SHOWN = Set.of("minecraft:experience_orb", "minecraft:arrow",
            "minecraft:spectral_arrow", "minecraft:trident", "minecraft:snowball", "minecraft:egg",
            "minecraft:ender_pearl", "minecraft:eye_of_ender", "minecraft:potion", "minecraft:splash_potion",
            "minecraft:lingering_potion", "minecraft:experience_bottle", "minecraft:fireball",
            "minecraft:small_fireball", "minecraft:dragon_fireball", "minecraft:wither_skull",
            "minecraft:shulker_bullet", "minecraft:llama_spit", "minecraft:wind_charge",
            "minecraft:breeze_wind_charge", "minecraft:firework_rocket", "minecraft:fishing_bobber",
            "minecraft:area_effect_cloud", "minecraft:evoker_fangs", "minecraft:lightning_bolt", "minecraft:marker",
            "minecraft:interaction"
    );

    /**
     * A null id counts as shown; only ids listed in NOT_SHOWN are hidden.
     */
    public static boolean entityShown(String id) {
        return id == null || !NOT_SHOWN.contains(id);
    }

    /** The block-entities whose data the playback draws; the rest are drawn from their block alone. */
    private static final Set<String> WITH_DATA = Set.of("minecraft:sign", "minecraft:hanging_sign",
            "minecraft:banner", "minecraft:skull", "minecraft:decorated_pot", "minecraft:brushable_block",
            "minecraft:lectern", "minecraft:campfire",
            "minecraft:shelf", "minecraft:chiseled_bookshelf", "minecraft:mob_spawner", "minecraft:trial_spawner",
            "minecraft:vault");

    /** The tags of a block-entity that decide its look. */
    static final NbtReader.Wanted BLOCK_ENTITY = NbtReader.Wanted.of("id", "x", "y", "z", "is_waxed", "patterns",
            "profile", "note_block_sound", "sherds")
            .with("front_text", NbtReader.Wanted.of("messages", "color", "has_glowing_text"))
            .with("back_text", NbtReader.Wanted.of("messages", "color", "has_glowing_text"))
            .with("item", ITEM)
            .with("Book", ITEM)
            .with("Items", item().atMost(SHOWN_ITEMS))
            /* The mob a spawner shows. */
            .with("SpawnData", NbtReader.Wanted.of().with("entity", NbtReader.Wanted.of("id")))
            .with("spawn_data", NbtReader.Wanted.of().with("entity", NbtReader.Wanted.of("id")))
            /* The item a vault displays. */
            .with("shared_data", NbtReader.Wanted.of().with("display_item", ITEM))
            .atMost(MAX_BLOCK_ENTITIES);

    /** The tags of an entity that decide its look. */
    private static final String[] ENTITY_TAGS = { "id", "Pos", "Rotation", "UUID", "variant", "Variant", "RabbitType",
            "Type", "type", "Color", "CollarColor", "Sheared", "Age", "IsBaby", "VillagerData", "MainGene",
            "HiddenGene", "Size", "size", "PuffState", "IsScreamingGoat", "HasLeftHorn", "HasRightHorn", "Sitting",
            "Sleeping", "BatFlags", "powered", "Pumpkin", "carriedBlockState", "AttachFace", "Peek", "state",
            "weather_state", "Saddle", "ChestedHorse", "Pose", "ShowArms", "Small", "NoBasePlate",
            "Invisible", "Marker", "ItemRotation", "Facing", "facing", "Fixed", "block_pos", "leash", "transformation",
            "block_state", "text", "background", "billboard", "text_opacity", "line_width", "see_through",
            "shadow_radius", "shadow_strength", "alignment", "default_background", "item_display", "brightness",
            "glow_color_override", "width", "height", "BlockState", "DisplayState", "DisplayOffset",
            "CustomDisplayTile", "ShowBottom", "BeamTarget", "Value", "profile", "pose",
            "hidden_layers", "main_hand",
            "color", "Owner", "owner", "Tame", "CustomName" };

    /** What the replay reads of an entity, including its passengers. */
    static final NbtReader.Wanted ENTITY = entityWanted();

    /**
     * Keeps id, count and Slot, and under components only the ITEM_COMPONENTS keys. This reads
     * ITEM_COMPONENTS during static initialisation, so that field must stay declared above ITEM,
     * or it would still be null here.
     */
    private static NbtReader.Wanted item() {
        return NbtReader.Wanted.of("id", "count", "Slot").with("components", NbtReader.Wanted.of(ITEM_COMPONENTS));
    }

    /** Entity tags that are carried outside the JSON data. */
    private static final String[] ENTITY_FRAME = { "id", "Pos", "Rotation", "UUID", "Passengers", "Owner", "owner",
            "Tame", "CustomName" };

    /**
     * Block-entity tags removed from the data JSON because BlockEntityData carries them as its own
     * fields.
     */
    private static final String[] BLOCK_ENTITY_FRAME = { "id", "x", "y", "z" };

    /**
     * Data key holding an entity's own UUID as identity() hex; lead adds it and resolveLeads
     * removes it.
     */
    public static final String IDENTITY = "_identity";

    /**
     * Key inside a leash object naming the holder's identity, until resolveLeads replaces that
     * leash.
     */
    static final String HOLDER = "_holder";

    private RenderNbt() {
    }

    /**
     * Passengers is wanted with this same entity description, so riders are read with the same
     * tags and items as their mount.
     */
    private static NbtReader.Wanted entityWanted() {
        NbtReader.Wanted entity = NbtReader.Wanted.of(ENTITY_TAGS)
                .with("equipment", NbtReader.Wanted.each(ITEM))
                .with("ArmorItems", ITEM).with("HandItems", ITEM).with("body_armor_item", ITEM)
                .with("SaddleItem", ITEM)
                .with("DecorItem", ITEM)
                /* An item entity's own stack. */
                .with("Item", ITEM)
                /* A display entity's item. */
                .with("item", ITEM)
                .with("FireworksItem", ITEM);
        return entity.with("Passengers", entity)
                .atMost(MAX_ENTITIES);
    }

    /** Whether the block-entity kind has data the playback draws. */
    public static boolean needsData(String id) {
        // The id must be non-null, because lookups of null in a Set.of set throw
        // NullPointerException.
        return WITH_DATA.contains(id);
    }

    /**
     * Reads a block-entity's NBT; {@code null} when it is malformed or lacks an id or position.
     */
    public static BlockEntityData blockEntity(byte[] nbt) {
        try {
            // Any IOException or RuntimeException from reading or converting, including a failed
            // cast, ends in null.
            return blockEntity(NbtReader.read(new ByteArrayInputStream(nbt), BLOCK_ENTITY));
        } catch (IOException | RuntimeException e) {
            return null; // malformed NBT
        }
    }

    /**
     * Reads an entity's NBT into the entity and its passengers; empty when the NBT is malformed.
     */
    public static List<EntityData> entities(byte[] nbt) {
        // addEntity appends as it recurses, so a failure part-way can leave riders already in the
        // list; clearing on failure returns nothing rather than a partial set. No seen set is
        // passed, so UUIDs are not deduplicated here.
        List<EntityData> entities = new ArrayList<>();
        try {
            addEntity(NbtReader.read(new ByteArrayInputStream(nbt), ENTITY), entities, null);
        } catch (IOException | RuntimeException e) {
            entities.clear(); // malformed NBT yields no entities
        }
        return entities;
    }

    /** Reads equipment NBT into JSON; empty when the NBT is malformed. */
    public static JsonObject equipment(byte[] nbt) {
        try {
            // Every key of the root compound is read as an item stack. If the root does not
            // convert to a JSON object, the cast throws and the empty object is returned instead.
            return (JsonObject) json(NbtReader.read(new ByteArrayInputStream(nbt), NbtReader.Wanted.each(ITEM)));
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    static BlockEntityData blockEntity(Map<?, ?> tags) {
        // The id must be a String and x, y and z must have been read as Long; any other shape
        // yields null. Coordinates are narrowed with intValue.
        if (!(tags.get("id") instanceof String id) || !(tags.get("x") instanceof Long x)
                || !(tags.get("y") instanceof Long y) || !(tags.get("z") instanceof Long z)) {
            return null;
        }
        // Sorted JSON of the kept tags, without id and coordinates.
        JsonObject data = json(tags, BLOCK_ENTITY_FRAME);
        /* Items are kept only where they are part of the block's look. */
        if (!SHOWING_ITEMS.contains(id)) {
            data.remove("Items");
        }
        return new BlockEntityData(x.intValue(), y.intValue(), z.intValue(), id, data);
    }

    /* Passengers are added before their mount; an entity whose UUID is already in seen is skipped. */
    static void addEntity(Map<?, ?> tags, List<EntityData> into, Set<String> seen) {
        // Riders are added first and recursively, so a chicken carrying a zombie that carries
        // another mob lists the innermost rider first. Riders stay added even if the mount itself
        // is skipped below.
        if (tags.get("Passengers") instanceof List<?> riders) {
            for (Object rider : riders) {
                if (rider instanceof Map<?, ?> map) {
                    addEntity(map, into, seen);
                }
            }
        }
        /* Players are not drawn from entity NBT. */
        if (!(tags.get("id") instanceof String id) || (id.equals("minecraft:player") || id.equals("player"))
                || !(tags.get("Pos") instanceof List<?> pos) || pos.size() != 3) {
            // Skipped when the id is missing, names a player, or Pos is not exactly three
            // elements.
            return;
        }
        // Entities are deduplicated by the text form of their UUID int array: Set.add returns
        // false on a repeat. Entities without an int[] UUID are never deduplicated.
        if (seen != null && tags.get("UUID") instanceof int[] uuid && !seen.add(Arrays.toString(uuid))) {
            return;
        }
        double[] at = new double[3];
        for (int i = 0; i < 3; i++) {
            // Any component that is not a number, or is NaN or infinite, drops the whole entity.
            if (!(pos.get(i) instanceof Number n) || !Double.isFinite(n.doubleValue())) {
                return; // a corrupt position
            }
            at[i] = n.doubleValue();
        }
        // Yaw and pitch stay 0 unless Rotation holds exactly two numbers.
        float yaw = 0;
        float pitch = 0;
        if (tags.get("Rotation") instanceof List<?> rotation && rotation.size() == 2
                && rotation.get(0) instanceof Number y && rotation.get(1) instanceof Number p) {
            yaw = y.floatValue();
            pitch = p.floatValue();
        }
        // Frame tags such as Owner, Tame and CustomName are left out of the JSON and only
        // reflected through the flags added below.
        JsonObject data = json(tags, ENTITY_FRAME);
        // Any Owner or owner tag marks the entity tame. Otherwise Tame must equal Long 1; for
        // example, a Tame tag read as 1 sets tame, while 0 or a missing tag does not.
        if (tags.get("Owner") != null || tags.get("owner") != null
                || Long.valueOf(1).equals(tags.get("Tame"))) {
            data.addProperty("tame", true);
        }
        /* Only the effect of a custom name is kept, never the name itself. */
        String effect = nameEffect(tags.get("CustomName"));
        if (effect != null) {
            data.addProperty("nameEffect", effect);
        }
        // Must run after the JSON is built, because it removes and replaces the leash copied into
        // data.
        lead(tags, data);
        into.add(new EntityData(id, at[0], at[1], at[2], yaw, pitch, data));
    }

    /** Records the entity's identity and replaces its leash tag with a holder reference or a knot position. */
    private static void lead(Map<?, ?> tags, JsonObject data) {
        // Identity is recorded only for a four-int UUID, so other entities' leashes can point at
        // this one.
        if (tags.get("UUID") instanceof int[] own && own.length == 4) {
            data.addProperty(IDENTITY, identity(own));
        }
        Object leash = tags.get("leash");
        // The raw leash is always removed, so a leash of any other shape leaves no leash at all.
        data.remove("leash");
        if (leash instanceof Map<?, ?> held && held.get("UUID") instanceof int[] holder && holder.length == 4) {
            JsonObject lead = new JsonObject();
            lead.addProperty(HOLDER, identity(holder));
            data.add("leash", lead);
        } else if (leash instanceof int[] knot && knot.length == 3) {
            /* A knot sits at the block centre. */
            data.add("leash", leash("minecraft:leash_knot", knot[0] + 0.5, knot[1] + 0.5, knot[2] + 0.5));
        }
    }

    /** The four UUID parts as lowercase hex, joined by dashes. */
    public static String identity(int[] uuid) {
        // Parts are neither padded nor treated as unsigned. For example, {1, -1, 0, 255} gives
        // "1-ffffffff-0-ff". It serves only as a matching key between an entity's identity and a
        // leash holder, both built here.
        return Integer.toHexString(uuid[0]) + "-" + Integer.toHexString(uuid[1]) + "-" + Integer.toHexString(uuid[2])
                + "-" + Integer.toHexString(uuid[3]);
    }

    private static JsonObject leash(String holder, double x, double y, double z) {
        JsonObject lead = new JsonObject();
        lead.addProperty("holder", holder);
        JsonArray pos = new JsonArray();
        pos.add(x);
        pos.add(y);
        pos.add(z);
        lead.add("pos", pos);
        return lead;
    }

    /**
     * Replaces every lead held by an entity with the holder's type and position, dropping leads whose holder is
     * not in the list, and strips the internal identity.
     */
    public static List<EntityData> resolveLeads(List<EntityData> entities) {
        // First pass maps identity to entity; if two entities share an identity, the later one
        // wins.
        Map<String, EntityData> byIdentity = new HashMap<>();
        for (EntityData entity : entities) {
            JsonElement identity = entity.data().get(IDENTITY);
            if (identity != null) {
                byIdentity.put(identity.getAsString(), entity);
            }
        }
        List<EntityData> resolved = new ArrayList<>(entities.size());
        for (EntityData entity : entities) {
            // The data is deep-copied so the input entities keep their identity and holder
            // references untouched.
            JsonObject data = entity.data().deepCopy();
            data.remove(IDENTITY); // internal only
            // Knot leashes have no HOLDER key and pass through unchanged. A holder reference whose
            // holder is not in the list is removed without replacement.
            if (data.get("leash") instanceof JsonObject lead && lead.has(HOLDER)) {
                EntityData holder = byIdentity.get(lead.get(HOLDER).getAsString());
                data.remove("leash");
                if (holder != null) {
                    // The holder's type and position come from the same list, so the lead points
                    // where the holder stands in this set.
                    data.add("leash", leash(holder.type(), holder.x(), holder.y(), holder.z()));
                }
            }
            resolved.add(new EntityData(entity.type(), entity.x(), entity.y(), entity.z(), entity.yaw(), entity.pitch(),
                    data));
        }
        return resolved;
    }

    /**
     * The render effect of a custom name, from a plain or quoted string or a text component; {@code null} for
     * any other name.
     */
    static String nameEffect(Object name) {
        // A text component contributes its text field; anything else is used as is and must be a
        // String to match.
        Object text = name instanceof Map<?, ?> component ? component.get("text") : name;
        if (text instanceof String literal) {
            // One pair of surrounding quotes is stripped, so "\"Dinnerbone\"" matches Dinnerbone
            // and gives upside_down. A lone quote character is left as it is.
            if (literal.length() > 1 && literal.startsWith("\"") && literal.endsWith("\"")) {
                literal = literal.substring(1, literal.length() - 1);
            }
            return switch (literal) {
                case "Dinnerbone", "Grumm" -> "upside_down";
                case "Toast" -> "toast";
                case "jeb_" -> "jeb_";
                default -> null;
            };
        }
        return null;
    }

    /** Keys dropped at every depth: identities, owners and names. */
    private static final Set<String> NAMING = Set.of("UUID", "uuid", "Owner", "owner", "Trusted",
            "CustomName",
            "custom_name",
            "minecraft:custom_name",
            "minecraft:item_name",
            "item_name",
            "minecraft:lore",
            "lore");

    /** The tags as sorted JSON, without the frame tags. */
    private static JsonObject json(Map<?, ?> tags, String[] frame) {
        // Keys are cast to String, so a non-string key throws ClassCastException; the byte-array
        // callers catch it.
        Map<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<?, ?> tag : tags.entrySet()) {
            sorted.put((String) tag.getKey(), tag.getValue());
        }
        for (String name : frame) {
            sorted.remove(name);
        }
        return (JsonObject) json(sorted);
    }

    /**
     * Reduces a profile to its skin URL and model; {@code null} when it has no usable textures property.
     */
    static JsonObject skin(Object profile) {
        // The first property named textures decides the result, even if its URL is missing. A null
        // here makes json omit the profile key entirely.
        if (profile instanceof Map<?, ?> tags && tags.get("properties") instanceof List<?> properties) {
            for (Object property : properties) {
                if (property instanceof Map<?, ?> named && "textures".equals(named.get("name"))
                        && named.get("value") instanceof String value) {
                    SkinTextures skin = SkinTextures.of(value);
                    if (skin.url() == null) {
                        return null;
                    }
                    JsonObject reduced = new JsonObject();
                    reduced.addProperty("skin", skin.url());
                    // SkinTextures' slim flag chooses between the slim and classic player model.
                    reduced.addProperty("model", skin.slim() ? "slim" : "classic");
                    return reduced;
                }
            }
            return null;
        }
        return null;
    }

    /** Converts read NBT values to JSON, with sorted keys and the {@link #NAMING} keys dropped. */
    static JsonElement json(Object value) {
        if (value instanceof Map<?, ?> map) {
            JsonObject object = new JsonObject();
            // Keys are sorted at every depth, giving a stable key order in the output.
            for (Map.Entry<?, ?> entry : new TreeMap<>(map).entrySet()) {
                String key = (String) entry.getKey();
                // NAMING keys are dropped at every nesting level, not only at the top.
                if (NAMING.contains(key)) {
                    continue;
                }
                /* A profile is reduced to its skin. */
                if (key.equals("profile") || key.equals("minecraft:profile")) {
                    JsonObject skin = skin(entry.getValue());
                    if (skin != null) {
                        object.add(key, skin);
                    }
                    continue;
                }
                JsonElement element = json(entry.getValue());
                // A JsonNull value removes its key from an object, but inside a list (below) it
                // stays as a null entry. For example, a NaN field is dropped, while NaN in a list
                // becomes null.
                if (element != JsonNull.INSTANCE) {
                    object.add(key, element);
                }
            }
            return object;
        }
        if (value instanceof List<?> list) {
            JsonArray array = new JsonArray();
            for (Object element : list) {
                array.add(json(element));
            }
            return array;
        }
        if (value instanceof Double d) {
            return Double.isFinite(d) ? new JsonPrimitive(d) : JsonNull.INSTANCE; // JSON has no Infinity or NaN
        }
        // Integer-valued tags arrive as Long here; only Double, Long, String and the three array
        // types are converted.
        if (value instanceof Long l) {
            return new JsonPrimitive(l);
        }
        if (value instanceof String s) {
            return new JsonPrimitive(s);
        }
        if (value instanceof int[] ints) {
            JsonArray array = new JsonArray();
            for (int i : ints) {
                array.add(i);
            }
            return array;
        }
        if (value instanceof long[] longs) {
            JsonArray array = new JsonArray();
            for (long l : longs) {
                array.add(l);
            }
            return array;
        }
        if (value instanceof byte[] bytes) {
            JsonArray array = new JsonArray();
            for (byte b : bytes) {
                array.add(b);
            }
            return array;
        }
        // Every other value type becomes JsonNull, and so is left out of objects.
        return JsonNull.INSTANCE;
    }
}
