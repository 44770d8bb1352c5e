/*
 * Turns a version two snapshot's metadata into a gzip-compressed binary stream and back. The
 * stream holds the magic, a version byte, world and dimension strings, the box, three longs, the
 * section references, the block entities and entities as length-prefixed JSON, and an optional
 * ring of surroundings guarded by a presence flag. encode and decodeBody must keep exactly the
 * same field order, so a change to one needs the same change in the other. hashes() gathers every
 * content hash the manifest points at, including the ring sections and the far hash.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The manifest of a version two snapshot: its metadata, section hash references and optional surroundings. */
record SnapshotManifest(String world, String dimension, Box box, long time, long gameTick, long biomeZoomSeed,
        List<Ref> sections, List<BlockEntityData> blockEntities, List<EntityData> entities, Ring ring) {

    /**
     * Written as a single byte right after the magic; decode rejects any other value, and
     * SnapshotStore compares entry versions against it to pick the manifest path.
     */
    static final int VERSION = 2;

    /**
     * Upper bound checked before a JSON byte array is allocated: 64 × 1024 × 1024 = 67,108,864
     * bytes.
     */
    private static final int MAX_JSON = 64 * 1024 * 1024;
    /**
     * Upper bound on a reference count, checked in readRefs before the list is sized: 1,048,576
     * entries.
     */
    private static final int MAX_SECTIONS = 1_048_576;

    /**
     * Pairs a section key with its content hash; only the three coordinates behind the key are
     * stored, and readRefs rebuilds the key with Section.key.
     */
    record Ref(long key, SectionHash hash) {
    }

    /** The surroundings stored with a snapshot: their sections, block entities, entities and far hash. */
    record Ring(long time, int radius, int farRadius, Box box, List<Ref> sections,
            List<BlockEntityData> blockEntities, List<EntityData> entities, SectionHash far) {
    }

    /**
     * Order is the main sections, then the ring sections, then the far hash; nothing is
     * deduplicated, so a hash used twice appears twice.
     */
    List<SectionHash> hashes() {
        List<SectionHash> hashes = new ArrayList<>();
        for (Ref ref : sections) {
            hashes.add(ref.hash());
        }
        if (ring != null) {
            for (Ref ref : ring.sections()) {
                hashes.add(ref.hash());
            }
            if (ring.far() != null) {
                hashes.add(ring.far());
            }
        }
        return hashes;
    }

    /**
     * Encodes into memory, so an IOException is not expected and is rethrown unchecked as
     * IllegalStateException rather than declared.
     */
    byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 * 1024);
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes, 65536)) {
            DataOutputStream out = new DataOutputStream(gzip);
            out.write(SnapshotFile.MAGIC);
            out.writeByte(VERSION);
            SnapshotFile.writeUtf(out, world);
            SnapshotFile.writeUtf(out, dimension);
            writeBox(out, box);
            out.writeLong(time);
            out.writeLong(gameTick);
            out.writeLong(biomeZoomSeed);
            writeRefs(out, sections);
            writeJson(out, blockEntitiesJson(blockEntities));
            writeJson(out, entitiesJson(entities));
            // Presence flag for the ring; decodeBody reads the same boolean before it decides
            // whether any ring fields follow.
            out.writeBoolean(ring != null);
            if (ring != null) {
                out.writeLong(ring.time());
                SnapshotFile.writeVarint(out, ring.radius());
                SnapshotFile.writeVarint(out, ring.farRadius());
                writeBox(out, ring.box());
                writeRefs(out, ring.sections());
                writeJson(out, blockEntitiesJson(ring.blockEntities()));
                writeJson(out, entitiesJson(ring.entities()));
                // Second presence flag, for the far hash inside the ring.
                out.writeBoolean(ring.far() != null);
                if (ring.far() != null) {
                    writeHash(out, ring.far());
                }
            }
            // flush moves buffered bytes from the DataOutputStream into gzip, and finish writes
            // the gzip trailer; without both, toByteArray would return a truncated stream.
            out.flush();
            gzip.finish();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads a complete manifest of a {@code .mcts} file of version two. */
    static SnapshotManifest decode(InputStream compressed) throws IOException {
        // The caller keeps ownership of the compressed stream; nothing here closes it.
        DataInputStream in = new DataInputStream(new GZIPInputStream(compressed));
        if (SnapshotFile.readHeader(in) != VERSION) {
            throw new IOException("not a .mcts file of version " + VERSION);
        }
        return decodeBody(in);
    }

    /** Reads the manifest fields; the header has already been consumed and checked. */
    static SnapshotManifest decodeBody(DataInputStream in) throws IOException {
        // Reads in exactly the order encode writes; a mismatch would shift every later field and
        // usually end in a damaged JSON or implausible count error.
        String world = SnapshotFile.readUtf(in);
        String dimension = SnapshotFile.readUtf(in);
        Box box = readBox(in);
        long time = in.readLong();
        long gameTick = in.readLong();
        long biomeZoomSeed = in.readLong();
        List<Ref> sections = readRefs(in);
        List<BlockEntityData> blockEntities = blockEntities(readJson(in));
        List<EntityData> entities = entities(readJson(in));
        Ring ring = null;
        if (in.readBoolean()) {
            long ringTime = in.readLong();
            int radius = SnapshotFile.readVarint(in);
            int farRadius = SnapshotFile.readVarint(in);
            Box ringBox = readBox(in);
            List<Ref> ringSections = readRefs(in);
            List<BlockEntityData> ringBlockEntities = blockEntities(readJson(in));
            List<EntityData> ringEntities = entities(readJson(in));
            // High long first, then low, matching writeHash.
            SectionHash far = in.readBoolean() ? new SectionHash(in.readLong(), in.readLong()) : null;
            ring = new Ring(ringTime, radius, farRadius, ringBox, ringSections, ringBlockEntities, ringEntities, far);
        }
        return new SnapshotManifest(world, dimension, box, time, gameTick, biomeZoomSeed, sections, blockEntities,
                entities, ring);
    }

    /**
     * Six big-endian ints, min corner then max corner; readBox hands them to Box.of in the same
     * order.
     */
    private static void writeBox(DataOutputStream out, Box box) throws IOException {
        out.writeInt(box.minX());
        out.writeInt(box.minY());
        out.writeInt(box.minZ());
        out.writeInt(box.maxX());
        out.writeInt(box.maxY());
        out.writeInt(box.maxZ());
    }

    private static Box readBox(DataInputStream in) throws IOException {
        return Box.of(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    /**
     * Writes a varint count, then per reference the coordinates unpacked from the key, each passed
     * through SectionCodec.zigzag before the varint, then 16 hash bytes.
     */
    private static void writeRefs(DataOutputStream out, List<Ref> refs) throws IOException {
        SnapshotFile.writeVarint(out, refs.size());
        for (Ref ref : refs) {
            SnapshotFile.writeVarint(out, SectionCodec.zigzag(Section.sectionX(ref.key())));
            SnapshotFile.writeVarint(out, SectionCodec.zigzag(Section.sectionY(ref.key())));
            SnapshotFile.writeVarint(out, SectionCodec.zigzag(Section.sectionZ(ref.key())));
            writeHash(out, ref.hash());
        }
    }

    private static List<Ref> readRefs(DataInputStream in) throws IOException {
        int count = SnapshotFile.readVarint(in);
        // The check comes before the ArrayList allocation, so a corrupt count cannot request a
        // huge list.
        if (count > MAX_SECTIONS) {
            throw new IOException("implausible count " + count);
        }
        List<Ref> refs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int x = SectionCodec.unzigzag(SnapshotFile.readVarint(in));
            int y = SectionCodec.unzigzag(SnapshotFile.readVarint(in));
            int z = SectionCodec.unzigzag(SnapshotFile.readVarint(in));
            refs.add(new Ref(Section.key(x, y, z), new SectionHash(in.readLong(), in.readLong())));
        }
        return refs;
    }

    private static void writeHash(DataOutputStream out, SectionHash hash) throws IOException {
        out.writeLong(hash.high());
        out.writeLong(hash.low());
    }

    /**
     * The length prefix is the UTF-8 byte count, not the character count; an empty array becomes
     * the int 2 followed by the two bytes of "[]".
     */
    private static void writeJson(DataOutputStream out, JsonArray json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Valid JSON that is not an array reads as an empty array, and any parser failure is wrapped
     * as an IOException, so callers handle one checked exception for corrupt data.
     */
    private static JsonArray readJson(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_JSON) {
            throw new IOException("implausible length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        try {
            JsonElement json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            return json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            throw new IOException("damaged json", e);
        }
    }

    /**
     * The keys x, y, z, type and data written here are the ones blockEntities reads back.
     */
    static JsonArray blockEntitiesJson(List<BlockEntityData> list) {
        JsonArray array = new JsonArray();
        for (BlockEntityData entity : list) {
            JsonObject json = new JsonObject();
            json.addProperty("x", entity.x());
            json.addProperty("y", entity.y());
            json.addProperty("z", entity.z());
            json.addProperty("type", entity.type());
            json.add("data", entity.data());
            array.add(json);
        }
        return array;
    }

    /**
     * Mirror of blockEntitiesJson for entities, adding yaw and pitch; the entities method reads
     * these keys back.
     */
    static JsonArray entitiesJson(List<EntityData> list) {
        JsonArray array = new JsonArray();
        for (EntityData entity : list) {
            JsonObject json = new JsonObject();
            json.addProperty("type", entity.type());
            json.addProperty("x", entity.x());
            json.addProperty("y", entity.y());
            json.addProperty("z", entity.z());
            json.addProperty("yaw", entity.yaw());
            json.addProperty("pitch", entity.pitch());
            json.add("data", entity.data());
            array.add(json);
        }
        return array;
    }

    /**
     * Elements that are not objects are skipped; missing coordinates default to 0 and a missing
     * type to the empty string, and whole numbers are cast down to int.
     */
    private static List<BlockEntityData> blockEntities(JsonArray array) {
        List<BlockEntityData> list = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonObject()) {
                JsonObject json = element.getAsJsonObject();
                list.add(new BlockEntityData((int) TimelapseJson.whole(json, "x", 0), (int) TimelapseJson.whole(json, "y", 0),
                        (int) TimelapseJson.whole(json, "z", 0), TimelapseJson.text(json, "type", ""), data(json)));
            }
        }
        return list;
    }

    /**
     * Positions stay doubles, while yaw and pitch are narrowed to float to fit EntityData.
     */
    private static List<EntityData> entities(JsonArray array) {
        List<EntityData> list = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonObject()) {
                JsonObject json = element.getAsJsonObject();
                list.add(new EntityData(TimelapseJson.text(json, "type", ""), TimelapseJson.number(json, "x", 0),
                        TimelapseJson.number(json, "y", 0), TimelapseJson.number(json, "z", 0),
                        (float) TimelapseJson.number(json, "yaw", 0), (float) TimelapseJson.number(json, "pitch", 0), data(json)));
            }
        }
        return list;
    }

    /**
     * A missing or non-object data field becomes a new empty object, so decoded records never
     * carry null data.
     */
    private static JsonObject data(JsonObject json) {
        JsonElement data = json.get("data");
        return data == null || !data.isJsonObject() ? new JsonObject() : data.getAsJsonObject();
    }
}
