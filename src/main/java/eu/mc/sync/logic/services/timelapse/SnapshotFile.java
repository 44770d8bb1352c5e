/*
 * Serializes a snapshot to a gzip-compressed, self-describing byte array and parses it back, and
 * also computes a SHA-256 hash over the snapshot's content. encode writes the magic, version,
 * world name, box and time, then the content section shared with the hash. decode checks the magic
 * and version through readHeader and rebuilds a Snapshot through decodeBody. contentHash sends the
 * same content bytes into a digest instead of a buffer, optionally wrapped with a surroundings
 * marker and live details. Varints and length-prefixed UTF-8 strings frame every value on both
 * sides, so each writer must mirror its reader exactly.
 */
package eu.mc.sync.logic.services.timelapse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes the standalone {@code .mcts} form of a snapshot — one self-describing gzip file per
 * snapshot.
 *
 * <p>Format (all multi-byte numbers big-endian):
 * <pre>
 * gzip( "MCTS" · version(u8) · world(u16 length + UTF-8) · minX,minY,minZ,maxX,maxY,maxZ(i32)
 *       · time(i64) · paletteSize(varint) · paletteSize×state · blockCount(varint)
 *       · blockCount×(dx,dy,dz,state)(varint) )
 * </pre>
 */
public final class SnapshotFile {

  /**
   * readHeader compares the first four decompressed bytes against MAGIC, and decode accepts only
   * VERSION, so any change to the layout also needs a new version number.
   */
  static final byte[] MAGIC = {'M', 'C', 'T', 'S'};
  static final int VERSION = 1;

  /** Ceiling on any count read from the file, to reject a corrupt header early. */
  private static final int MAX_COUNT = 50_000_000;

  private SnapshotFile() {
  }

