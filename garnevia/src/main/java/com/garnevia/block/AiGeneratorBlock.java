package com.garnevia.block;

import com.garnevia.ai.AiJobs;
import com.garnevia.block.entity.AiGeneratorBlockEntity;
import com.garnevia.net.NetworkHandler;
import com.garnevia.net.PromptType;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * On a rising redstone edge, runs an AI generation with the prompt stored on its block
 * entity, places the resulting map into an empty adjacent {@link ItemFrame} (or drops it
 * above the block), hands the generated image to adjacent generators and emits a short
 * redstone pulse so chained generators can fire.
 */
public class AiGeneratorBlock extends Block implements EntityBlock {

    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    private static final int PULSE_TICKS = 4;

    public AiGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Output starts unpowered; POWERED here is only this block's outgoing pulse, never its
        // input.
        this.registerDefaultState(this.stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AiGeneratorBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof AiGeneratorBlockEntity be) {
            NetworkHandler.openPromptScreen(serverPlayer, PromptType.GENERATOR_CONFIG, pos, be.getPrompt());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos,
            boolean moving) {
        if (level.isClientSide) return;
        if (!(level.getBlockEntity(pos) instanceof AiGeneratorBlockEntity gen)) return;

        // Fires only on a rising edge: a held signal does not refire, and a falling edge just
        // re-arms. The input state lives on the block entity, apart from POWERED.
        boolean powered = level.hasNeighborSignal(pos);
        if (powered && !gen.isInputPowered()) {
            gen.setInputPowered(true);
            // The pulse of a generator that this one fed is an echo and fires nothing, so two
            // neighbours do not refire each other without end.
            boolean echo = level.getBlockEntity(fromPos) instanceof AiGeneratorBlockEntity from && pos.equals(from.getInputSource());
            if (!echo) tryFire((ServerLevel) level, pos, gen);
        } else if (!powered && gen.isInputPowered()) {
            gen.setInputPowered(false);
        }
    }

    private void tryFire(ServerLevel level, BlockPos pos, AiGeneratorBlockEntity gen) {
        // One job per generator at a time, and a blank prompt does nothing. The input was already
        // marked powered, so the signal must drop and rise again to retry.
        if (gen.isRunning() || gen.getPrompt().isBlank()) return;
        gen.setRunning(true);
        // A blank pending path means a plain generation with no input image.
        String inputImage = gen.getPendingInputPath().isBlank() ? null : gen.getPendingInputPath();
        BlockPos source = inputImage == null ? null : gen.getInputSource();

        // The generated image path is passed on to adjacent generators so they can refine it.
        AiJobs.generateMapDetailed(
                level, null, gen.getPrompt(), inputImage,
                (imgPath, mapItem) -> {
                    // The block may have been broken or replaced while the job ran, so look it up
                    // again instead of using the captured entity. If it is gone, nothing is placed
                    // or passed on.
                    if (!(level.getBlockEntity(pos) instanceof AiGeneratorBlockEntity currentGen)) return;
                    currentGen.setRunning(false);
                    // Consumed input is cleared so the next firing starts fresh unless a neighbour
                    // hands over a new path.
                    currentGen.setPendingInputPath("");
                    currentGen.setInputSource(source);
                    placeResult(level, pos, mapItem);
                    // Hand the path over before pulsing, so neighbours fired by the pulse already
                    // have it cached.
                    propagateInput(level, pos, imgPath.toString());
                    pulse(level, pos);
                },
                err -> {
                    // Only the lock is released on failure; the pending input is kept for the next
                    // attempt.
                    if (level.getBlockEntity(pos) instanceof AiGeneratorBlockEntity currentGen) currentGen.setRunning(false);
                });
    }

    private void placeResult(ServerLevel level, BlockPos pos, ItemStack mapItem) {
        // The first empty frame in Direction order (down, up, north, south, west, east) gets the
        // map, and only one frame is ever filled.
        for (Direction dir : Direction.values()) {
            BlockPos p = pos.relative(dir);
            var frames = level.getEntitiesOfClass(ItemFrame.class, new AABB(p));
            for (var frame : frames) {
                if (frame.getItem().isEmpty()) {
                    frame.setItem(mapItem);
                    return;
                }
            }
        }
        // Fallback: spawn the item above the generator.
        Block.popResource(level, pos.above(), mapItem);
    }

    /** Cache the generated image path on all adjacent generator BlockEntities so a chain works. */
    private void propagateInput(ServerLevel level, BlockPos pos, String path) {
        for (Direction dir : Direction.values()) {
            BlockPos p = pos.relative(dir);
            // Overwrites whatever path a neighbour already had pending.
            if (level.getBlockEntity(p) instanceof AiGeneratorBlockEntity neighbour) {
                neighbour.setPendingInputPath(path);
                neighbour.setInputSource(pos);
            }
        }
    }

    private void pulse(ServerLevel level, BlockPos pos) {
        BlockState current = level.getBlockState(pos);
        if (!(current.getBlock() instanceof AiGeneratorBlock)) return;
        // UPDATE_ALL notifies neighbours and syncs clients, which is what lets adjacent generators
        // see the pulse.
        level.setBlock(pos, current.setValue(POWERED, true), Block.UPDATE_ALL);
        // The scheduled tick turns the output off again after 4 game ticks.
        level.scheduleTick(pos, this, PULSE_TICKS);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(POWERED)) {
            level.setBlock(pos, state.setValue(POWERED, false), Block.UPDATE_ALL);
        }
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos,
            Direction direction) {
        // Full strength 15 toward every side while the pulse is on.
        return state.getValue(POWERED) ? 15 : 0;
    }
}
