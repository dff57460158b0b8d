// Host stand-in for a map's pixels: 128 x 128 packed map colour ids.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceLocation;

public class MapItemSavedData {
    public final byte[] colors = new byte[128 * 128];
    private boolean dirty;

    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition,
                                               boolean unlimitedTracking, ResourceLocation dimension) {
        return new MapItemSavedData();
    }

    /** A copy that no longer follows the world. */
    public MapItemSavedData locked() {
        MapItemSavedData copy = new MapItemSavedData();
        System.arraycopy(colors, 0, copy.colors, 0, colors.length);
        return copy;
    }

    public void setDirty() {
        dirty = true;
    }

    private void setColorsDirty(int x, int z) {
        setDirty();
    }
}
