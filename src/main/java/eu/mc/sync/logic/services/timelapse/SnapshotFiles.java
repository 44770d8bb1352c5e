/*
 * Manages the on-disk snapshot storage of each area. Version-1 snapshots are whole .mcts files;
 * version-2 files hold a manifest whose section bytes are deduplicated by hash in a shared
 * SectionPack. One pack handle is cached together with its area id: open replaces it when another
 * area is asked for, and close drops it. Writes and removals first go through counted, which on
 * first use deletes unreferenced files and rebuilds reference counts from every manifest the index
 * names, so that later retain and release calls stay balanced. Reads return a Loading or
 * SnapshotBundle holding raw bytes; decoding into a world is a separate step in Loading.world.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns the {@code .mcts} snapshot files and the area's {@link SectionPack}.
 */
final class SnapshotFiles {

  private final TimelapseFolder folder;
  /**
   * packArea and pack form a pair naming the single open pack and the area it belongs to; both are
   * null when no pack is open.
   */
  private String packArea;
  private SectionPack pack;

  SnapshotFiles(TimelapseFolder folder) {
    this.folder = folder;
  }

  /**
   * The file name is the decimal file time plus .mcts. removeOrphans parses names back with
   * Long.parseLong, so the two must stay in step; for example, time 123 maps to 123.mcts.
   */
  File file(String areaId, long time) {
    return new File(folder.area(areaId), time + ".mcts");
  }

