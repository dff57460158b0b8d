// Host stand-in for a level: block states, block entities, entities and maps. The client's level
// reads the same storage as the server's, as one process plays both here.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public abstract class Level {
    public final boolean isClientSide;
    protected final MinecraftServer server;
    protected final Map<BlockPos, BlockState> blocks;
    protected final Map<BlockPos, BlockEntity> blockEntities;
    protected final List<Entity> entities;
    protected final Map<Integer, MapItemSavedData> maps;

    /** A server level with empty storage. */
    protected Level(MinecraftServer server) {
        this.isClientSide = false;
        this.server = server;
        this.blocks = new HashMap<>();
        this.blockEntities = new LinkedHashMap<>();
        this.entities = new ArrayList<>();
        this.maps = new HashMap<>();
    }

    /** A client level that shows the server level's storage. */
    protected Level(Level serverLevel) {
        this.isClientSide = true;
        this.server = serverLevel.server;
        this.blocks = serverLevel.blocks;
        this.blockEntities = serverLevel.blockEntities;
        this.entities = serverLevel.entities;
        this.maps = serverLevel.maps;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceLocation dimension() {
        return ResourceLocation.withDefaultNamespace("overworld");
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Replaces the state at pos. A new block tells the old one it is removed (dropping its block
     * entity afterwards) and gets its own block entity; with UPDATE_NEIGHBORS the six neighbours
     * hear of the change.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        if (old.getBlock() != state.getBlock()) {
            old.onRemove(this, pos, state);
            blockEntities.remove(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
                if (blockEntity != null) {
                    blockEntity.setLevel(this);
                    blockEntities.put(pos, blockEntity);
                }
            }
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = pos.relative(direction);
                getBlockState(neighbor).handleNeighborChanged(this, neighbor, state.getBlock(), pos);
            }
        }
        return true;
    }

    /** Whether a neighbouring block powers pos. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (getBlockState(pos.relative(direction)).isSignalSource()) return true;
        }
        return false;
    }

    /** Clients read the server's storage here, so there is nothing to send. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Comparators are not part of this host, so no one listens. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    @Nullable
    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id.id());
    }

    /** Runs each block entity's ticker, as its block hands it out. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            BlockState state = getBlockState(blockEntity.getBlockPos());
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntityTicker ticker = entityBlock.getTicker(this, state, blockEntity.getType());
                if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }
}
