// Host stand-in for the server's level, with the map storage the mod writes to.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server) {
        super(server);
    }

    public MapId getFreeMapId() {
        return new MapId(maps.size());
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        maps.put(id.id(), data);
    }
}
