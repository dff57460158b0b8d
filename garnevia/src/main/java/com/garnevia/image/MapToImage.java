/*
 * Renders a packed 128x128 map color array as a PNG file. Each byte is read unsigned; its upper
 * six bits pick the MapColor and its low two bits pick the brightness. NONE is drawn black. Parent
 * directories are created before writing.
 */
package com.garnevia.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.world.level.material.MapColor;

public final class MapToImage {
    private static final int DIM = 128;

    private MapToImage() {
    }

    public static void write(byte[] colors, Path out) throws IOException {
        BufferedImage img = new BufferedImage(DIM, DIM, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < DIM; y++) {
            for (int x = 0; x < DIM; x++) {
                // Unsigned reading keeps ids above 127 from going negative. For example, byte -118
                // becomes 138, which gives color 34 and brightness 2. colors must hold at least
                // 16384 entries.
                int packed = Byte.toUnsignedInt(colors[x + y * DIM]);
                int colorId = packed >> 2;
                int brightnessId = packed & 0x3;
                MapColor mc = MapColor.byId(colorId);
                int rgb;
                if (mc == MapColor.NONE) {
                    rgb = 0;
                } else {
                    // Swaps the low-byte-red value into the 0xRRGGBB layout that TYPE_INT_RGB
                    // expects.
                    int abgr = mc.calculateRGBColor(brightnessById(brightnessId));
                    int r = abgr & 0xFF;
                    int g = (abgr >> 8) & 0xFF;
                    int b = (abgr >> 16) & 0xFF;
                    rgb = (r << 16) | (g << 8) | b;
                }
                img.setRGB(x, y, rgb);
            }
        }
        if (out.getParent() != null) {
            Files.createDirectories(out.getParent());
        }
        // The image has no alpha channel, so transparent map pixels come out as opaque black.
        ImageIO.write(img, "png", out.toFile());
    }

    /**
     * Returns the Brightness whose id matches, or NORMAL if none does.
     */
    private static MapColor.Brightness brightnessById(int id) {
        for (MapColor.Brightness b : MapColor.Brightness.values()) {
            if (b.id == id) {
                return b;
            }
        }
        return MapColor.Brightness.NORMAL;
    }
}
