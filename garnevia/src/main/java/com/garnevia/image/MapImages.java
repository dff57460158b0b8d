/*
 * Turns map color arrays into filled-map item stacks on the server. Each array gets a new map id
 * and its own locked map data holding a copy of the colors, which is registered with the level. It
 * then gets an ItemStack carrying that id and, optionally, the source image path.
 * createFilledMapGrid runs an image through ImageToMap and makes one map per tile, in the same
 * row-major order.
 */
package com.garnevia.image;

import com.garnevia.Garnevia;
import com.garnevia.registry.ModDataComponents;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class MapImages {
    private static final int MAP_DIM = 128;

    private MapImages() {
    }

    public static ItemStack createFilledMap(ServerLevel level, byte[] colors) {
        return createFilledMap(level, colors, null);
    }

    /**
     * Copies min(colors.length, data.colors.length) bytes, so longer input is truncated and
     * shorter input leaves the rest unchanged. Colors are copied before locked() is called. The
     * result of locked() replaces data, so that result is the object marked dirty and stored. A
     * null or blank sourcePath sets no source component.
     */
    public static ItemStack createFilledMap(ServerLevel level, byte[] colors, @Nullable String sourcePath) {
        MapId mapId = level.getFreeMapId();
        MapItemSavedData data = MapItemSavedData.createFresh(0.0, 0.0, (byte) 3, false, false,
                level.dimension());
        System.arraycopy(colors, 0, data.colors, 0, Math.min(colors.length, data.colors.length));
        data = data.locked();

        markFullyDirty(data);

        level.setMapData(mapId, data);

        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        stack.set(DataComponents.MAP_ID, mapId);
        if (sourcePath != null && !sourcePath.isBlank()) {
            stack.set(ModDataComponents.SOURCE_IMAGE.get(), sourcePath);
        }
        return stack;
    }

    public static List<ItemStack> createFilledMapGrid(ServerLevel level, Path imagePath, int tilesWide, int tilesHigh)
            throws IOException {
        List<byte[]> tiles = ImageToMap.convertTiles(imagePath, tilesWide, tilesHigh);
        List<ItemStack> maps = new ArrayList<>(tiles.size());
        // Every tile stack gets the same absolute path.
        String sourcePath = imagePath.toAbsolutePath().toString();
        for (byte[] colors : tiles) {
            maps.add(createFilledMap(level, colors, sourcePath));
        }
        return maps;
    }

    /**
     * Invokes setColorsDirty through reflection at corners (0,0) and (127,127), so the dirty
     * region spans the whole map. If the method cannot be found or invoked, a warning is logged
     * and only setDirty is called.
     */
    private static void markFullyDirty(MapItemSavedData data) {
        try {
            Method m = MapItemSavedData.class.getDeclaredMethod("setColorsDirty", int.class, int.class);
            m.setAccessible(true);
            m.invoke(data, 0, 0);
            m.invoke(data, MAP_DIM - 1, MAP_DIM - 1);
        } catch (ReflectiveOperationException e) {
            Garnevia.LOGGER.warn("Could not mark map colors dirty; map may not sync immediately", e);
            data.setDirty();
        }
    }
}
