// Host stand-in for mirroring a placed block, expressed as the rotation it implies.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** LEFT_RIGHT flips north and south, FRONT_BACK east and west. */
    public Rotation getRotation(Direction facing) {
        boolean flipped = this == LEFT_RIGHT ? facing.getStepZ() != 0 : this == FRONT_BACK && facing.getStepX() != 0;
        return flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
