package com.garnevia.voxel;

import com.garnevia.voxel.engine.BlockMapper;
import com.garnevia.voxel.engine.PlacementPreview;
import com.garnevia.voxel.engine.Voxelizer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-side helper that turns a {@link StructureData} into an in-world preview
 * via {@link PlacementPreview}.
 */
public final class StructurePreviewClient {
    private StructurePreviewClient() {}

    /**
     * Build a {@link Voxelizer.VoxelGrid} from the structure payload and start placement mode.
     * No-op if the structure is empty or has no visible voxels.
     */
    public static void startPreview(StructureData data) {
        if (data == null || data.isEmpty()) return;

        BlockState[] palette = data.resolveBlockStates();
        int[] paletteColors = new int[palette.length];
        for (int i = 0; i < palette.length; i++) {
            BlockState state = palette[i];
            paletteColors[i] = (state == null || state.isAir())
                    ? 0
                    : BlockMapper.getBlockColor(state.getBlock());
        }

        byte[] bytes = data.data();
        int w = data.width();
        int h = data.height();
        int d = data.depth();

        Map<BlockPos, Integer> voxels = new HashMap<>(Math.max(64, bytes.length / 8));
        int idx = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                for (int z = 0; z < d; z++) {
                    int paletteIndex = bytes[idx++] & 0xFF;
                    if (paletteIndex <= 0 || paletteIndex >= paletteColors.length) continue;
                    voxels.put(new BlockPos(x, y, z), paletteColors[paletteIndex]);
                }
            }
        }

        if (voxels.isEmpty()) return;
        Voxelizer.VoxelGrid grid = new Voxelizer.VoxelGrid(voxels, Math.max(w, Math.max(h, d)));
        PlacementPreview.startPlacement(grid);
    }
}
