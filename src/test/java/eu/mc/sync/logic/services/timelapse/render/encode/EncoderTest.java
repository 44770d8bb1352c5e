/*
 * Tests of Encoder: gif loops forever keeps one bit alpha and carries the delay remainder; opaque
 * gif has no transparent entry; apng holds three frames each decodable; zip stores one png per shot
 * and the manifest last; mp4 and webm hold the last picture its full time; sheet tiles the shots in
 * order.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each own-code format written from three frames through Encoder and read back. */
class EncoderTest {
    /**
     * Frames are 160 by 90 pixels, so the transparent left quarter covers columns 0 to 39; probes
     * at column 2 land inside it and probes at column W / 2 = 80 land in the coloured part.
     */
    private static final int W = 160, H = 90;
    /**
     * One opaque colour per frame, in frame order; the tests compare decoded pixels against these
     * exact ARGB values, so any colour loss in an encoder shows up as a failure.
     */
    private static final int[] COLOURS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
    /**
     * Snapshots and frames are one day apart in milliseconds; the same times are given to the plan
     * and to each sink.add call.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Each test gets a fresh folder, so the check for a leftover .part file only sees this test's
     * own output.
     */
    @TempDir
    Path dir;

    /** Three frames of one colour each; the left quarter is transparent. */
    private Path write(OutputFormat format, String settings) throws Exception {
        // Uses VideoSupport.NONE; only the mp4 and webm test builds an Encoder with configured
        // video support and calls the three-argument overload itself.
        return write(new Encoder(VideoSupport.NONE), format, settings);
    }

    /**
     * Parses the settings, plans three snapshots, streams three frames into the encoder's sink and
     * returns the finished file after checking that no partial file is left beside it.
     */
    private Path write(Encoder encoder, OutputFormat format, String settings) throws Exception {
        // The settings text uses unquoted keys and single quotes, which Gson's parser accepts.
        RenderJobSettings parsed = RenderJobSettings.parse(JsonParser.parseString(settings));
        // Three snapshots at 0, one day and two days, matching the times passed to sink.add below.
        List<SnapshotRef> snapshots = List.of(new SnapshotRef(0, false, 1), new SnapshotRef(DAY, false, 1),
                new SnapshotRef(2 * DAY, false, 1));
        FramePlan plan = FramePlan.of(snapshots, parsed, List.of());
        // The output name comes from the enum constant, so GIF writes result.gif and SHEET writes
        // result.sheet.
        Path out = dir.resolve("result." + format.name().toLowerCase());
        // The try block closes the sink even when writing or an assertion fails.
        try (FrameSink sink = encoder.open(parsed, format, plan, out, null)) {
            for (int i = 0; i < 3; i++) {
                int[] argb = new int[W * H];
                for (int p = 0; p < argb.length; p++) {
                    // Column is p % W, so for example p = 161 is column 1 and gets 0, fully
                    // transparent, while p = 200 is column 40 and gets the frame colour.
                    argb[p] = p % W < W / 4 ? 0 : COLOURS[i];
                }
                sink.add(argb, i * DAY);
            }
            // finish is called explicitly before the try block closes the sink.
            sink.finish();
        }
        assertTrue(Files.isRegularFile(out));
        // For result.gif this checks that result.gif.part does not exist.
        assertTrue(Files.notExists(dir.resolve(out.getFileName() + ".part")));
        return out;
    }

    /**
     * Fixed pacing of 55 ms a frame with no hold on the last one and no date label; only the
     * background type varies between callers.
     */
    private static String settings(String background) {
        return "{size:{width:" + W + ",height:" + H + "},frameMillis:55,holdLastMillis:0,dateLabel:false,"
                + "background:{type:'" + background + "'}}";
    }

