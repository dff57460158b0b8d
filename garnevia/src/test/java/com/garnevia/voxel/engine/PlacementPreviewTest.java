/*
 * Checks PlacementPreview's quarter-turn orientation and its live preview. orient turns a
 * position-to-colour map by yaw, pitch and roll counts. ARMS spans 4x3x2, a different length on
 * each axis, so each turn shows as its own swap of extents. The second test starts a preview by
 * using a structure item on a block, then rolls, moves and turns it, and checks that placing
 * builds at the shown origin in the shown orientation.
 */
package com.garnevia.voxel.engine;

import com.garnevia.Game;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.registry.ModItems;
import com.garnevia.voxel.StructureData;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PlacementPreviewTest {
    /** Arms from (0, 0, 0): 3 along x (end coloured 2), 2 along y (end 3), 1 along z (end 4). */
    private static final Map<BlockPos, Integer> ARMS = Map.of(
            new BlockPos(0, 0, 0), 1, new BlockPos(1, 0, 0), 1, new BlockPos(2, 0, 0), 1, new BlockPos(3, 0, 0), 2,
            new BlockPos(0, 1, 0), 1, new BlockPos(0, 2, 0), 3, new BlockPos(0, 0, 1), 4);

    @BeforeEach
    void clean() {
        Game.reset();
    }

    private static List<Integer> extent(PlacementPreview.Oriented shape) {
        return List.of(shape.width(), shape.height(), shape.depth());
    }

    @Test
    void quarterTurnsSwapExtentsAndFourTurnsReturn() {
        PlacementPreview.Oriented yaw = PlacementPreview.orient(ARMS, 1, 0, 0);
        // Yaw swaps x and z, so (4, 3, 2) becomes (2, 3, 4). The second count swaps y with z and
        // the third swaps x with y.
        assertEquals(List.of(2, 3, 4), extent(yaw));
        // Clockwise seen from above: the +x arm now points +z.
        assertEquals(2, yaw.voxels().get(new BlockPos(1, 0, 3)));
        assertEquals(List.of(4, 2, 3), extent(PlacementPreview.orient(ARMS, 0, 1, 0)));
        assertEquals(List.of(3, 4, 2), extent(PlacementPreview.orient(ARMS, 0, 0, 1)));
        assertEquals(ARMS, PlacementPreview.orient(ARMS, 4, 0, 0).voxels());
        assertEquals(ARMS, PlacementPreview.orient(ARMS, 0, 4, 0).voxels());
        assertEquals(ARMS, PlacementPreview.orient(ARMS, 0, 0, 4).voxels());
    }

    @Test
    void turnedAndRaisedPreviewIsWhatGetsBuilt() {
        ItemStack stack = new ItemStack(ModItems.STRUCTURE.get());
        stack.set(ModDataComponents.STRUCTURE.get(), new StructureData("a beam", 3, 1, 1,
                List.of("minecraft:air", "minecraft:stone", "minecraft:bricks"), new byte[]{1, 1, 2}));
        Game.HOST.player.getInventory().items.set(0, stack);
        Game.run("/setblock 270 64 80 minecraft:stone");
        Game.run("use 270 64 80");
        // The origin is one block above the clicked block. Its 269 and 80 match centring the 3x1
        // beam on the clicked column: 270 − 3/2 = 269 and 80 − 1/2 = 80.
        assertEquals(new BlockPos(269, 65, 80), PlacementPreview.previewOrigin());

        PlacementPreview.cycleRoll();
        assertEquals(List.of(1, 3, 1), extent(PlacementPreview.previewShape()));
        // Together with the roll above, this makes four rolls, which give back the original 3x1x1
        // extent.
        for (int i = 0; i < 3; i++) PlacementPreview.cycleRoll();
        assertEquals(List.of(3, 1, 1), extent(PlacementPreview.previewShape()));

        PlacementPreview.moveUp();
        PlacementPreview.moveUp();
        PlacementPreview.moveDown();
        PlacementPreview.rotate();
        assertEquals(List.of(1, 1, 3), extent(PlacementPreview.previewShape()));
        // Up twice and down once nets +1, giving y = 66. After the yaw turn, x and z match
        // centring a 1x1x3 shape: 270 − 1/2 = 270 and 80 − 3/2 = 79.
        assertEquals(new BlockPos(270, 66, 79), PlacementPreview.previewOrigin());

        Game.runUntil("use", "Placed 3 blocks (1x1x3).");
        assertFalse(PlacementPreview.isPlacementActive());
        // Palette index 1 is stone and 2 is bricks. The bricks at x = 2 therefore turn to the far
        // z end, 81, as the +x arm turned to +z in the test above.
        assertEquals(Blocks.STONE, Game.HOST.level.getBlockState(new BlockPos(270, 66, 79)).getBlock());
        assertEquals(Blocks.STONE, Game.HOST.level.getBlockState(new BlockPos(270, 66, 80)).getBlock());
        assertEquals(Blocks.BRICKS, Game.HOST.level.getBlockState(new BlockPos(270, 66, 81)).getBlock());
    }
}
