// Host stand-in for the camera, at the player's eyes.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 getPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        BlockPos feet = minecraft.player == null ? BlockPos.ZERO : minecraft.player.blockPosition();
        return new Vec3(feet.getX() + 0.5, feet.getY() + 1.62, feet.getZ() + 0.5);
    }
}
