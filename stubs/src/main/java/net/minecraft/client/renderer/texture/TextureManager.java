// Host stand-in for the client's textures: a run-time texture gets a fresh id; nothing is drawn
// with it here.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private int counter;

    public ResourceLocation register(String name, DynamicTexture texture) {
        return ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + ++counter);
    }

    public void release(ResourceLocation location) {
    }
}
