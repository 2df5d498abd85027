// Replacement for the native GIF encoder of com.waynejo:androidndkgif (not served here): writes a
// real looping animated GIF, one frame per encodeFrame call, by handing each frame to the JDK's
// GIF writer (javax.imageio).
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

public class GifEncoder {

    /**
     * Only one encoding type exists in this stub, while the androidndkgif library offers several.
     */
    public enum EncodingType {
        ENCODING_TYPE_STABLE_HIGH_MEMORY
    }

    private ImageWriter writer;
    private ImageOutputStream out;
    private int width, height;

    /**
     * The type argument is ignored in this stub. In the library, the chosen encoding type selects
     * which encoder turns frames into GIF data.
     */
    public void init(int width, int height, String path, EncodingType type) throws FileNotFoundException {
        this.width = width;
        this.height = height;
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        try {
            file.setLength(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out = new FileImageOutputStream(file);
        writer = ImageIO.getImageWritersBySuffix("gif").next();
        writer.setOutput(out);
        try {
            writer.prepareWriteSequence(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void encodeFrame(Bitmap bitmap, int delayMs) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        try {
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            if (control == null) {
                control = new IIOMetadataNode("GraphicControlExtension");
                root.appendChild(control);
            }
            control.setAttribute("disposalMethod", "restoreToBackgroundColor");
            control.setAttribute("delayTime", String.valueOf(delayMs / 10));
            IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
            IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
            loop.setAttribute("applicationID", "NETSCAPE");
            loop.setAttribute("authenticationCode", "2.0");
            loop.setUserObject(new byte[]{1, 0, 0});
            extensions.appendChild(loop);
            root.appendChild(extensions);
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(image, null, meta), null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        try {
            writer.endWriteSequence();
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
