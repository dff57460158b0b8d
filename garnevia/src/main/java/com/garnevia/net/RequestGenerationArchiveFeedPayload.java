package com.garnevia.net;

import com.garnevia.Garnevia;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks the server for the next page of an archive's history. {@code append}
 * distinguishes the fresh initial load from a {@code moreImages}/{@code
 * moreVideos} request; a negative cursor means no cursor (start at the newest).
 */
public record RequestGenerationArchiveFeedPayload(
        BlockPos pos,
        boolean append,
        boolean loadImages,
        double imageCursor,
        boolean loadVideos,
        double videoCursor) implements CustomPacketPayload {

    /**
     * The namespace and path form the channel id; client and server must register the same one.
     */
    public static final CustomPacketPayload.Type<RequestGenerationArchiveFeedPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(Garnevia.MODID,
                    "request_generation_archive_feed"));

    /**
     * Field order here is the wire order. Reordering or inserting a field breaks decoding unless
     * both sides change together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestGenerationArchiveFeedPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RequestGenerationArchiveFeedPayload::pos,
                    ByteBufCodecs.BOOL, RequestGenerationArchiveFeedPayload::append,
                    ByteBufCodecs.BOOL, RequestGenerationArchiveFeedPayload::loadImages,
                    ByteBufCodecs.DOUBLE, RequestGenerationArchiveFeedPayload::imageCursor,
                    ByteBufCodecs.BOOL, RequestGenerationArchiveFeedPayload::loadVideos,
                    ByteBufCodecs.DOUBLE, RequestGenerationArchiveFeedPayload::videoCursor,
                    RequestGenerationArchiveFeedPayload::new);

    /** Initial load: both tabs, from the newest.*/
    public static RequestGenerationArchiveFeedPayload initial(BlockPos pos) {
        // append=false marks a fresh load. Both cursors are -1, the negative "no cursor" value, so
        // each tab starts at the newest.
        return new RequestGenerationArchiveFeedPayload(pos, false, true, -1, true, -1);
    }

    /** The next page of the image tab (video tab untouched). */
    public static RequestGenerationArchiveFeedPayload moreImages(BlockPos pos, double cursor) {
        // Only loadImages is set. The video cursor is sent as -1 next to loadVideos=false.
        return new RequestGenerationArchiveFeedPayload(pos, true, true, cursor, false, -1);
    }

    /** The next page of the video tab (image tab untouched).*/
    public static RequestGenerationArchiveFeedPayload moreVideos(BlockPos pos, double cursor) {
        // Mirror of moreImages: loadImages is false and its cursor is -1.
        return new RequestGenerationArchiveFeedPayload(pos, true, false, -1, true, cursor);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
