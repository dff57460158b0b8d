/*
 * Reports the supercomputer's state back to the client, built through the success or failure
 * factories and sent with a hand-written codec. The codec writes the flag, the message and four
 * doubles in a fixed order, and the reader rebuilds the record in that same order.
 */
package com.garnevia.net;

import com.garnevia.Garnevia;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The supercomputer's live state: credit balance and per-generation costs.
 * On failure it carries {@code success = false} and a message; the other
 * fields are zero.
 */
public record SupercomputerStatusPayload(
        boolean success,
        String message,
        double credits,
        double imageCost,
        double videoCost,
        double threeDCost) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SupercomputerStatusPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    Garnevia.MODID, "supercomputer_status"));

    /**
     * The decoder relies on Java evaluating constructor arguments left to right, so each read
     * lands in the matching field; reordering either the writes or the reads misaligns every later
     * value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SupercomputerStatusPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeBoolean(p.success());
                        // The message is written even on success, so the reader decodes one fixed
                        // layout without branching on the flag.
                        ByteBufCodecs.STRING_UTF8.encode(buf, p.message());
                        buf.writeDouble(p.credits());
                        buf.writeDouble(p.imageCost());
                        buf.writeDouble(p.videoCost());
                        buf.writeDouble(p.threeDCost());
                    },
                    buf -> new SupercomputerStatusPayload(
                            buf.readBoolean(),
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble()));

    /** A live status reading. */
    public static SupercomputerStatusPayload success(double credits, double imageCost, double videoCost, double threeDCost) {
        return new SupercomputerStatusPayload(true, "", credits, imageCost, videoCost, threeDCost);
    }

    /** No usable status; a null message becomes empty. */
    public static SupercomputerStatusPayload failure(String message) {
        // Mapping null to an empty string matters because STRING_UTF8 cannot encode null.
        return new SupercomputerStatusPayload(false, message == null ? "" : message, 0, 0, 0, 0);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
