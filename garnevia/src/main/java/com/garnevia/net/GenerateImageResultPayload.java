package com.garnevia.net;

import com.garnevia.Garnevia;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Outcome of a {@link GenerateImagePayload}.
 * {@code imageBytes} carries the image on success; it is empty on
 * failure, in which case {@code message} describes the error.
 */
public record GenerateImageResultPayload(boolean success, String message, byte[] imageBytes) implements CustomPacketPayload {

    /** Upper bound on the encoded image size. */
    public static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;

    public static final Type<GenerateImageResultPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath(Garnevia.MODID, "generate_image_result"));

    /**
     * A byte array longer than MAX_IMAGE_BYTES (8,388,608 bytes) is rejected when read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GenerateImageResultPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.BOOL, GenerateImageResultPayload::success,
            ByteBufCodecs.STRING_UTF8, GenerateImageResultPayload::message,
            ByteBufCodecs.byteArray(MAX_IMAGE_BYTES), GenerateImageResultPayload::imageBytes,
            GenerateImageResultPayload::new);

    /**
     * The message is always empty on success. The size of bytes is not checked here.
     */
    public static GenerateImageResultPayload success(byte[] bytes) {
        return new GenerateImageResultPayload(true, "", bytes);
    }

    /**
     * A null message becomes "", since STRING_UTF8 cannot write null. Failures always carry an
     * empty array, never null.
     */
    public static GenerateImageResultPayload failure(String message) {
        return new GenerateImageResultPayload(false, message == null ? "" : message, new byte[0]);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
