// Blaze3D stand-in for the game window. None opens here: its handle is 0, and the GUI is
// sized as an 854 x 480 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    public long getWindow() {
        return 0L;
    }

    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
