/*
 * A horizontally facing projector block whose block entity holds at most one Film Roll. Using it
 * with a roll inserts one item from the stack and asks the block entity to link a screen;
 * empty-hand use toggles playback and reports status, sneak use ejects the roll, and removing the
 * block drops it. A rising redstone edge becomes a single pulse on the block entity, and on the
 * server a ticker calls VideoProjectorBlockEntity.tick.
 */
package com.garnevia.block;

import com.garnevia.block.entity.VideoProjectorBlockEntity;
import com.garnevia.registry.ModBlockEntities;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.registry.ModItems;
import com.garnevia.video.FilmRollData;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

public class VideoProjectorBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Built from the properties-only constructor and returned by codec().
     */
    public static final MapCodec<VideoProjectorBlock> CODEC = simpleCodec(VideoProjectorBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public VideoProjectorBlock(Properties properties) {
        super(properties);
        // New states start facing north and unpowered; getStateForPlacement then sets the facing.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer: a player looking north places a projector facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that the mirror gives for the current facing, then
        // applied through rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VideoProjectorBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Items other than a Film Roll are handed to the default block interaction.
        if (!stack.is(ModItems.FILM_ROLL.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // The client only predicts success; the block entity is changed on the server alone.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof VideoProjectorBlockEntity projector)) {
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        // Only one roll fits; a second is refused and the held stack is left untouched.
        if (projector.hasFilm()) {
            player.sendSystemMessage(Component.literal("[Higgsfield] Projector already has film.").withStyle(ChatFormatting.YELLOW));
            return ItemInteractionResult.CONSUME;
        }

        var film = stack.getOrDefault(ModDataComponents.FILM_ROLL.get(), FilmRollData.EMPTY);
        if (!film.hasFrames()) {
            player.sendSystemMessage(Component.literal("[Higgsfield] This Film Roll is empty.").withStyle(ChatFormatting.GRAY));
            return ItemInteractionResult.CONSUME;
        }

        // The single copy is taken before shrinking, so a held stack of 3 leaves 2 in hand and one
        // in the projector.
        ItemStack inserted = stack.copyWithCount(1);
        projector.insertFilm(inserted);
        stack.shrink(1);
        // A screen is looked for again each time film is inserted.
        projector.detectAndLinkScreen((ServerLevel) level, state);
        player.sendSystemMessage(Component.literal("[Higgsfield] Film inserted.").withStyle(ChatFormatting.GREEN));
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof VideoProjectorBlockEntity projector)) {
            return InteractionResult.SUCCESS;
        }

        // Sneak use ejects and sends no status message.
        if (player.isShiftKeyDown()) {
            ejectFilm(level, pos, projector);
            return InteractionResult.SUCCESS;
        }

        // Status is read after toggling, so the message shows the new playing state.
        projector.togglePlaying((ServerLevel) level, state);
        sendStatus(player, projector, (ServerLevel) level);
        return InteractionResult.SUCCESS;
    }

    /**
     * The roll pops out above the projector; an empty result means none was loaded and nothing
     * drops.
     */
    private static void ejectFilm(Level level, BlockPos pos, VideoProjectorBlockEntity projector) {
        ItemStack film = projector.ejectFilm();
        if (!film.isEmpty()) {
            popResource(level, pos.above(), film);
        }
    }

    /**
     * Checks run in order and only the first problem is reported: no playable film, then no linked
     * screen, then the play or pause state.
     */
    private static void sendStatus(Player player, VideoProjectorBlockEntity projector, ServerLevel level) {
        if (!projector.hasPlayableFilm()) {
            player.sendSystemMessage(Component.literal("[Higgsfield] Projector has no playable film.").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!projector.hasLinkedScreen()) {
            player.sendSystemMessage(Component.literal("[Higgsfield] No video screen found near projector.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        ChatFormatting color = projector.isPlaying() ? ChatFormatting.GREEN : ChatFormatting.GRAY;
        player.sendSystemMessage(Component.literal("[Higgsfield] Projector " + (projector.isPlaying() ? "playing" : "paused") + ".").withStyle(color));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skipped for a mere state change; the film is taken and dropped before super.onRemove
        // removes the block entity.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof VideoProjectorBlockEntity projector) {
                ItemStack film = projector.removeFilmForDrop();
                if (!film.isEmpty()) {
                    popResource(level, pos, film);
                }
            }
            super.onRemove(state, level, pos, newState, movedByPiston);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof VideoProjectorBlockEntity projector)) return;
        // The block entity's stored input flag means only an unpowered-to-powered change fires
        // onRedstonePulse; further neighbour updates while power stays on do nothing, and losing
        // power just clears the flag for the next pulse.
        boolean powered = level.hasNeighborSignal(pos);
        if (powered && !projector.isInputPowered()) {
            projector.setInputPowered(true);
            projector.onRedstonePulse((ServerLevel) level, state);
        } else if (!powered && projector.isInputPowered()) {
            projector.setInputPowered(false);
        }
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client or for other block entity types; the cast below relies on that
        // type check.
        if (level.isClientSide || type != ModBlockEntities.VIDEO_PROJECTOR.get()) return null;
        return (tickerLevel, pos, tickerState, blockEntity) -> VideoProjectorBlockEntity.tick((ServerLevel) tickerLevel,
                pos, tickerState, (VideoProjectorBlockEntity) blockEntity);
    }
}
