// Blaze3D stand-in for an image in memory: reads and writes real PNG files.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    public NativeImage(int width, int height, boolean clear) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) throw new IOException("Not a readable image");
        return new NativeImage(image);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void writeToFile(Path file) throws IOException {
        if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("Could not write " + file);
    }

    /**
     * Frees nothing in this stub, unlike Blaze3D, where close releases the image's native pixel
     * memory.
     */
    @Override
    public void close() {
    }
}
