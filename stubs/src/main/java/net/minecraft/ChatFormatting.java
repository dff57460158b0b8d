// Host stand-in for Minecraft's chat colours: the colours the mod names.
package net.minecraft;

public enum ChatFormatting {
    BLUE, DARK_AQUA, DARK_GRAY, GRAY, GREEN, AQUA, RED, YELLOW
}
