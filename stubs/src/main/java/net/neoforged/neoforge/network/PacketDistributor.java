// NeoForge stand-in: sends a payload to the other side. It is written with its codec, read back
// into a fresh copy, and handed to the registered handler on the receiver's next tick.
package net.neoforged.neoforge.network;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        // The player argument is ignored: the payload always reaches this process's one client
        // player.
        deliver(PayloadRegistrar.TO_CLIENT, payload, client.player, client::execute);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        deliver(PayloadRegistrar.TO_SERVER, payload, client.player, client.getSingleplayerServer()::execute);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> side,
                                CustomPacketPayload payload, Player receiver, java.util.function.Consumer<Runnable> queue) {
        PayloadRegistrar.Registration registration = side.get(payload.type());
        if (registration == null) throw new IllegalStateException("Payload not registered for this side: " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        registration.codec().encode(buf, payload);
        Object copy = registration.codec().decode(buf);
        queue.accept(() -> registration.handler().handle(copy, new IPayloadContext(receiver)));
    }
}
