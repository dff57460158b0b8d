/*
 * Sends a field-less request from the client asking for the supercomputer's current state; the
 * answer comes back as a separate status payload.
 */
package com.garnevia.net;

import com.garnevia.Garnevia;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks the server for the supercomputer's live state (credit balance + current
 * per-generation costs).
 */
public record RequestSupercomputerStatusPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestSupercomputerStatusPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(Garnevia.MODID,
                    "request_supercomputer_status"));

    /**
     * A unit codec writes no bytes and decodes to this single instance; encoding still succeeds
     * for any instance because field-less records are all equal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSupercomputerStatusPayload> STREAM_CODEC =
            StreamCodec.unit(new RequestSupercomputerStatusPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
