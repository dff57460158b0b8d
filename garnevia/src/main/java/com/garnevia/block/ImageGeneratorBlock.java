package com.garnevia.block;

import com.garnevia.block.entity.ImageGeneratorBlockEntity;
import com.garnevia.menu.ImageGeneratorMenu;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Higgsfield Supercomputer. The block only opens its menu and keeps its items; the screen and
 * NetworkHandler run the generations against the block entity's slots.
 */
public class ImageGeneratorBlock extends Block implements EntityBlock {

    public ImageGeneratorBlock(Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ImageGeneratorBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server opens the menu and syncs it back.
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        // ModMenus reads exactly one BlockPos back on the client, so that is all the buffer holds.
        serverPlayer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ImageGeneratorMenu(id, inv, pos),
                Component.translatable("block.higgsfield.image_generator")
        ), buf -> buf.writeBlockPos(pos));
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real replacement drops the slots, and it must happen before super removes the
        // block entity.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof ImageGeneratorBlockEntity generator) {
                Containers.dropContents(level, pos, generator.items());
                level.updateNeighbourForOutputSignal(pos, this);
            }
            super.onRemove(state, level, pos, newState, movedByPiston);
        }
    }
}
