package com.garnevia.voxel.engine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A decoded texture image that returns the ARGB colour at a texture coordinate (nearest texel,
 * coordinates outside 0..1 wrap around).
 */
public final class TextureSampler {
    private final int width;
    private final int height;
    private final int[] argb;
    private final boolean flipV;

    /**
     * @param image encoded image bytes (PNG, or any other format javax.imageio reads)
     * @param flipV true when v = 0 is the bottom row of the image (OpenGL convention); false when
     *              v = 0 is the top row, as in glTF
     * @throws IOException if the bytes cannot be decoded as an image
     */
    public TextureSampler(byte[] image, boolean flipV) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
        if (decoded == null) {
            throw new IOException("texture is not in an image format javax.imageio can read");
        }
        this.width = decoded.getWidth();
        this.height = decoded.getHeight();
        this.argb = decoded.getRGB(0, 0, width, height, null, 0, width);
        this.flipV = flipV;
    }

    /** ARGB colour of the texel at ({@code u}, {@code v}). */
    public int sample(float u, float v) {
        double wu = u - Math.floor(u);
        double wv = v - Math.floor(v);
        if (flipV) wv = 1 - wv;
        int x = Math.min(width - 1, Math.max(0, (int) (wu * width)));
        int y = Math.min(height - 1, Math.max(0, (int) (wv * height)));
        return argb[y * width + x];
    }
}
