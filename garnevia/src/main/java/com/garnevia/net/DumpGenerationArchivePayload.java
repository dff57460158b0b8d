/*
 * Carries a request naming a block position, whether the item is a video or an image, and an index
 * into that archive list.
 */
package com.garnevia.net;

import com.garnevia.Garnevia;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks for the archive item at {@code index} (image or video) of the block
 * at {@code pos} to be dumped.
 */
public record DumpGenerationArchivePayload(BlockPos pos, boolean video, int index) implements CustomPacketPayload {

    public static final Type<DumpGenerationArchivePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath(Garnevia.MODID, "dump_generation_archive"));

    /**
     * Fields are encoded in the listed order (position, flag, then index as a variable-length int)
     * and decoded in the same order into the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DumpGenerationArchivePayload> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, DumpGenerationArchivePayload::pos,
            ByteBufCodecs.BOOL, DumpGenerationArchivePayload::video,
            ByteBufCodecs.VAR_INT, DumpGenerationArchivePayload::index,
            DumpGenerationArchivePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