  /** Reads just the manifest of a version-2 snapshot file; null when the file does not exist. */
  SnapshotManifest manifest(String areaId, long fileTime) throws IOException {
    File file = file(areaId, fileTime);
    // A missing file yields null: read turns this into an error, while forgetPlayers, remove and
    // the counting pass simply skip that file.
    if (!file.isFile()) {
      return null;
    }
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      return SnapshotManifest.decode(in);
    }
  }

  /**
   * Writes a version-2 snapshot file: deduplicates the sections against the area, replaces the ring when
   * {@code fresh} is non-null and keeps the previous ring otherwise.
   */
  SnapshotEntry write(String areaId, AreaIndex index, Snapshot snapshot, Surroundings fresh,
      SnapshotManifest.Ring kept, double coverage, String hash) throws IOException {
    // Counting first ensures the pack's reference counts already cover every existing manifest
    // before this write adds its own retains.
    SectionPack sections = counted(areaId, index);

    // all section bytes are encoded before the pack is touched
    Map<SectionHash, byte[]> stored = new LinkedHashMap<>();
    // The snapshot and the ring both put into the same map. Equal bytes get equal hashes, so a
    // shared section is stored once, and the LinkedHashMap keeps insertion order for putAll.
    List<SnapshotManifest.Ref> refs = refs(Sections.of(snapshot), sections.dictionary(), stored);

    SnapshotManifest.Ring ring = kept;
    if (fresh != null) {
      ring = ring(fresh, snapshot.box(), sections.dictionary(), stored);
    }

    SnapshotDetails details = snapshot.details();
    SnapshotManifest manifest = new SnapshotManifest(snapshot.world(), details.dimension(), snapshot.box(),
        snapshot.time(), details.gameTick(), details.biomeZoomSeed(), refs, details.blockEntities(),
        details.entities(), ring);

    // The value putAll returns is added to the manifest length in the entry's stored size below.
    long added = sections.putAll(stored);
    for (EntityData entity : details.entities()) {
      if ("minecraft:player".equals(entity.type())) {
        // The player flag is only ever set to true in this method, never cleared.
        index.setHasPlayers(true);
      }
    }

    byte[] bytes = manifest.encode();
    JsonFiles.write(file(areaId, snapshot.time()), bytes);
    // One reference is retained per hash the manifest lists. This mirrors the release loop in
    // remove and the counting pass in counted, and it happens after the manifest file has been
    // written.
    for (SectionHash one : manifest.hashes()) {
      sections.retain(one);
    }
    // The start and file time are both the snapshot time, and the stored size is the manifest
    // bytes plus what putAll reported. The final SnapshotManifest.VERSION tags the entry as
    // version 2.
    return new SnapshotEntry(snapshot.time(), snapshot.time(), snapshot.blockCount(), bytes.length + added,
        coverage, snapshot.box(), hash, SnapshotManifest.VERSION);
  }

  /**
   * Stores a fresh ring: the near snapshot's sections deduplicate like a snapshot's, the far terrain is
   * stored as one more unit.
   */
  private static SnapshotManifest.Ring ring(Surroundings fresh, Box area, AreaDictionary dictionary,
      Map<SectionHash, byte[]> stored) {
    Snapshot near = fresh.near();
    // With no near snapshot, the ring has no section references and takes its box and details from
    // the fallbacks below.
    List<SnapshotManifest.Ref> refs = near == null ? new ArrayList<>() : refs(Sections.of(near), dictionary, stored);
    SectionHash far = null;
    if (fresh.far() != null) {
      // The far terrain is encoded with area dictionary ids, like sections are. It goes into the
      // same stored map under its own hash, so it enters the pack together with the sections.
      byte[] bytes = SectionCodec.encodeFar(fresh.far().terrain(),
          ids(fresh.far().palette(), dictionary, true), ids(fresh.far().biomes(), dictionary, false));
      far = SectionHash.of(bytes);
      stored.put(far, bytes);
    }
    // Without a near snapshot, the ring box is derived from the area box and the ring radius.
    Box box = near != null ? near.box() : SurroundingsCapture.nearBox(area, fresh.radius());
    SnapshotDetails details = near == null ? SnapshotDetails.NONE : near.details();
    return new SnapshotManifest.Ring(fresh.time(), fresh.radius(), fresh.farRadius(), box, refs,
        details.blockEntities(), details.entities(), far);
  }

  /** Slices {@code sections} into stored unit bytes, each tagged with its hash, in key order. */
  private static List<SnapshotManifest.Ref> refs(Sections sections, AreaDictionary dictionary,
      Map<SectionHash, byte[]> stored) {
    // Index i of each array holds the area dictionary id of the section-local palette or biome
    // name at i.
    int[] stateIds = ids(sections.palette(), dictionary, true);
    int[] biomeIds = ids(sections.biomes(), dictionary, false);
    List<Long> keys = new ArrayList<>(sections.sections().keySet());
    // Sorting gives refs in ascending key order, so the same sections always produce the same
    // manifest.
    Collections.sort(keys);
    List<SnapshotManifest.Ref> refs = new ArrayList<>(keys.size());
    for (long key : keys) {
      byte[] bytes = SectionCodec.encode(sections.sections().get(key), stateIds, biomeIds);
      SectionHash hash = SectionHash.of(bytes);
      // Keys whose section bytes are identical share one hash and one stored entry.
      stored.put(hash, bytes);
      refs.add(new SnapshotManifest.Ref(key, hash));
    }
    return refs;
  }

  /** Maps each section-local name to its area id, in palette/biome index order. */
  private static int[] ids(List<String> names, AreaDictionary dictionary, boolean states) {
    int[] ids = new int[names.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = states ? dictionary.state(names.get(i)) : dictionary.biome(names.get(i));
    }
    return ids;
  }

  /**
   * Removes the records from the area index and, per snapshot no other record references, its file —
   * plus its section references when it is version 2. Returns how many files were deleted.
   */
  int remove(String areaId, AreaIndex index, List<SnapshotEntry> entries) throws IOException {
    // The pack is opened and counted only when at least one entry is version 2; removing only
    // version-1 entries never touches it.
    boolean packed = false;
    for (SnapshotEntry entry : entries) {
      packed |= entry.version() == SnapshotManifest.VERSION;
    }
    SectionPack sections = packed ? counted(areaId, index) : null;
    // Records are dropped from the index first, so references below sees only the remaining
    // records. A file still backing another record is kept.
    for (SnapshotEntry entry : entries) {
      index.remove(entry);
    }
    int deleted = 0;
    for (SnapshotEntry entry : entries) {
      if (index.references(entry.file())) {
        continue;
      }
      // the manifest must be read before the file delete: afterwards the section references are unreadable
      SnapshotManifest manifest = entry.version() == SnapshotManifest.VERSION
          ? manifest(areaId, entry.file()) : null;
      // Sections are released only when the delete succeeds, so a file that remains on disk keeps
      // its references counted.
      if (file(areaId, entry.file()).delete()) {
        deleted++;
        if (manifest != null) {
          for (SectionHash hash : manifest.hashes()) {
            sections.release(hash);
          }
        }
      }
    }
    // Compaction runs once, after all releases, and only when the pack itself asks for it.
    if (sections != null && sections.wantsCompaction()) {
      sections.compact();
    }
    return deleted;
  }

  /**
   * Compacts the open section pack of {@code areaId} when it is counted and holds dead bytes; returns
   * whether it did.
   */
  boolean compactNow(String areaId) throws IOException {
    // Only the cached pack is considered: a different area, an uncounted pack or a pack with zero
    // dead bytes all return false without opening anything.
    if (pack == null || !areaId.equals(packArea) || !pack.isCounted() || pack.deadBytes() == 0L) {
      return false;
    }
    pack.compact();
    return true;
  }

  /** Rewrites every version-2 manifest of the area without its player entities. */
  void forgetPlayers(String areaId, AreaIndex index) throws IOException {
    Set<Long> files = new HashSet<>();
    for (SnapshotEntry entry : index.snapshots()) {
      // Several entries can share one file, so each file is rewritten only once.
      if (entry.version() != SnapshotManifest.VERSION || !files.add(entry.file())) {
        continue;
      }
      SnapshotManifest manifest = manifest(areaId, entry.file());
      if (manifest != null) {
        // Section references and the ring are kept unchanged, so the pack's reference counts stay
        // valid after the rewrite.
        JsonFiles.write(file(areaId, entry.file()), withoutPlayers(manifest).encode());
      }
    }
  }

  /** Copy of {@code manifest} minus its player entities. */
  private static SnapshotManifest withoutPlayers(SnapshotManifest manifest) {
    List<EntityData> entities = new ArrayList<>();
    for (EntityData entity : manifest.entities()) {
      // Only the manifest's own entity list is filtered; the ring is passed through as it is.
      if (!"minecraft:player".equals(entity.type())) {
        entities.add(entity);
      }
    }
    return new SnapshotManifest(manifest.world(), manifest.dimension(), manifest.box(), manifest.time(),
        manifest.gameTick(), manifest.biomeZoomSeed(), manifest.sections(), manifest.blockEntities(),
        entities, manifest.ring());
  }

  /** Drops the section-pack handle of the given area. */
  void close(String areaId) {
    // Closing a different area than the cached one does nothing.
    if (areaId.equals(packArea)) {
      pack = null;
      packArea = null;
    }
  }

  /**
   * Reads a snapshot's file — and for version 2 its referenced sections — for a later
   * {@link Loading#world()} decode.
   */
  Loading read(String areaId, SnapshotEntry entry, long time) throws IOException {
    if (entry.version() != SnapshotManifest.VERSION) {
      // A version-1 file is kept as its compressed bytes; Loading.world decodes it later through
      // SnapshotFile.decode.
      return Loading.version1(time, Files.readAllBytes(file(areaId, entry.file()).toPath()));
    }
    SnapshotManifest manifest = manifest(areaId, entry.file());
    if (manifest == null) {
      throw new IOException("snapshot file missing");
    }
    SectionPack sections = open(areaId);
    Map<SectionHash, byte[]> stored = new HashMap<>();
    for (SectionHash hash : manifest.hashes()) {
      // Each distinct hash is fetched from the pack once, even when several section keys reference
      // it.
      if (!stored.containsKey(hash)) {
        stored.put(hash, sections.get(hash));
      }
    }
    // copies of the area dictionary's state and biome names
    return Loading.version2(time, manifest, stored,
        new ArrayList<>(sections.dictionary().states()), new ArrayList<>(sections.dictionary().biomes()));
  }

  /**
   * Reads a snapshot file as a bundle; version 2 also carries every referenced section in deflated form,
   * version 1 arrives as-is with no sections.
   */
  SnapshotBundle bundle(String areaId, SnapshotEntry entry, long time) throws IOException {
    // The file is read once. For version 2 the manifest is decoded from those same bytes, so the
    // bundle carries exactly what is on disk.
    byte[] bytes = Files.readAllBytes(file(areaId, entry.file()).toPath());
    if (entry.version() != SnapshotManifest.VERSION) {
      return SnapshotBundle.version1(time, bytes);
    }
    SnapshotManifest manifest = SnapshotManifest.decode(new ByteArrayInputStream(bytes));
    SectionPack sections = open(areaId);
    Map<SectionHash, byte[]> deflated = new LinkedHashMap<>();
    for (SectionHash hash : manifest.hashes()) {
      // Sections are kept in deflated pack form here, whereas read fetches them through get.
      if (!deflated.containsKey(hash)) {
        deflated.put(hash, sections.deflated(hash));
      }
    }
    return SnapshotBundle.version2(time, bytes, new ArrayList<>(sections.dictionary().states()),
        new ArrayList<>(sections.dictionary().biomes()), deflated);
  }

  /**
   * A snapshot read in from the disk: version 1 as its file bytes, version 2 as the manifest plus its
   * referenced section bytes. The decode ({@link #world()}) is a separate step.
   */
  static final class Loading {

    /**
     * version1 is non-null exactly for a version-1 load; manifest, sections, states and biomes are
     * set only for version 2.
     */
    private final long time;
    private final byte[] version1;
    private final SnapshotManifest manifest;
    private final Map<SectionHash, byte[]> sections;
    private final List<String> states;
    private final List<String> biomes;

    private Loading(long time, byte[] version1, SnapshotManifest manifest, Map<SectionHash, byte[]> sections,
        List<String> states, List<String> biomes) {
      this.time = time;
      this.version1 = version1;
      this.manifest = manifest;
      this.sections = sections;
      this.states = states;
      this.biomes = biomes;
    }

    static Loading version1(long time, byte[] file) {
      return new Loading(time, file, null, null, null, null);
    }

    static Loading version2(long time, SnapshotManifest manifest, Map<SectionHash, byte[]> sections,
        List<String> states, List<String> biomes) {
      return new Loading(time, null, manifest, sections, states, biomes);
    }

    /** Decodes the read file into a {@link SnapshotWorld}. */
    SnapshotWorld world() throws IOException {
      if (version1 != null) {
        return SnapshotWorld.of(SnapshotFile.decode(new ByteArrayInputStream(version1)).at(time));
      }
      SectionCodec.Names names = new SectionCodec.Names(states, biomes);
      Map<Long, Section> area = sections(names, manifest.sections());
      SnapshotManifest.Ring ring = manifest.ring();
      // A manifest without a ring gives an empty near map and a null ring box.
      Map<Long, Section> near = ring == null ? new HashMap<>() : sections(names, ring.sections());

      List<BlockEntityData> blockEntities = new ArrayList<>(manifest.blockEntities());
      List<EntityData> entities = new ArrayList<>(manifest.entities());
      FarTerrain far = null;
      if (ring != null) {
        // The ring's block entities and entities are appended after the area's own, giving one
        // combined list of each.
        blockEntities.addAll(ring.blockEntities());
        entities.addAll(ring.entities());
        if (ring.far() != null) {
          far = SectionCodec.decodeFar(sections.get(ring.far()), names);
        }
      }
      return new SnapshotWorld(manifest.world(), manifest.dimension(), time, manifest.gameTick(),
          manifest.biomeZoomSeed(), manifest.box(), ring == null ? null : ring.box(),
          names.palette(), names.biomes(), area, near, blockEntities, entities, far);
    }

    private Map<Long, Section> sections(SectionCodec.Names names, List<SnapshotManifest.Ref> refs)
        throws IOException {
      // decoded ensures each distinct hash is decoded only once. Keys that share a hash receive
      // the same Section instance.
      Map<Long, Section> loaded = new HashMap<>();
      Map<SectionHash, Section> decoded = new HashMap<>();
      for (SnapshotManifest.Ref ref : refs) {
        Section section = decoded.get(ref.hash());
        if (section == null) {
          section = SectionCodec.decode(sections.get(ref.hash()), names);
          decoded.put(ref.hash(), section);
        }
        loaded.put(ref.key(), section);
      }
      return loaded;
    }
  }

  private SectionPack open(String areaId) throws IOException {
    if (pack == null || !areaId.equals(packArea)) {
      // Both fields are cleared before SectionPack.open, so if opening throws, no stale area name
      // is left paired with a pack.
      pack = null;
      packArea = null;
      pack = SectionPack.open(folder.area(areaId));
      packArea = areaId;
    }
    return pack;
  }

  /**
   * Opens the pack and, when its reference counts are not yet counted, performs the one-time count pass:
   * files the area index does not reference are deleted first, then the sections of every referenced
   * version-2 manifest are retained.
   */
  private SectionPack counted(String areaId, AreaIndex index) throws IOException {
    SectionPack sections = open(areaId);
    // The count pass runs only while the pack reports itself uncounted; markCounted at the end
    // prevents it from running again.
    if (!sections.isCounted()) {
      // Orphan files are deleted before counting, so their sections are never retained.
      removeOrphans(areaId, index);
      Set<Long> files = new HashSet<>();
      for (SnapshotEntry entry : index.snapshots()) {
        if (entry.version() != SnapshotManifest.VERSION || !files.add(entry.file())) {
          continue;
        }
        SnapshotManifest manifest = manifest(areaId, entry.file());
        if (manifest != null) {
          for (SectionHash hash : manifest.hashes()) {
            sections.retain(hash);
          }
        }
      }
      sections.markCounted();
    }
    return sections;
  }

  /** Deletes {@code .mcts} files the area index does not reference, plus a compaction's leftover. */
  private void removeOrphans(String areaId, AreaIndex index) {
    Set<Long> named = new HashSet<>();
    for (SnapshotEntry entry : index.snapshots()) {
      named.add(entry.file());
    }
    // listFiles returns null when the folder is missing or cannot be listed; in that case nothing
    // is deleted.
    File[] files = folder.area(areaId).listFiles();
    if (files == null) {
      return;
    }
    String suffix = ".mcts";
    for (File file : files) {
      String name = file.getName();
      // Any leftover compaction output is always removed here.
      if (name.equals("sections.pack.new")) {
        file.delete();
      } else if (name.endsWith(suffix)) {
        try {
          // The suffix is stripped and the rest is parsed as the file time; for example, 123.mcts
          // gives 123. The file is deleted unless some index entry names that time.
          if (!named.contains(Long.parseLong(name.substring(0, name.length() - suffix.length())))) {
            file.delete();
          }
        } catch (NumberFormatException ignored) {
          // not a snapshot file name
        }
      }
    }
  }
}
