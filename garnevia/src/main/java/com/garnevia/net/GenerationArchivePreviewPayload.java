/*
 * Carries the outcome of a preview request for one archive item, identified by its video flag and
 * index. It holds the image bytes on success, or a message and an empty array on failure.
 */
package com.garnevia.net;

import com.garnevia.Garnevia;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Preview bytes for one archive item.
 */
public record GenerationArchivePreviewPayload(boolean success, String message,
                                              boolean video, int index,
                                              byte[] imageBytes) implements CustomPacketPayload {

    public static final Type<GenerationArchivePreviewPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath(Garnevia.MODID, "generation_archive_preview"));

    /**
     * The byte array decoder refuses arrays longer than
     * GenerateImageResultPayload.MAX_IMAGE_BYTES, 8 * 1024 * 1024 = 8,388,608 bytes, the same
     * bound used for generated images.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GenerationArchivePreviewPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.BOOL, GenerationArchivePreviewPayload::success,
            ByteBufCodecs.STRING_UTF8, GenerationArchivePreviewPayload::message,
            ByteBufCodecs.BOOL, GenerationArchivePreviewPayload::video,
            ByteBufCodecs.VAR_INT, GenerationArchivePreviewPayload::index,
            ByteBufCodecs.byteArray(GenerateImageResultPayload.MAX_IMAGE_BYTES), GenerationArchivePreviewPayload::imageBytes,
            GenerationArchivePreviewPayload::new);

    public static GenerationArchivePreviewPayload success(boolean video, int index, byte[] bytes) {
        return new GenerationArchivePreviewPayload(true, "", video, index, bytes);
    }

    /**
     * Keeps the video flag and index even on failure, so every response names the item it
     * concerns; a null message becomes empty.
     */
    public static GenerationArchivePreviewPayload failure(String message, boolean video, int index) {
        return new GenerationArchivePreviewPayload(false, message == null ? "" : message, video, index, new byte[0]);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
