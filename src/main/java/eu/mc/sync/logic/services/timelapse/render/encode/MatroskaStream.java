/*
 * Builds the byte pieces of a streamable Matroska file carrying raw RGBA video. head is written
 * once. After it come cluster pieces, and for each frame blockStart, the frame's body and
 * blockEnd; fits tells when a frame's offset needs a new cluster. Every element size is an
 * eight-byte varint and every number takes eight bytes, so header lengths are fixed and a group's
 * size is known before its body is written. The segment and the clusters carry the unknown size,
 * so no written byte has to be patched later.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the bytes of a Matroska stream with one uncompressed video track. Only the part of the
 * format the encoder needs: every element is written by hand.
 */
final class MatroskaStream {
  /** The deltas are signed 16 bit milliseconds; past them the encoder opens a new cluster. */
  static final int MAX_RELATIVE = 0x7FFF;

  /** An eight-byte element size with all value bits set: the size is unknown. */
  private static final byte[] UNKNOWN = {1, -1, -1, -1, -1, -1, -1, -1};

  private static final int EBML = 0x1A45DFA3;
  private static final int SEGMENT = 0x18538067;
  private static final int INFO = 0x1549A966;
  private static final int TIMESTAMP_SCALE = 0x2AD7B1;
  private static final int MUXING_APP = 0x4D80;
  private static final int WRITING_APP = 0x5741;
  private static final int TRACKS = 0x1654AE6B;
  private static final int TRACK_ENTRY = 0xAE;
  private static final int TRACK_NUMBER = 0xD7;
  private static final int TRACK_UID = 0x73C5;
  private static final int TRACK_TYPE = 0x83;
  private static final int CODEC_ID = 0x86;
  private static final int VIDEO = 0xE0;
  private static final int PIXEL_WIDTH = 0xB0;
  private static final int PIXEL_HEIGHT = 0xBA;
  private static final int UNCOMPRESSED_FOURCC = 0x2EB524;
  private static final int CLUSTER = 0x1F43B675;
  private static final int TIMESTAMP = 0xE7;
  private static final int BLOCK_GROUP = 0xA0;
  private static final int BLOCK = 0xA1;
  private static final int BLOCK_DURATION = 0x9B;

  /** Widths of a one-byte element id, of an element size and of a number payload. */
  private static final int ID = 1;
  private static final int SIZE = 8;
  private static final int NUMBER = 8;
  /** Track number varint (1) + relative timestamp (2) + flags (1). */
  private static final int BLOCK_HEAD = 4;

  private MatroskaStream() {}

