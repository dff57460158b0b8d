// Host stand-in for the level renderer's camera holder.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera = new Camera();

    public Camera getMainCamera() {
        return camera;
    }
}
