// Host stand-in for an item frame hung on a wall.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private final Direction facing;
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(Level level, BlockPos position, Direction facing) {
        super(level, position);
        this.facing = facing;
    }

    /** Hangs in free space on a block behind it. */
    public boolean survives() {
        return level.getBlockState(position).isAir() && !level.getBlockState(position.relative(facing.getOpposite())).isAir();
    }

    public void setItem(ItemStack item, boolean updateNeighbours) {
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    /** Sounds are not played here. */
    public void playPlacementSound() {
    }
}