  /** EBML header, Segment, Info with a millisecond scale, and the one V_UNCOMPRESSED track. */
  static byte[] head(int width, int height) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Each child is an id, an eight-byte size and a payload; numbers always take eight bytes,
    // which the EBMLMaxSizeLength of 8 allows.
    out.writeBytes(
        element(
            EBML,
            concat(
                number(0x4286, 1), // EBMLVersion
                number(0x42F7, 1), // EBMLReadVersion
                number(0x42F2, 4), // EBMLMaxIDLength
                number(0x42F3, NUMBER), // EBMLMaxSizeLength
                text(0x4282, "matroska"), // DocType
                number(0x4287, 4), // DocTypeVersion
                number(0x4285, 2)))); // DocTypeReadVersion
    // The length of a live stream is not known before its end, so the segment has an unknown size.
    out.writeBytes(id(SEGMENT));
    out.writeBytes(UNKNOWN);
    out.writeBytes(
        element(
            INFO,
            concat(
                number(TIMESTAMP_SCALE, 1_000_000), // one unit per millisecond
                text(MUXING_APP, "mc-sync"),
                text(WRITING_APP, "mc-sync"))));
    // The track declares RGBA through its fourcc, so the block bodies are read with four bytes per
    // pixel.
    byte[] video =
        concat(number(PIXEL_WIDTH, width), number(PIXEL_HEIGHT, height), text(UNCOMPRESSED_FOURCC, "RGBA"));
    out.writeBytes(
        element(
            TRACKS,
            element(
                TRACK_ENTRY,
                concat(
                    number(TRACK_NUMBER, 1),
                    number(TRACK_UID, 1),
                    number(TRACK_TYPE, 1), // video
                    text(CODEC_ID, "V_UNCOMPRESSED"),
                    element(VIDEO, video)))));
    return out.toByteArray();
  }

  /** Whether an instant fits a cluster opened at the given base, by the range of the block delta. */
  static boolean fits(long cluster, long millis) {
    // Example: for a cluster at 1000, the instant 33767 fits (delta 32767) and 33768 does not.
    return millis - cluster <= MAX_RELATIVE;
  }

  /** A cluster of unknown size starting at the given time. */
  static byte[] cluster(long millis) {
    // The cluster timestamp is the absolute base to which every block's relative delta is added.
    return concat(id(CLUSTER), UNKNOWN, number(TIMESTAMP, millis));
  }

  /**
   * The headers of a block group and of its block, written before the block's body. The size of
   * the group includes the BlockDuration that follows the body.
   */
  static byte[] blockStart(int size, int relative) {
    // Example: a 100-byte body gives a block of 104 bytes and a group of 9 + 104 + 17 = 130 bytes.
    long block = BLOCK_HEAD + size;
    long group = ID + SIZE + block + ID + SIZE + NUMBER; // BlockGroup over Block and BlockDuration
    // Exactly 22 bytes (1 + 8 + 1 + 8 + 4); the body and then blockEnd follow directly.
    return ByteBuffer.allocate(ID + SIZE + ID + SIZE + BLOCK_HEAD)
        .put((byte) BLOCK_GROUP)
        .put(size(group))
        .put((byte) BLOCK)
        .put(size(block))
        .put((byte) 0x81) // track number 1, varint
        .putShort((short) relative) // signed relative timestamp
        .put((byte) 0) // flags: no lacing
        .array();
  }

  /** The duration that follows the body of the block it belongs to, in the same millisecond units. */
  static byte[] blockEnd(int millis) {
    // Always 17 bytes (a one-byte id, an eight-byte size and an eight-byte value), which matches
    // the trailing part counted into the group size by blockStart.
    return number(BLOCK_DURATION, millis);
  }

  private static byte[] element(int id, byte[] payload) {
    return concat(id(id), size(payload.length), payload);
  }

  /**
   * Always writes eight payload bytes, even for small values, which keeps element lengths fixed.
   */
  private static byte[] number(int id, long value) {
    return element(id, ByteBuffer.allocate(NUMBER).putLong(value).array());
  }

  private static byte[] text(int id, String value) {
    return element(id, value.getBytes(StandardCharsets.US_ASCII));
  }

  private static byte[] id(int id) {
    // The byte count comes from the highest non-zero byte. For example, 0x4D80 has 16 leading zero
    // bits, so 4 - 2 = 2 bytes, and 0xAE has 24, so 1 byte.
    int length = 4 - Integer.numberOfLeadingZeros(id) / 8;
    byte[] bytes = new byte[length];
    for (int index = 0; index < length; index++) {
      // Bytes are written most significant first, so the length marker in an id's top bits comes
      // first.
      bytes[index] = (byte) (id >>> (8 * (length - 1 - index)));
    }
    return bytes;
  }

  /** An element size as an eight-byte varint. */
  private static byte[] size(long length) {
    // A big-endian long whose top byte is then overwritten, so only lengths below 2^56 survive.
    byte[] bytes = ByteBuffer.allocate(SIZE).putLong(length).array();
    bytes[0] = 1; // 0b0000_0001 marks eight bytes; the rest holds 56 bits of length
    return bytes;
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.writeBytes(part);
    }
    return out.toByteArray();
  }
}
