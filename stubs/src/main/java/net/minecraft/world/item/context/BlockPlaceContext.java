// Host stand-in for placing a block: it goes against the clicked face, facing the player's way.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                new net.minecraft.world.phys.BlockHitResult(context.getClickedPos(), context.getClickedFace()));
    }

    @Override
    public BlockPos getClickedPos() {
        return super.getClickedPos().relative(getClickedFace());
    }

    public Direction getHorizontalDirection() {
        return getPlayer() == null ? Direction.NORTH : getPlayer().getDirection();
    }
}
