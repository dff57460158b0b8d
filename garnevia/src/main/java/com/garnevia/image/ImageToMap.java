/*
 * Converts an image file into 128x128 Minecraft map color arrays, and separately produces a
 * preview image limited to the same palette. convertTiles reads the file and center-crops it to
 * the aspect ratio of the tile grid. It cuts the crop into one slice per tile, scales each slice
 * to 128x128 with bilinear filtering, and replaces each pixel with the packed id of the nearest
 * palette entry. stylize scales without cropping and writes palette RGB values instead of ids.
 * Both methods build the palette on each call and share the nearest-color search.
 */
package com.garnevia.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.world.level.material.MapColor;

public final class ImageToMap {
    /**
     * Side length of a map; each tile array has 128*128 = 16384 bytes, indexed x + y * 128.
     */
    private static final int MAP_DIM = 128;
    private static final int OPAQUE_ALPHA = 255;

    private ImageToMap() {
    }

    /**
     * One palette candidate: the unpacked RGB that the color shows at one brightness, plus the
     * byte that getPackedId gives for that pair.
     */
    private record PaletteEntry(int r, int g, int b, byte packedId) {
    }

    /**
     * Skips NONE, and any nonzero id whose MapColor reports id 0. Each kept color adds one entry
     * per Brightness value, in enum order. That order matters because nearestEntry keeps the first
     * of equally close entries.
     */
    private static List<PaletteEntry> buildPalette() {
        List<PaletteEntry> list = new ArrayList<>();
        for (int id = 0; id < 64; id++) {
            MapColor mapColor = MapColor.byId(id);
            if (mapColor == MapColor.NONE || (id != 0 && mapColor.id == 0)) {
                continue;
            }
            for (MapColor.Brightness brightness : MapColor.Brightness.values()) {
                // The value is read with red in the low byte and blue in bits 16-23, the reverse
                // of the ARGB layout used for image pixels.
                int abgr = mapColor.calculateRGBColor(brightness);
                int r = abgr & 0xFF;
                int g = (abgr >> 8) & 0xFF;
                int b = (abgr >> 16) & 0xFF;
                list.add(new PaletteEntry(r, g, b, mapColor.getPackedId(brightness)));
            }
        }
        return list;
    }

    /**
     * A single 1x1 grid, so the whole image is center-cropped to a square before it is scaled to
     * one map.
     */
    public static byte[] convert(Path imageFile) throws IOException {
        return convertTiles(imageFile, 1, 1).getFirst();
    }

    /**
     * Returns tilesWide * tilesHigh arrays in row-major order: the top row left to right, then the
     * next row. An IOException is thrown for a non-positive grid, or when ImageIO.read returns
     * null because no reader accepts the file.
     */
    public static List<byte[]> convertTiles(Path imageFile, int tilesWide, int tilesHigh) throws IOException {
        if (tilesWide < 1 || tilesHigh < 1) {
            throw new IOException("Image tile size must be positive.");
        }
        BufferedImage source = ImageIO.read(imageFile.toFile());
        if (source == null) {
            throw new IOException("Unsupported or unreadable image format: " + imageFile);
        }
        int targetW = tilesWide * MAP_DIM;
        int targetH = tilesHigh * MAP_DIM;
        // For example, a 3x2 grid gives 384/256 = 1.5.
        double targetAspect = (double) targetW / targetH;

        int cropW = source.getWidth();
        int cropH = source.getHeight();
        double sourceAspect = (double) cropW / cropH;
        // Only the dimension that is too long is trimmed. A 1000x500 source (aspect 2.0) against
        // 1.5 gets cropW = round(500 * 1.5) = 750, so sx = 125. A 600x800 source against 1.0 gets
        // cropH = 600, so sy = 100. Math.max keeps the crop at least one pixel wide or high.
        if (sourceAspect > targetAspect) {
            cropW = Math.max(1, (int) Math.round(cropH * targetAspect));
        } else if (sourceAspect < targetAspect) {
            cropH = Math.max(1, (int) Math.round(cropW / targetAspect));
        }
        int sx = (source.getWidth() - cropW) / 2;
        int sy = (source.getHeight() - cropH) / 2;
        // Built once per call and reused for every tile.
        List<PaletteEntry> palette = buildPalette();
        List<byte[]> tiles = new ArrayList<>(tilesWide * tilesHigh);
        for (int tileY = 0; tileY < tilesHigh; tileY++) {
            for (int tileX = 0; tileX < tilesWide; tileX++) {
                SourceTile sourceTile = sourceTile(sx, sy, cropW, cropH, tilesWide, tilesHigh, tileX, tileY);
                BufferedImage tile = scaledTile(source, sourceTile);
                byte[] colors = new byte[MAP_DIM * MAP_DIM];
                for (int y = 0; y < MAP_DIM; y++) {
                    for (int x = 0; x < MAP_DIM; x++) {
                        int argb = tile.getRGB(x, y);
                        int alpha = (argb >> 24) & 0xFF;
                        // Alpha below 32 gives byte 0 directly, so mostly transparent pixels are
                        // never matched against the palette.
                        if (alpha < 32) {
                            colors[x + y * MAP_DIM] = 0;
                            continue;
                        }
                        int r = (argb >> 16) & 0xFF;
                        int g = (argb >> 8) & 0xFF;
                        int b = argb & 0xFF;
                        colors[x + y * MAP_DIM] = nearest(palette, r, g, b);
                    }
                }
                tiles.add(colors);
            }
        }
        return tiles;
    }

