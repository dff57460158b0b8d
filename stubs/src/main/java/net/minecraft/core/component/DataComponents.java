// Host stand-in for Minecraft's own item data kinds: the map id a filled map carries.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    /**
     * Saves the id as a string, where the game saves an int.
     */
    public static final DataComponentType<MapId> MAP_ID = BuiltInRegistries.DATA_COMPONENT_TYPE.register(
            ResourceLocation.withDefaultNamespace("map_id"),
            DataComponentType.<MapId>builder()
                    .persistent(Codec.STRING.xmap(id -> new MapId(Integer.parseInt(id)), id -> Integer.toString(id.id())))
                    .networkSynchronized(ByteBufCodecs.VAR_INT.map(MapId::new, MapId::id))
                    .build());

    private DataComponents() {
    }
}
