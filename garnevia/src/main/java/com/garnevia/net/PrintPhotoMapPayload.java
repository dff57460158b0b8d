/*
 * Carries one path string asking for a map to be printed from a photo, encoded as a single UTF-8
 * string with no other fields.
 */
package com.garnevia.net;

import com.garnevia.Garnevia;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Asks to print a map from the photo at {@code photoPath}. */
public record PrintPhotoMapPayload(String photoPath) implements CustomPacketPayload {

    public static final Type<PrintPhotoMapPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath(Garnevia.MODID, "print_photo_map"));

    /**
     * The string codec enforces its default maximum length when decoding, so an over-long path
     * fails to decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PrintPhotoMapPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PrintPhotoMapPayload::photoPath,
            PrintPhotoMapPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
