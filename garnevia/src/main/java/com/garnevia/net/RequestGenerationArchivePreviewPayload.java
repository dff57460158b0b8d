/*
 * Describes the client's request to preview a single history item of a generation archive: the
 * archive's block position, a flag choosing the video list over the image list, and the item's
 * index within that list. The record travels as a custom payload identified by its type, and its
 * stream codec fixes the wire layout.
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
 * Asks the server for a preview of one history item of the archive at
 * {@code pos}, picked by its {@code index} among the images or videos.
 */
public record RequestGenerationArchivePreviewPayload(
        BlockPos pos,
        boolean video,
        int index) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestGenerationArchivePreviewPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(Garnevia.MODID,
                    "request_generation_archive_preview"));

    /**
     * Writes position, flag, then index as a variable-length int, and decodes in that same order;
     * an index of 5 takes one byte, while any negative index takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestGenerationArchivePreviewPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RequestGenerationArchivePreviewPayload::pos,
                    ByteBufCodecs.BOOL, RequestGenerationArchivePreviewPayload::video,
                    ByteBufCodecs.VAR_INT, RequestGenerationArchivePreviewPayload::index,
                    RequestGenerationArchivePreviewPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
