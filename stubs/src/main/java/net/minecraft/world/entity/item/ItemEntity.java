// Host stand-in for a dropped stack lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, BlockPos position, ItemStack item) {
        super(level, position);
        this.item = item;
    }
}
