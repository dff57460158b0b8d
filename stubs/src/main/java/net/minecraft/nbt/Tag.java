// Host stand-in for a saved value.
package net.minecraft.nbt;

public interface Tag {
}