    /**
     * Splits the crop by rounding proportional boundaries. Neighbouring tiles share a boundary
     * coordinate, so slices neither gap nor overlap even when the crop does not divide evenly. For
     * example, cropW 751 over 3 tiles gives x boundaries 0, 250, 501, 751.
     */
    private static SourceTile sourceTile(int cropX, int cropY, int cropW, int cropH, int tilesWide, int tilesHigh,
            int tileX, int tileY) {
        double u1 = (double) tileX / tilesWide;
        double v1 = (double) tileY / tilesHigh;
        double u2 = (double) (tileX + 1) / tilesWide;
        double v2 = (double) (tileY + 1) / tilesHigh;
        int sx1 = cropX + (int) Math.round(cropW * u1);
        int sy1 = cropY + (int) Math.round(cropH * v1);
        int sx2 = cropX + (int) Math.round(cropW * u2);
        int sy2 = cropY + (int) Math.round(cropH * v2);
        return new SourceTile(sx1, sy1, sx2, sy2);
    }

    /**
     * Stretches the source rectangle onto a fresh 128x128 ARGB image; the graphics context is
     * disposed once the single draw finishes.
     */
    private static BufferedImage scaledTile(BufferedImage source, SourceTile sourceTile) {
        BufferedImage tile = new BufferedImage(MAP_DIM, MAP_DIM, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = tile.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.drawImage(source, 0, 0, MAP_DIM, MAP_DIM, sourceTile.x1(), sourceTile.y1(), sourceTile.x2(), sourceTile.y2(), null);
        graphics.dispose();
        return tile;
    }

    /**
     * Rectangle in source pixels; (x2, y2) is passed to drawImage as the second corner of the
     * source region.
     */
    private record SourceTile(int x1, int y1, int x2, int y2) {
    }

    /**
     * The scale is capped at 1, so images are only ever shrunk, with nearest-neighbour sampling. A
     * maxDimension below 1 is treated as 1. For example, 1000x400 with a maximum of 256 gives
     * scale 0.256 and a 256x102 result. Pixels with alpha below 32 become fully transparent 0, and
     * every other pixel becomes its fully opaque palette color.
     */
    public static BufferedImage stylize(BufferedImage source, int maxDimension) throws IOException {
        if (source == null) {
            throw new IOException("Source image is not readable.");
        }
        int safeMaxDimension = Math.max(1, maxDimension);
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0) {
            throw new IOException("Source image has invalid dimensions.");
        }
        double scale = Math.min(1, (double) safeMaxDimension / Math.max(width, height));
        int targetWidth = Math.max(1, (int) Math.round(width * scale));
        int targetHeight = Math.max(1, (int) Math.round(height * scale));
        BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        graphics.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        graphics.dispose();

        List<PaletteEntry> palette = buildPalette();
        BufferedImage stylized = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < targetHeight; y++) {
            for (int x = 0; x < targetWidth; x++) {
                int argb = scaled.getRGB(x, y);
                int alpha = (argb >> 24) & 0xFF;
                if (alpha < 32) {
                    stylized.setRGB(x, y, 0);
                    continue;
                }
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                PaletteEntry nearest = nearestEntry(palette, r, g, b);
                stylized.setRGB(x, y, argb(nearest));
            }
        }
        return stylized;
    }

    private static byte nearest(List<PaletteEntry> palette, int r, int g, int b) {
        return nearestEntry(palette, r, g, b).packedId;
    }

    /**
     * Linear scan using squared RGB distance in long arithmetic. Because the test is a strict <,
     * the earliest of equally close entries wins. The palette must not be empty, since getFirst is
     * called before the loop.
     */
    private static PaletteEntry nearestEntry(List<PaletteEntry> palette, int r, int g, int b) {
        long best = Long.MAX_VALUE;
        PaletteEntry bestEntry = palette.getFirst();
        for (PaletteEntry entry : palette) {
            long dr = r - entry.r;
            long dg = g - entry.g;
            long db = b - entry.b;
            long distance = dr * dr + dg * dg + db * db;
            if (distance < best) {
                best = distance;
                bestEntry = entry;
            }
        }
        return bestEntry;
    }

    /**
     * Rebuilds an ARGB int from the entry's channels with alpha forced to 255.
     */
    private static int argb(PaletteEntry entry) {
        return (OPAQUE_ALPHA << 24) | (entry.r << 16) | (entry.g << 8) | entry.b;
    }
}
