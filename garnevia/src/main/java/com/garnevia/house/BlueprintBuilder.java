/*
 * Places a house blueprint into a server level cell by cell, starting from an anchor corner, with
 * the cell grid indexed as layer, then row, then column. Empty or air cells overwrite the target
 * with air, and ids outside the whitelist or ids that do not resolve to a registered block leave
 * the existing block unchanged. The returned count covers only non-air blocks that were actually
 * set.
 */
package com.garnevia.house;

import com.garnevia.Garnevia;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Walks a blueprint and places blocks at an anchor position in a level. */
public final class BlueprintBuilder {
    private BlueprintBuilder() {}

    /**
     * Places blocks from the blueprint starting at {@code anchor} (the bottom-front-left corner).
     * Returns the number of blocks actually placed.
     */
    public static int build(
        ServerLevel level,
        BlockPos anchor,
        HouseBlueprint blueprint,
        List<? extends String> whitelist
    ) {
        // Copied into a set so that the check for each cell is a hash lookup rather than a list
        // scan.
        Set<String> allowed = new HashSet<>();
        for (String id : whitelist) allowed.add(id);

        int placed = 0;
        for (int y = 0; y < blueprint.height; y++) {
            for (int z = 0; z < blueprint.depth; z++) {
                for (int x = 0; x < blueprint.width; x++) {
                    // The cells array is indexed [y][z][x], while the world offset below takes (x,
                    // y, z).
                    char key = blueprint.cells[y][z][x];
                    String blockId = blueprint.blockIdFor(key);
                    BlockPos target = anchor.offset(x, y, z);
                    // Air is handled before the whitelist check, so air cells clear the target
                    // even when air is not whitelisted, and they are not counted in the result.
                    if (blockId == null || blockId.equals("minecraft:air")) {
                        level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        continue;
                    }
                    if (!allowed.contains(blockId)) {
                        Garnevia.LOGGER.debug("Skipping non-whitelisted block from blueprint: {}", blockId);
                        continue;
                    }
                    // Ids that cannot be parsed or are not registered give null here and are
                    // skipped without a log entry. For example, with two valid blocks, one air
                    // cell and one non-whitelisted cell, the method returns 2.
                    BlockState state = resolve(blockId);
                    if (state == null) continue;
                    // Uses only the client-sync flag, so the change is sent to clients but the
                    // neighbor-update flag is not set.
                    level.setBlock(target, state, Block.UPDATE_CLIENTS);
                    placed++;
                }
            }
        }
        return placed;
    }

    private static BlockState resolve(String blockId) {
        ResourceLocation loc = ResourceLocation.tryParse(blockId);
        if (loc == null) return null;
        return BuiltInRegistries.BLOCK
            .getOptional(loc)
            .map(Block::defaultBlockState)
            .orElse(null);
    }
}
