// Host stand-in for the item that places its block against the clicked face.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext placement = new BlockPlaceContext(context);
        // Only an air target is accepted here, unlike Minecraft, which also places into
        // replaceable blocks.
        if (!context.getLevel().getBlockState(placement.getClickedPos()).isAir()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(placement);
        if (state == null) return InteractionResult.FAIL;
        if (!context.getLevel().isClientSide) {
            context.getLevel().setBlock(placement.getClickedPos(), state, Block.UPDATE_ALL);
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
