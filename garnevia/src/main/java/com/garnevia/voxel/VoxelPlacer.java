/*
 * Copies a palette-indexed voxel grid into a server level a slice at a time. Each tick call moves
 * a cursor through the flat byte array, turns the index into x/y/z offsets from the anchor, and
 * sets blocks until the cursor passes the end. cursor and placed persist between calls, so the
 * same instance must be ticked repeatedly until it returns true, as VoxelPlacerRegistry does.
 */
package com.garnevia.voxel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tick-based placer that copies a palette-indexed voxel grid into a {@link ServerLevel} via
 * {@link ServerLevel#setBlock}, spreading the placements across multiple ticks.
 */
public final class VoxelPlacer {
    /** Default maximum number of blocks placed per tick. */
    public static final int DEFAULT_PER_TICK = 4000;

    private final ServerLevel level;
    private final BlockPos anchor;
    private final int width;
    private final int height;
    private final int depth;
    private final byte[] data;
    private final BlockState[] palette;
    private final int perTick;

    /**
     * The index of the next byte to examine; it only moves forward.
     */
    private int cursor = 0;
    /**
     * Counts blocks actually set, reported when the session ends.
     */
    private int placed = 0;

    public VoxelPlacer(ServerLevel level, BlockPos anchor, int width, int height, int depth,
                       byte[] data, BlockState[] palette) {
        this(level, anchor, width, height, depth, data, palette, DEFAULT_PER_TICK);
    }

    public VoxelPlacer(ServerLevel level, BlockPos anchor, int width, int height, int depth,
                       byte[] data, BlockState[] palette, int perTick) {
        this.level = level;
        this.anchor = anchor;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.data = data;
        this.palette = palette;
        // A floor of 1 guarantees each tick can place something; a zero budget would never finish
        // a grid with visible blocks.
        this.perTick = Math.max(1, perTick);
    }

    /**
     * Place up to {@code perTick} blocks. Return {@code true} once the grid is fully iterated.
     */
    public boolean tick() {
        int budget = perTick;
        // The budget counts only placed blocks, so runs of empty or air entries are skipped for
        // free and one tick may scan far more than perTick bytes.
        while (cursor < data.length && budget > 0) {
            int paletteIndex = data[cursor] & 0xFF;
            // Index 0 means empty, and indexes beyond the palette are skipped rather than failing.
            if (paletteIndex == 0 || paletteIndex >= palette.length) {
                cursor++;
                continue;
            }
            // This reverses the packing (x*height + y)*depth + z. With height 4 and depth 5,
            // cursor 27 gives z=2, y=5%4=1, x=27/20=1.
            int z = cursor % depth;
            int y = (cursor / depth) % height;
            int x = cursor / (height * depth);

            BlockState state = palette[paletteIndex];
            if (state != null && !state.isAir()) {
                // UPDATE_CLIENTS sends the change to clients without the neighbour-update flag.
                level.setBlock(anchor.offset(x, y, z), state, Block.UPDATE_CLIENTS);
                placed++;
                budget--;
            }
            cursor++;
        }
        return cursor >= data.length;
    }

    public int placed() {
        return placed;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int depth() {
        return depth;
    }
}
