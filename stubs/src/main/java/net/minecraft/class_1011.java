// Stand-in for Minecraft's NativeImage (intermediary class_1011): a real pixel array (one packed ABGR int per pixel, as NativeImage's RGBA bytes read).
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /** NativeImage(width, height, useCalloc): a cleared image. */
    public class_1011(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        // Always zeroed, even with useCalloc false, which in Minecraft leaves memory uncleared.
        this.pixels = new int[width * height];
    }

    /** read: decodes a PNG. */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Could not load image: not a readable image");
        }
        class_1011 image = new class_1011(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                // ARGB to ABGR: swap the red and blue bytes.
                image.pixels[y * image.width + x] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return image;
    }

    /** getWidth */
    public int method_4307() { return width; }

    /** getHeight */
    public int method_4323() { return height; }

    /** getPixelRGBA */
    public int method_4315(int x, int y) { return pixels()[index(x, y)]; }

    /** setPixelRGBA */
    public void method_4305(int x, int y, int abgr) { pixels()[index(x, y)] = abgr; }

    /** makePixelArray: a copy of the pixels, row by row. */
    public int[] method_48463() { return pixels().clone(); }

    /**
     * downloadTexture: reads the bound GPU texture into the image. There is no GPU here, so the pixels stay as
     * they are; opaque still forces every alpha to 255 as the real read does.
     */
    public void method_4327(int level, boolean opaque) {
        if (opaque) {
            int[] data = pixels();
            for (int i = 0; i < data.length; i++) {
                data[i] |= 0xFF000000;
            }
        }
    }

    /** flipY: swaps the rows top to bottom. */
    public void method_4319() {
        int[] data = pixels();
        int[] row = new int[width];
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(data, top * width, row, 0, width);
            System.arraycopy(data, bottom * width, data, top * width, width);
            System.arraycopy(row, 0, data, bottom * width, width);
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }
}
