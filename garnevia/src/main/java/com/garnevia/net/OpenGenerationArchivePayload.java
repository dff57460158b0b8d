/*
 * Carries a single block position asking for that block's generation archive to be opened, encoded
 * through the standard block position codec.
 */
package com.garnevia.net;

import com.garnevia.Garnevia;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Asks to open the generation archive of the block at {@code pos}. */
public record OpenGenerationArchivePayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<OpenGenerationArchivePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath(Garnevia.MODID, "open_generation_archive"));

    /**
     * The composite has one field, so the encoded form is exactly the encoded position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenGenerationArchivePayload> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenGenerationArchivePayload::pos,
            OpenGenerationArchivePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
