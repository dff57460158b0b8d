// Host stand-in for a quarter-turn rotation of a placed block.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** Turns a horizontal facing; vertical faces stay. */
    public Direction rotate(Direction direction) {
        if (!direction.getAxis().isHorizontal()) return direction;
        for (int i = 0; i < ordinal(); i++) direction = direction.getClockWise();
        return direction;
    }
}
