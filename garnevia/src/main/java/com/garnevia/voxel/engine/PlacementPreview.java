package com.garnevia.voxel.engine;

import com.garnevia.voxel.VoxelCodec;
import com.garnevia.voxel.VoxelPlacer;
import com.garnevia.voxel.VoxelPlacerRegistry;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Client-side state of one structure placement: the voxel grid, where it goes, and how it is
 * turned. The structure's footprint is centred on the anchor (the block in front of the face
 * the crosshair was on when placement started), its bottom at the anchor's height plus the
 * Y offset. Yaw, pitch and roll are quarter turns about Y, X and Z; pitch and roll are applied
 * first, then yaw.
 */
public final class PlacementPreview {
    /** A grid turned and moved so its minimum corner is (0, 0, 0), with its extent. */
    record Oriented(Map<BlockPos, Integer> voxels, int width, int height, int depth) {}

    private static boolean active;
    private static Voxelizer.VoxelGrid grid;
    private static BlockPos anchor;
    private static int yaw;
    private static int pitch;
    private static int roll;
    private static int yOffset;
    private static Oriented oriented;

    private PlacementPreview() {}

    /**
     * Start placing {@code grid} where the player's crosshair points (or at the player's feet
     * when it points at no block). Does nothing for an empty grid or when there is no player.
     */
    public static void startPlacement(Voxelizer.VoxelGrid grid) {
        Minecraft client = Minecraft.getInstance();
        if (grid == null || grid.voxels().isEmpty() || client.player == null) return;
        if (client.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            anchor = hit.getBlockPos().relative(hit.getDirection());
        } else {
            anchor = client.player.blockPosition();
        }
        PlacementPreview.grid = grid;
        yaw = 0;
        pitch = 0;
        roll = 0;
        yOffset = 0;
        reorient();
        active = true;
    }

    public static boolean isPlacementActive() {
        return active;
    }

    /** Turn a quarter turn further about the vertical axis. */
    public static void rotate() {
        yaw = (yaw + 1) & 3;
        reorient();
    }

    /** Quarter turns about the vertical axis, 0 to 3. */
    public static int getRotationIndex() {
        return yaw;
    }

    /** Tilt a quarter turn further about the X axis. */
    public static void cyclePitch() {
        pitch = (pitch + 1) & 3;
        reorient();
    }

    /** Tilt a quarter turn further about the Z axis. */
    public static void cycleRoll() {
        roll = (roll + 1) & 3;
        reorient();
    }

    public static void moveUp() {
        yOffset++;
    }

    public static void moveDown() {
        yOffset--;
    }

    public static int getYOffset() {
        return yOffset;
    }

    /** Always false: nothing in this version streams a structure in. */
    public static boolean isStreaming() {
        return false;
    }

    /** Does nothing: there is no stream whose placeholder could be animated. */
    public static void tickNoiseAnimation() {
    }

    /**
     * Always false: confirmed structures are built over server ticks by
     * {@link VoxelPlacerRegistry}, not animated on the client.
     */
    public static boolean isAnimatingPlacement() {
        return false;
    }

    /** Does nothing: see {@link #isAnimatingPlacement()}. */
    public static void tickAnimatedPlacement() {
    }

    /**
     * Build the turned grid in the world and end the preview. The grid becomes a
     * {@link VoxelPlacer} (palette from {@link BlockMapper}, entry 0 air) that is submitted for
     * the player on the integrated server's thread. Without an integrated server (a remote
     * world) the player is told that nothing can be placed.
     */
    public static void confirmPlacement() {
        if (!active) return;
        Oriented shape = oriented;
        BlockPos origin = previewOrigin();
        active = false;
        grid = null;
        oriented = null;

        Minecraft client = Minecraft.getInstance();
        MinecraftServer server = client.getSingleplayerServer();
        if (client.player == null) return;
        if (server == null) {
            client.player.displayClientMessage(
                    Component.literal("§c[Garnevia] Structures can only be placed in a single-player world."), false);
            return;
        }

        Map<BlockState, Integer> paletteIndex = new LinkedHashMap<>();
        paletteIndex.put(Blocks.AIR.defaultBlockState(), 0);
        byte[] data = new byte[shape.width() * shape.height() * shape.depth()];
        for (Map.Entry<BlockPos, Integer> e : shape.voxels().entrySet()) {
            BlockState state = BlockMapper.getClosestBlock(e.getValue());
            Integer index = paletteIndex.get(state);
            if (index == null) {
                index = paletteIndex.size();
                paletteIndex.put(state, index);
            }
            BlockPos p = e.getKey();
            data[VoxelCodec.index(p.getX(), p.getY(), p.getZ(), shape.width(), shape.height(), shape.depth())] =
                    index.byteValue();
        }
        BlockState[] palette = paletteIndex.keySet().toArray(new BlockState[0]);

        UUID playerId = client.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) return;
            VoxelPlacer placer = new VoxelPlacer(player.serverLevel(), origin,
                    shape.width(), shape.height(), shape.depth(), data, palette);
            VoxelPlacerRegistry.get().submit(placer, playerId);
        });
    }

    /** The turned grid, minimum corner at (0, 0, 0); null when no placement is active. */
    static Oriented previewShape() {
        return active ? oriented : null;
    }

    /** World position of the turned grid's (0, 0, 0) voxel. */
    static BlockPos previewOrigin() {
        return new BlockPos(anchor.getX() - oriented.width() / 2, anchor.getY() + yOffset,
                anchor.getZ() - oriented.depth() / 2);
    }

    private static void reorient() {
        oriented = orient(grid.voxels(), yaw, pitch, roll);
    }

    /**
     * Turn {@code voxels} by {@code pitch} quarter turns about X, then {@code roll} about Z, then
     * {@code yaw} about Y, and move the result so its minimum corner is (0, 0, 0).
     */
    static Oriented orient(Map<BlockPos, Integer> voxels, int yaw, int pitch, int roll) {
        int count = voxels.size();
        int[] xs = new int[count];
        int[] ys = new int[count];
        int[] zs = new int[count];
        int[] colors = new int[count];
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int i = 0;
        for (Map.Entry<BlockPos, Integer> e : voxels.entrySet()) {
            int x = e.getKey().getX(), y = e.getKey().getY(), z = e.getKey().getZ(), t;
            // About X: (y, z) -> (-z, y).
            for (int n = 0; n < (pitch & 3); n++) { t = y; y = -z; z = t; }
            // About Z: (x, y) -> (-y, x).
            for (int n = 0; n < (roll & 3); n++) { t = x; x = -y; y = t; }
            // About Y: (x, z) -> (-z, x), clockwise seen from above (as Rotation.CLOCKWISE_90).
            for (int n = 0; n < (yaw & 3); n++) { t = x; x = -z; z = t; }
            xs[i] = x;
            ys[i] = y;
            zs[i] = z;
            colors[i] = e.getValue();
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            i++;
        }
        Map<BlockPos, Integer> out = new HashMap<>(Math.max(16, count * 4 / 3 + 1));
        for (i = 0; i < count; i++) {
            out.put(new BlockPos(xs[i] - minX, ys[i] - minY, zs[i] - minZ), colors[i]);
        }
        if (count == 0) return new Oriented(out, 0, 0, 0);
        return new Oriented(out, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
    }
}
