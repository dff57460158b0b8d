package com.garnevia.net;

import com.garnevia.Garnevia;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Opens a prompt screen of the given {@link PromptType} for the block at
 * {@code pos}.
 *
 * @param existingPrompt prompt text to show in the opened screen
 */
public record OpenPromptScreenPayload(int typeId, BlockPos pos, String existingPrompt) implements CustomPacketPayload {

    public static final Type<OpenPromptScreenPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath(Garnevia.MODID, "open_prompt_screen"));

    /**
     * typeId travels as a plain VarInt, so any int decodes. existingPrompt cannot be null, because
     * STRING_UTF8 does not write null.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenPromptScreenPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, OpenPromptScreenPayload::typeId,
            BlockPos.STREAM_CODEC, OpenPromptScreenPayload::pos,
            ByteBufCodecs.STRING_UTF8, OpenPromptScreenPayload::existingPrompt,
            OpenPromptScreenPayload::new);

    /** Unknown {@link #typeId} values resolve to {@link PromptType#IMAGE_MAP}. */
    public PromptType promptType() {
        return PromptType.byId(typeId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
