/*
 * Carries an image generation request: a prompt, a list of path strings, a target number, and the
 * requested width and height.
 */
package com.garnevia.net;

import com.garnevia.Garnevia;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Request to generate an image from the given prompt and dropped reference
 * paths, for the given target and size.
 */
public record GenerateImagePayload(String prompt, List<String> droppedPaths,
                                   int target, int width, int height) implements CustomPacketPayload {

    public static final Type<GenerateImagePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath(Garnevia.MODID, "generate_image"));

    /**
     * Encodes the prompt, then the paths as a count followed by each string, then target, width
     * and height as variable-length ints. The decoder reads them back in this order, so reordering
     * fields changes the encoding for both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GenerateImagePayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, GenerateImagePayload::prompt,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), GenerateImagePayload::droppedPaths,
            ByteBufCodecs.VAR_INT, GenerateImagePayload::target,
            ByteBufCodecs.VAR_INT, GenerateImagePayload::width,
            ByteBufCodecs.VAR_INT, GenerateImagePayload::height,
            GenerateImagePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