    @Test
    void gifLoopsForeverKeepsOneBitAlphaAndCarriesTheDelayRemainder() throws Exception {
        Path gif = write(OutputFormat.GIF, settings("transparent"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif.toFile())) {
            reader.setInput(in);
            // Passing true makes the reader scan the whole stream to count frames.
            assertEquals(3, reader.getNumImages(true));
            List<Integer> delays = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                BufferedImage frame = reader.read(i);
                assertEquals(COLOURS[i], frame.getRGB(W / 2, H / 2));
                // The top byte is alpha, so 0 means the pixel in the left quarter stayed
                // transparent.
                assertEquals(0, frame.getRGB(2, H / 2) >>> 24);
                IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
                assertEquals("TRUE", control.getAttribute("transparentColorFlag"));
                // GIF delays are in hundredths of a second, so 55 ms is 5.5 hundredths and cannot
                // be stored exactly.
                delays.add(Integer.parseInt(control.getAttribute("delayTime")));
                // The looping extension is checked only on the first frame's metadata.
                if (i == 0) {
                    IIOMetadataNode loop = (IIOMetadataNode) tree.getElementsByTagName("ApplicationExtension").item(0);
                    assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
                    // In the NETSCAPE block, sub-block id 1 is followed by a little-endian loop
                    // count, here 0, which means loop forever.
                    assertArrayEquals(new byte[] {1, 0, 0}, (byte[]) loop.getUserObject());
                }
            }
            // 55 ms each: 5 (5 carried), 6, 5 hundredths
            assertEquals(List.of(5, 6, 5), delays);
        }
    }

    @Test
    void opaqueGifHasNoTransparentEntry() throws Exception {
        // With a sky background the assertions below expect the transparent quarter to read back
        // as opaque black.
        Path gif = write(OutputFormat.GIF, settings("sky"));
        BufferedImage first = ImageIO.read(gif.toFile());
        assertEquals(0xFF000000, first.getRGB(2, H / 2));
        assertEquals(COLOURS[0], first.getRGB(W / 2, H / 2));
    }

    @Test
    void apngHoldsThreeFramesEachDecodable() throws Exception {
        // The APNG is walked chunk by chunk by hand, because ImageIO decodes only its first frame.
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(write(OutputFormat.APNG, settings("transparent"))));
        // Skips the eight-byte PNG signature before the first chunk.
        file.position(ApngSequence.SIGNATURE.length);
        byte[] ihdr = null;
        int declared = -1;
        List<ByteArrayOutputStream> frames = new ArrayList<>();
        // A chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, so at least 12
        // bytes remain for any chunk, even one with empty data.
        while (file.remaining() >= 12) {
            byte[] type = new byte[4];
            byte[] data = new byte[file.getInt()];
            // The trailing getInt skips the CRC without checking it.
            file.get(type).get(data).getInt();
            switch (new String(type, StandardCharsets.US_ASCII)) {
                case "IHDR" -> ihdr = data;
                // The first field of acTL is the number of frames the animation declares.
                case "acTL" -> declared = ByteBuffer.wrap(data).getInt();
                // Each fcTL opens a new frame buffer; the first frame's data then arrives in IDAT
                // and later frames' data in fdAT.
                case "fcTL" -> frames.add(new ByteArrayOutputStream());
                case "IDAT" -> frames.getLast().write(data);
                // fdAT data starts with a 4-byte sequence number, which is dropped so the rest
                // matches plain IDAT content.
                case "fdAT" -> frames.getLast().write(data, 4, data.length - 4);
                default -> { }
            }
        }
        assertEquals(3, declared);
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            // Each frame's data is wrapped into a still PNG with the shared header so ImageIO can
            // decode it alone.
            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(png(ihdr, frames.get(i).toByteArray())));
            assertEquals(COLOURS[i], frame.getRGB(W / 2, H / 2));
            assertEquals(0, frame.getRGB(2, H / 2) >>> 24);
        }
    }

    @Test
    void zipStoresOnePngPerShotAndTheManifestLast() throws Exception {
        Path zip = write(OutputFormat.ZIP, settings("sky"));
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
                // Reads only the current entry's bytes.
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".png")) {
                    // Frame PNGs are stored, not deflated.
                    assertEquals(ZipEntry.STORED, entry.getMethod());
                    BufferedImage frame = ImageIO.read(new ByteArrayInputStream(bytes));
                    // The name was added just before, so names.size() - 1 is this entry's index;
                    // frame-001.png is index 0 and must be COLOURS[0].
                    assertEquals(COLOURS[names.size() - 1], frame.getRGB(W / 2, H / 2));
                } else {
                    // split drops trailing empty strings, so a final newline in the manifest does
                    // not add a fifth line.
                    assertEquals(4, new String(bytes, StandardCharsets.UTF_8).split("\n").length);
                }
            }
        }
        assertEquals(List.of("frame-001.png", "frame-002.png", "frame-003.png", ZipSequence.INFO), names);
    }

    @Test
    void mp4AndWebmHoldTheLastPictureItsFullTime() throws Exception {
        // assumeTrue skips the test rather than failing it when webm output is not available.
        VideoSupport video = VideoSupport.configure("auto", 0, false, dir);
        assumeTrue(video.available().webm(), "no ffmpeg");
        for (OutputFormat format : List.of(OutputFormat.MP4, OutputFormat.WEBM)) {
            // The default pacing: 400 ms a shot, and the last one 2000 ms longer.
            Path out = write(new Encoder(video), format, "{size:{width:" + W + ",height:" + H + "},dateLabel:false}");
            // ffprobe must be on the PATH; it prints only the container duration in seconds, with
            // no key.
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", out.toString()).start();
            // Three shots of 400 ms plus 2000 ms extra on the last give 3 × 400 + 2000 = 3200 ms,
            // printed as 3.200000.
            assertEquals("3.200000", new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip(),
                    format.name());
        }
    }

    @Test
    void sheetTilesTheShotsInOrder() throws Exception {
        BufferedImage sheet;
        try (InputStream in = Files.newInputStream(write(OutputFormat.SHEET, settings("sky")))) {
            sheet = ImageIO.read(in);
        }
        // The expected layout is computed by the same code the encoder uses, so tile positions and
        // sizes need not be known here.
        SheetSequence.Layout layout = SheetSequence.Layout.of(3, W, H);
        assertNotNull(sheet);
        assertEquals(layout.width(), sheet.getWidth());
        for (int i = 0; i < 3; i++) {
            // Probes three quarters across and halfway down each tile, clear of the left quarter
            // that has no frame colour.
            int x = layout.x(i) + layout.tileWidth() * 3 / 4, y = layout.y(i) + layout.tileHeight() / 2;
            assertEquals(COLOURS[i], sheet.getRGB(x, y));
        }
    }

    /** A still PNG from the animation's header and one frame's image data. */
    private static byte[] png(byte[] ihdr, byte[] idat) throws Exception {
        // Rebuilds a minimal still PNG: signature, header, one image-data chunk and an empty end
        // chunk.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ApngSequence.SIGNATURE);
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes one PNG chunk: big-endian length, type, data, then a CRC-32 taken over the type and
     * data only.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        // The CRC is unsigned 32-bit; the int cast keeps its low 32 bits, which is exactly the
        // four bytes written.
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
