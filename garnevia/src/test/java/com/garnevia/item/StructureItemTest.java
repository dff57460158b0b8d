package com.garnevia.item;

import com.garnevia.Game;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.registry.ModItems;
import com.garnevia.voxel.StructureData;
import com.garnevia.voxel.engine.PlacementPreview;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StructureItemTest {
    @BeforeEach
    void clean() {
        Game.reset();
    }

    @Test
    void rightClickPreviewsAndUseBuildsIt() {
        // x-major, then y, then z: the x = 0 half is stone, the x = 1 half bricks but for its top corner.
        ItemStack stack = new ItemStack(ModItems.STRUCTURE.get());
        stack.set(ModDataComponents.STRUCTURE.get(), new StructureData("a tiny tower", 2, 2, 2,
                List.of("minecraft:air", "minecraft:stone", "minecraft:bricks"), new byte[]{1, 1, 1, 1, 2, 2, 2, 0}));
        Game.HOST.player.getInventory().items.set(0, stack);
        Game.run("/setblock 260 64 60 minecraft:stone");
        Game.run("use 260 64 60");
        assertTrue(PlacementPreview.isPlacementActive());

        Game.runUntil("use", "Placed 7 blocks (2x2x2).");
        assertFalse(PlacementPreview.isPlacementActive());
        // The anchor is the block above the clicked top face, (260, 65, 60); the footprint is centred on it.
        Block[] expected = {Blocks.STONE, Blocks.STONE, Blocks.STONE, Blocks.STONE, Blocks.BRICKS, Blocks.BRICKS, Blocks.BRICKS, Blocks.AIR};
        for (int i = 0; i < 8; i++) {
            BlockPos pos = new BlockPos(259 + i / 4, 65 + i / 2 % 2, 59 + i % 2);
            assertEquals(expected[i], Game.HOST.level.getBlockState(pos).getBlock(), "block at " + pos);
        }

        // A grid that packs poorly still reaches the client: bytes past the palette count as air,
        // so only the few 1s build stone, but the whole grid is sent.
        byte[] noise = new byte[32 * 32 * 32];
        new Random(7).nextBytes(noise);
        int stones = 0;
        for (byte b : noise) if (b == 1) stones++;
        ItemStack big = new ItemStack(ModItems.STRUCTURE.get());
        big.set(ModDataComponents.STRUCTURE.get(), new StructureData("noise", 32, 32, 32, List.of("minecraft:air", "minecraft:stone"), noise));
        Game.HOST.player.getInventory().items.set(0, big);
        Game.run("use 260 64 60");
        assertTrue(PlacementPreview.isPlacementActive());
        Game.runUntil("use", "Placed " + stones + " blocks (32x32x32).");
    }
}
