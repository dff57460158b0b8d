// Host stand-in for the client's textures: run-time textures are kept by name until released.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private int counter;

    public ResourceLocation register(String name, DynamicTexture texture) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + ++counter);
        textures.put(location, texture);
        return location;
    }

    public void release(ResourceLocation location) {
        textures.remove(location);
    }

    public Map<ResourceLocation, DynamicTexture> textures() {
        return textures;
    }
}
