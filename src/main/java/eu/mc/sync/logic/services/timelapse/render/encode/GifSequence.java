/*
 * Streams an animated GIF to the output file one frame at a time through the JDK's ImageIO "gif"
 * writer, which builds each frame's palette itself. The first frame carries the NETSCAPE2.0
 * extension that makes the animation loop forever. GIF delays are whole hundredths of a second,
 * so each frame's delay is rounded down and the lost milliseconds are carried into the next frame,
 * keeping the total time right. With transparency every pixel becomes fully opaque or fully
 * transparent (GIF has one transparent palette entry, no alpha) and each frame clears the last;
 * without it the alpha channel is dropped. finish ends the sequence and commits the file, close
 * releases the stream and the OutputFile whether or not finish ran.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * <b>Animated GIF</b>, looping forever, 256 colours per frame, 1-bit transparency when asked.
 */
final class GifSequence implements Sink {
    /** The largest GIF delay, in hundredths of a second (16 bits). */
    static final int MAX_DELAY = 65535;
    /** Alpha from which a pixel counts as opaque in a transparent GIF. */
    static final int OPAQUE_FROM = 128;

    private static final String FORMAT = "javax_imageio_gif_image_1.0";

    private final OutputFile file;
    private final boolean transparent;
    private final ImageWriter writer;
    private final ImageOutputStream out;
    /** Frames written so far; only the first one carries the loop extension. */
    private int count;
    /** Milliseconds not yet shown because earlier delays were rounded down to hundredths. */
    private int carried;

    GifSequence(OutputFile file, boolean transparent) throws EncodeException {
        this.file = file;
        this.transparent = transparent;
        ImageWriter openedWriter = null;
        ImageOutputStream openedOut = null;
        try {
            openedWriter = ImageIO.getImageWritersByFormatName("gif").next();
            openedOut = new FileImageOutputStream(file.path().toFile());
            openedWriter.setOutput(openedOut);
            // No stream metadata: every frame brings its own colour table.
            openedWriter.prepareWriteSequence(null);
        } catch (IOException | RuntimeException e) {
            if (openedWriter != null) {
                openedWriter.dispose();
            }
            if (openedOut != null) {
                try {
                    openedOut.close();
                } catch (IOException ignored) {
                    // The output file is released regardless.
                }
            }
            // The caller never receives a sink when opening fails, so the OutputFile is released
            // here before the error propagates.
            file.close();
            throw new EncodeException("encode_failed", "GIF not writable: " + e.getMessage(), e);
        }
        this.writer = openedWriter;
        this.out = openedOut;
    }

    @Override
    public void add(BufferedImage picture, int durationMillis) throws EncodeException {
        // Crossfades add many pictures per frame; a cancelled job stops between them.
        EncodeException.stopIfCancelled();
        BufferedImage image = transparent ? bitmask(picture) : opaque(picture);
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(FORMAT);
            IIOMetadataNode control = child(root, "GraphicControlExtension");
            control.setAttribute("delayTime", Integer.toString(delay(durationMillis)));
            // A transparent frame has to clear the one before it, or that one shows through its
            // holes; opaque frames cover everything anyway.
            control.setAttribute("disposalMethod", transparent ? "restoreToBackgroundColor" : "none");
            // Interlacing only helps a picture that arrives slowly; it costs size in an animation.
            child(root, "ImageDescriptor").setAttribute("interlaceFlag", "FALSE");
            if (count == 0) {
                root.appendChild(loopForever());
            }
            metadata.setFromTree(FORMAT, root);
            writer.writeToSequence(new IIOImage(image, null, metadata), param);
            out.flush();
            file.check();
        } catch (IOException e) {
            throw new EncodeException("encode_failed", "GIF not writable: " + e.getMessage(), e);
        }
        count++;
    }

    @Override
    public void finish() throws EncodeException {
        if (count == 0) {
            throw Canvas.noFrames();
        }
        try {
            writer.endWriteSequence();
            out.close();
        } catch (IOException e) {
            throw new EncodeException("encode_failed", "GIF not writable: " + e.getMessage(), e);
        }
        file.commit();
    }

    @Override
    public void close() {
        writer.dispose();
        try {
            out.close();
        } catch (IOException ignored) {
            // The output file is released regardless.
        }
        file.close();
    }

    /**
     * The delay of the next frame in hundredths of a second. The milliseconds cut off are carried
     * into the next frame: three frames of 33 ms give 3, 3 and 4 hundredths.
     */
    int delay(int durationMillis) {
        int millis = durationMillis + carried;
        int hundredths = Math.min(MAX_DELAY, millis / 10);
        carried = millis - hundredths * 10;
        return hundredths;
    }

    /** The picture without alpha, for a GIF with no transparent entry. */
    private static BufferedImage opaque(BufferedImage picture) {
        if (picture.getType() == BufferedImage.TYPE_INT_RGB) {
            return picture;
        }
        BufferedImage image = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
        int[] argb = picture.getRGB(0, 0, picture.getWidth(), picture.getHeight(), null, 0, picture.getWidth());
        // setRGB into an RGB image drops the alpha byte, which is what a GIF without
        // transparency shows (Canvas draws opaque frames on black already).
        image.setRGB(0, 0, picture.getWidth(), picture.getHeight(), argb, 0, picture.getWidth());
        return image;
    }

    /**
     * The picture with every pixel fully opaque or fully transparent; the writer then gives the transparent
     * ones a palette entry of their own.
     */
    private static BufferedImage bitmask(BufferedImage picture) {
        int width = picture.getWidth(), height = picture.getHeight();
        int[] argb = picture.getRGB(0, 0, width, height, null, 0, width);
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (argb[i] >>> 24) >= OPAQUE_FROM ? argb[i] | 0xFF000000 : 0;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return image;
    }

    /** The NETSCAPE2.0 application extension with a loop count of 0, which means forever. */
    private static IIOMetadataNode loopForever() {
        IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
        IIOMetadataNode netscape = new IIOMetadataNode("ApplicationExtension");
        netscape.setAttribute("applicationID", "NETSCAPE");
        netscape.setAttribute("authenticationCode", "2.0");
        // Sub-block 1, then the loop count as a little-endian 16-bit number.
        netscape.setUserObject(new byte[] {1, 0, 0});
        extensions.appendChild(netscape);
        return extensions;
    }

    /** The named child of the metadata tree, created when the default tree has none. */
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
