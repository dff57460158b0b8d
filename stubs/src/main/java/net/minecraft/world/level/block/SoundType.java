// Host stand-in: block sounds are not played here.
package net.minecraft.world.level.block;

public enum SoundType {
    METAL
}
