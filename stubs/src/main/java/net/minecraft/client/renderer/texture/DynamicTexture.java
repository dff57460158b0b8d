// Host stand-in for a texture made from an image at run time; nothing is uploaded here.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    public DynamicTexture(NativeImage pixels) {
    }

    public void setFilter(boolean blur, boolean mipmap) {
    }
}
