/*
 * Carries a prompt from the image GUI: a numeric prompt-type id, the block position, the prompt
 * text, whether to reuse the last photo, and a photo path. The stream codec fixes the field order,
 * and promptType turns the raw id back into a PromptType.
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
 * A prompt request from the image GUI; {@code typeId} selects the
 * {@link PromptType}.
 */
public record SubmitPromptPayload(int typeId, BlockPos pos, String prompt,
                                  boolean useLastPhoto, String photoPath)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SubmitPromptPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    Garnevia.MODID, "submit_prompt"));

    /**
     * Both strings must be non-null to encode; STRING_UTF8 also caps their length, so an over-long
     * prompt fails to encode rather than being cut short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPromptPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SubmitPromptPayload::typeId,
                    BlockPos.STREAM_CODEC, SubmitPromptPayload::pos,
                    ByteBufCodecs.STRING_UTF8, SubmitPromptPayload::prompt,
                    ByteBufCodecs.BOOL, SubmitPromptPayload::useLastPhoto,
                    ByteBufCodecs.STRING_UTF8, SubmitPromptPayload::photoPath,
                    SubmitPromptPayload::new);

    /**
     * Looks the id up on every call; the codec accepts any int, so unknown ids reach byId
     * unchanged.
     */
    public PromptType promptType() {
        return PromptType.byId(typeId);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
