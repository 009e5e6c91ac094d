// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage (host class; not the real source).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** Pixels held as ints in ABGR order (red in the low byte), read and written as PNG through javax.imageio. */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight());
        for (int y = 0; y < out.height; y++)
            for (int x = 0; x < out.width; x++) out.m_84988_(x, y, swap(img.getRGB(x, y)));
        return out;
    }

    /** ARGB <-> ABGR: red and blue change places. */
    private static int swap(int c) { return (c & 0xFF00FF00) | ((c >>> 16) & 0xFF) | ((c & 0xFF) << 16); }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside the image " + width + "x" + height);
        return y * width + x;
    }

    public int m_84982_() { return width; }
    public int m_85084_() { return height; }
    public int m_84985_(int x, int y) { return pixels[index(x, y)]; }
    public void m_84988_(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    public int getWidth() { return m_84982_(); }
    public int getHeight() { return m_85084_(); }
    public int getPixelRGBA(int x, int y) { return m_84985_(x, y); }

    public void writeToFile(Path path) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) img.setRGB(x, y, swap(m_84985_(x, y)));
        if (!ImageIO.write(img, "png", path.toFile())) throw new IOException("No PNG writer");
    }

    /**
     * Nothing is freed here. Minecraft's NativeImage releases its native pixel memory on close.
     */
    @Override
    public void close() {}
}
