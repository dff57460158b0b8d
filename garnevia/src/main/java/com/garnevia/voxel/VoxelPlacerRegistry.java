/*
 * A single shared instance keeps the in-progress placement sessions and their requesters. Its
 * onServerTick handler advances every session once per server tick. A session that finishes or
 * throws is removed and its requester's marker cleared, and the requester, if online, gets a
 * message with the block count and grid size. submit adds both the session and the marker, and
 * isPlacing reads only the markers.
 */
package com.garnevia.voxel;

import com.garnevia.Garnevia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Holds in-flight voxel placement sessions and ticks them on each
 * {@link ServerTickEvent.Post}.
 */
public final class VoxelPlacerRegistry {
    private static final VoxelPlacerRegistry INSTANCE = new VoxelPlacerRegistry();

    private record Entry(VoxelPlacer placer, UUID requester) {}

    private final List<Entry> active = new ArrayList<>();
    /**
     * Used as a set of requester ids; a ConcurrentHashMap lets isPlacing be called off the server
     * thread while ticks remove entries.
     */
    private final ConcurrentHashMap<UUID, Boolean> markers = new ConcurrentHashMap<>();

    private VoxelPlacerRegistry() {}

    public static VoxelPlacerRegistry get() {
        return INSTANCE;
    }

    /** Register a placement session. Must be submitted from the server thread. */
    public void submit(VoxelPlacer placer, UUID requester) {
        active.add(new Entry(placer, requester));
        markers.put(requester, Boolean.TRUE);
    }

    /** True if this player currently has a voxel placement in progress. */
    public boolean isPlacing(UUID requester) {
        return markers.containsKey(requester);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (active.isEmpty()) return;

        MinecraftServer server = event.getServer();
        Iterator<Entry> iter = active.iterator();
        while (iter.hasNext()) {
            Entry entry = iter.next();
            boolean done;
            // A throwing session is logged and ended, so it is not retried on every following
            // tick.
            try {
                done = entry.placer.tick();
            } catch (Throwable t) {
                Garnevia.LOGGER.error("voxel placement failed", t);
                done = true;
            }
            if (done) {
                // Removing through the iterator avoids ConcurrentModificationException while the
                // list is being walked.
                iter.remove();
                markers.remove(entry.requester);
                // A requester who has gone offline simply gets no report; the session is still
                // cleared.
                ServerPlayer player = server.getPlayerList().getPlayer(entry.requester);
                if (player != null) {
                    // These are the totals from the finished placer: blocks actually set, which
                    // excludes empty and air voxels, and the grid dimensions.
                    int blocks = entry.placer.placed();
                    int w = entry.placer.width();
                    int h = entry.placer.height();
                    int d = entry.placer.depth();
                    player.sendSystemMessage(Component.literal(
                            "[Higgsfield] Placed " + blocks + " blocks (" + w + "x" + h + "x" + d + ")."));
                }
            }
        }
    }
}
