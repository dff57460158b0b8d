package com.garnevia.voxel.engine;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Maps voxel colours to plain building blocks and back. Every block in the table has its own
 * colour, so a colour taken from {@link #getBlockColor} maps back to the same block.
 */
public final class BlockMapper {
    /** Colour of blocks outside the table (neutral grey). */
    private static final int NEUTRAL_COLOR = 0xFF808080;

    /** A table block and its average texture colour (RGB). */
    private record Entry(Block block, int rgb) {}

    private static final List<Entry> TABLE = List.of(
            new Entry(Blocks.WHITE_CONCRETE, 0xCFD5D6),
            new Entry(Blocks.ORANGE_CONCRETE, 0xE06101),
            new Entry(Blocks.MAGENTA_CONCRETE, 0xA9309F),
            new Entry(Blocks.LIGHT_BLUE_CONCRETE, 0x2489C7),
            new Entry(Blocks.YELLOW_CONCRETE, 0xF1AF15),
            new Entry(Blocks.LIME_CONCRETE, 0x5EA918),
            new Entry(Blocks.PINK_CONCRETE, 0xD6658F),
            new Entry(Blocks.GRAY_CONCRETE, 0x373A3E),
            new Entry(Blocks.LIGHT_GRAY_CONCRETE, 0x7D7D73),
            new Entry(Blocks.CYAN_CONCRETE, 0x157788),
            new Entry(Blocks.PURPLE_CONCRETE, 0x64209C),
            new Entry(Blocks.BLUE_CONCRETE, 0x2D2F8F),
            new Entry(Blocks.BROWN_CONCRETE, 0x603C20),
            new Entry(Blocks.GREEN_CONCRETE, 0x495B24),
            new Entry(Blocks.RED_CONCRETE, 0x8E2121),
            new Entry(Blocks.BLACK_CONCRETE, 0x080A0F),
            new Entry(Blocks.STONE, 0x7E7E7E),
            new Entry(Blocks.OAK_PLANKS, 0xA2824E),
            new Entry(Blocks.SPRUCE_PLANKS, 0x735531),
            new Entry(Blocks.BIRCH_PLANKS, 0xC0AF79),
            new Entry(Blocks.SANDSTONE, 0xD8CB9B),
            new Entry(Blocks.BRICKS, 0x966153)
    );

    private BlockMapper() {}

    /** The table block whose colour is nearest to {@code argb} (alpha ignored). */
    public static BlockState getClosestBlock(int argb) {
        Entry best = TABLE.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (Entry entry : TABLE) {
            double distance = distance(argb, entry.rgb);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry;
            }
        }
        return best.block.defaultBlockState();
    }

    /** The ARGB table colour of {@code block}, or a neutral grey for a block outside the table. */
    public static int getBlockColor(Block block) {
        for (Entry entry : TABLE) {
            if (entry.block == block) return 0xFF000000 | entry.rgb;
        }
        return NEUTRAL_COLOR;
    }

    /** Squared "redmean" distance: RGB weighted by the mean red level, close to perceived difference. */
    private static double distance(int a, int b) {
        int r1 = (a >> 16) & 0xFF, g1 = (a >> 8) & 0xFF, b1 = a & 0xFF;
        int r2 = (b >> 16) & 0xFF, g2 = (b >> 8) & 0xFF, b2 = b & 0xFF;
        double meanRed = (r1 + r2) / 2.0;
        int dr = r1 - r2, dg = g1 - g2, db = b1 - b2;
        return (2 + meanRed / 256) * dr * dr + 4 * dg * dg + (2 + (255 - meanRed) / 256) * db * db;
    }
}
