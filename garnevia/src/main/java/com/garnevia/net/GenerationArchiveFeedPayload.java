/*
 * Carries one page of the generation archive: two parallel lists each for images and videos, plus
 * a cursor for each kind. It is serialised by hand rather than through a composite codec. write
 * and read walk the fields in the same fixed order, and the two string-list helpers encode each
 * list as a count followed by its entries.
 */
package com.garnevia.net;

import com.garnevia.Garnevia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A page of the generation archive: image and video entries with their
 * prompts and next-page cursors. {@code append} marks a page that extends
 * the previous one. Failures carry a message, empty lists and cursors of -1.
 */
public record GenerationArchiveFeedPayload(boolean success, String message,
                                           List<String> images,
                                           List<String> imagePrompts,
                                           double imageNextCursor,
                                           List<String> videos,
                                           List<String> videoPrompts,
                                           double videoNextCursor,
                                           boolean append) implements CustomPacketPayload {

    public static final Type<GenerationArchiveFeedPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath(Garnevia.MODID, "generation_archive_feed"));

    /**
     * The encoder writes through the instance method, and the decoder builds a new record through
     * the static read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GenerationArchiveFeedPayload> STREAM_CODEC =
        StreamCodec.of((buffer, payload) -> payload.write(buffer), buffer -> read(buffer));

    public static GenerationArchiveFeedPayload success(List<String> images,
                                                       List<String> imagePrompts,
                                                       double imageNextCursor,
                                                       List<String> videos,
                                                       List<String> videoPrompts,
                                                       double videoNextCursor,
                                                       boolean append) {
        return new GenerationArchiveFeedPayload(true, "", images, imagePrompts,
            imageNextCursor, videos, videoPrompts, videoNextCursor, append);
    }

    /**
     * A null message is replaced with an empty string before it reaches the string writer.
     */
    public static GenerationArchiveFeedPayload failure(String message) {
        return new GenerationArchiveFeedPayload(false, message == null ? "" : message,
            List.of(), List.of(), -1, List.of(), List.of(), -1, false);
    }

    /**
     * This order is the encoding: any field added, removed or moved here has to change read to
     * match.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(success);
        buffer.writeUtf(message);
        writeStrings(buffer, images);
        writeStrings(buffer, imagePrompts);
        buffer.writeDouble(imageNextCursor);
        writeStrings(buffer, videos);
        writeStrings(buffer, videoPrompts);
        buffer.writeDouble(videoNextCursor);
        buffer.writeBoolean(append);
    }

    private static GenerationArchiveFeedPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the reads happen in exactly the
        // order write produced the fields.
        return new GenerationArchiveFeedPayload(buffer.readBoolean(), buffer.readUtf(),
            readStrings(buffer), readStrings(buffer), buffer.readDouble(),
            readStrings(buffer), readStrings(buffer), buffer.readDouble(),
            buffer.readBoolean());
    }

    private static void writeStrings(RegistryFriendlyByteBuf buffer, List<String> values) {
        // The size goes first as a variable-length int so the reader knows how many strings
        // follow; an empty list writes just a zero.
        buffer.writeVarInt(values.size());
        for (String value : values) {
            buffer.writeUtf(value);
        }
    }

    private static List<String> readStrings(RegistryFriendlyByteBuf buffer) {
        // The count comes straight from the buffer and presizes the list; a negative count makes
        // the ArrayList constructor throw.
        int size = buffer.readVarInt();
        List<String> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(buffer.readUtf());
        }
        return values;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