  /** Renders a snapshot to gzipped {@code .mcts} bytes. */
  public static byte[] encode(Snapshot snapshot) {
    // The 64 KiB initial capacity is only a starting size; the buffer grows as the compressed
    // output needs.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(1 << 16);
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes, 1 << 16)) {
      DataOutputStream out = new DataOutputStream(gzip);
      out.write(MAGIC);
      out.writeByte(VERSION);
      writeUtf(out, snapshot.world());
      Box box = snapshot.box();
      out.writeInt(box.minX());
      out.writeInt(box.minY());
      out.writeInt(box.minZ());
      out.writeInt(box.maxX());
      out.writeInt(box.maxY());
      out.writeInt(box.maxZ());
      out.writeLong(snapshot.time());
      writeContent(out, snapshot);
      out.flush();
      // finish writes the remaining deflated data and the gzip trailer without closing the byte
      // buffer; calling toByteArray before this would return an incomplete gzip stream.
      gzip.finish();
    } catch (IOException e) {
      // The in-memory buffer itself does not fail, so an IOException here comes from writeUtf
      // rejecting a string longer than 65535 UTF-8 bytes. A negative varint throws
      // IllegalArgumentException from writeVarint, which passes through unchanged.
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  /** SHA-256 (hex) over the <em>content</em> encoding — palette and blocks, but not world, box or timestamp. */
  public static String contentHash(Snapshot snapshot) {
    // With -1 and no details, no prefix is written, so the hash covers only the palette and block
    // bytes.
    return contentHash(snapshot, -1L);
  }

  /**
   * Content hash that, when a surroundings time is given or live details were captured, mixes in a marker
   * byte and the surroundings time before any of the content, and the details after it. Content-only
   * snapshots pass {@code -1} ({@link #contentHash(Snapshot)}).
   */
  static String contentHash(Snapshot snapshot, long surroundingsTime) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // feeds every written byte straight into the digest
      DataOutputStream out = new DataOutputStream(new OutputStream() {
        @Override
        public void write(int b) {
          digest.update((byte) b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
          digest.update(b, off, len);
        }
      });
      // The prefix is written whenever details exist, even if surroundingsTime is still -1. So a
      // snapshot with details never hashes like a content-only one: the marker byte 2 and the
      // eight-byte time come before the content.
      if (surroundingsTime != -1L || snapshot.details() != SnapshotDetails.NONE) {
        out.writeByte(2);
        out.writeLong(surroundingsTime);
      }
      writeContent(out, snapshot);
      /* Live details are part of the hash, so a snapshot whose details differ hashes differently.
       * Content-only snapshots skip this block. */
      if (snapshot.details() != SnapshotDetails.NONE) {
        writeDetails(out, snapshot.details());
      }
      out.flush();
      StringBuilder hex = new StringBuilder(64);
      for (byte b : digest.digest()) {
        // Each digest byte is split into two nibbles, and the masks undo sign extension. For
        // example, byte 0xA3 (-93) gives (b >> 4) & 0xF = 10, which is 'a', and b & 0xF = 3, which
        // is '3'. The 32 SHA-256 bytes become 64 lowercase hex characters.
        hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException | IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The snapshot content — palette, relative block coordinates and state indexes, varint-framed — the
   * shared core of {@link #encode} and {@link #contentHash}.
   */
  private static void writeContent(DataOutputStream out, Snapshot snapshot) throws IOException {
    // Block states are written as indexes into this palette, so the palette order changes both the
    // encoded bytes and the hash.
    List<String> palette = snapshot.palette();
    writeVarint(out, palette.size());
    for (String state : palette) {
      writeUtf(out, state);
    }
    int count = snapshot.blockCount();
    writeVarint(out, count);
    for (int i = 0; i < count; i++) {
      writeVarint(out, snapshot.dx(i));
      writeVarint(out, snapshot.dy(i));
      writeVarint(out, snapshot.dz(i));
      // Each block writes four varints: dx, dy, dz and the palette index. writeVarint throws on
      // any negative value, so offsets and indexes must be zero or more.
      writeVarint(out, snapshot.state(i));
    }
  }

  /**
   * The live-world details of a hashed snapshot, in fixed order: dimension, biome palette, sections in
   * ascending key order, then the block-entity and entity JSON.
   */
  private static void writeDetails(DataOutputStream out, SnapshotDetails details) throws IOException {
    writeUtf(out, details.dimension());
    for (String biome : details.biomes()) {
      writeUtf(out, biome);
    }
    // Sorting the keys makes the hash independent of the map's iteration order.
    List<Long> keys = new ArrayList<>(details.sections().keySet());
    Collections.sort(keys);
    for (long key : keys) {
      SnapshotDetails.Extra extra = details.sections().get(key);
      out.writeLong(key);
      // A section's biome block is written only when its biomes are present. Its light data is
      // written only when skyFrom is present, and in that case lightAt and light are read as well.
      if (extra.biomes() != null) {
        for (short biome : extra.biomes()) {
          out.writeShort(biome);
        }
      }
      if (extra.skyFrom() != null) {
        out.write(extra.skyFrom());
        for (short position : extra.lightAt()) {
          out.writeShort(position);
        }
        out.write(extra.light());
      }
    }
    // The block-entity and entity JSON text is appended as raw UTF-8 with no length prefix. These
    // bytes only feed the digest and are never decoded.
    out.write(SnapshotManifest.blockEntitiesJson(details.blockEntities()).toString()
        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    out.write(SnapshotManifest.entitiesJson(details.entities()).toString()
        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /** Reads gzipped {@code .mcts} bytes back into a {@link Snapshot}. */
  public static Snapshot decode(InputStream compressed) throws IOException {
    // GZIPInputStream reads the gzip header when it is constructed, so input that is not gzip
    // fails here with an IOException before the magic is checked.
    DataInputStream in = new DataInputStream(new GZIPInputStream(compressed));
    int version = readHeader(in);
    if (version != VERSION) {
      throw new IOException("unknown .mcts version " + version);
    }
    return decodeBody(in);
  }

  /** Checks the magic and returns the version byte. */
  static int readHeader(DataInputStream in) throws IOException {
    byte[] magic = new byte[4];
    in.readFully(magic);
    if (magic[0] != MAGIC[0] || magic[1] != MAGIC[1] || magic[2] != MAGIC[2] || magic[3] != MAGIC[3]) {
      throw new IOException("not a .mcts file");
    }
    // Unsigned read, so the version is in 0..255.
    return in.readUnsignedByte();
  }

  /** Decodes the version-1 body that follows {@link #readHeader} into a {@link Snapshot}. */
  static Snapshot decodeBody(DataInputStream in) throws IOException {
    String world = readUtf(in);
    // Java evaluates arguments left to right, so the six ints land as minX, minY, minZ, maxX,
    // maxY, maxZ in the order encode wrote them.
    Box box = Box.of(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    long time = in.readLong();

    int paletteSize = readCount(in);
    List<String> palette = new ArrayList<>(paletteSize);
    for (int i = 0; i < paletteSize; i++) {
      palette.add(readUtf(in));
    }

    // four flat varints per block: dx, dy, dz, state
    int count = readCount(in);
    // readCount caps count at 50,000,000, so count * 4 is at most 200,000,000 and cannot overflow
    // an int. Block i occupies indexes 4i to 4i+3.
    int[] blocks = new int[count * 4];
    for (int i = 0; i < blocks.length; i++) {
      blocks[i] = readVarint(in);
    }
    return new Snapshot(world, box, time, palette, blocks);
  }

  /**
   * Writes 7 bits per byte, lowest bits first, and sets the high bit on every byte except the
   * last. For example, 300: 300 & 0x7F = 44, so the first byte is 0x2C | 0x80 = 0xAC; then 300 >>>
   * 7 = 2 is written as 0x02.
   */
  static void writeVarint(DataOutputStream out, int value) throws IOException {
    if (value < 0) {
      throw new IllegalArgumentException("negative varint " + value);
    }
    while ((value & ~0x7F) != 0) {
      out.writeByte((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.writeByte(value);
  }

  static int readVarint(DataInputStream in) throws IOException {
    int value = 0;
    // Shifts 0, 7, 14, 21 and 28 allow at most five bytes, enough for 32 bits. Bits from the fifth
    // byte that land above bit 31 are lost, and the value can come out negative; a sixth
    // continuation byte throws.
    for (int shift = 0; shift < 35; shift += 7) {
      int b = in.readUnsignedByte();
      value |= (b & 0x7F) << shift;
      if ((b & 0x80) == 0) {
        return value;
      }
    }
    throw new IOException("varint too long");
  }

  private static int readCount(DataInputStream in) throws IOException {
    int count = readVarint(in);
    // The bound rejects negative counts from an overlong varint. It also rejects oversized counts
    // before any list or array is allocated from them.
    if (count < 0 || count > MAX_COUNT) {
      throw new IOException("implausible count " + count);
    }
    return count;
  }

  static void writeUtf(DataOutputStream out, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    // The limit applies to encoded UTF-8 bytes, not characters, because the length prefix is an
    // unsigned 16-bit value.
    if (bytes.length > 0xFFFF) {
      throw new IOException("string too long for .mcts");
    }
    out.writeShort(bytes.length);
    out.write(bytes);
  }

  static String readUtf(DataInputStream in) throws IOException {
    // The length is read unsigned as 0..65535, matching writeUtf. A stream that ends inside the
    // string is reported as a truncated .mcts file.
    int length = in.readUnsignedShort();
    byte[] bytes = new byte[length];
    try {
      in.readFully(bytes);
    } catch (EOFException e) {
      throw new IOException("truncated .mcts file", e);
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
