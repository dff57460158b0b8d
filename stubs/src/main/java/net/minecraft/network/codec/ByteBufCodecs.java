// Host stand-in for Minecraft's basic buffer codecs.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    private ByteBufCodecs() {
    }

    /** A UTF-8 string; writing refuses one longer than maxLength characters, as the host does. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, value) -> {
            // Throws IllegalArgumentException where the game throws EncoderException, and the
            // reader takes any length, where the game refuses one over maxLength.
            if (value.length() > maxLength) throw new IllegalArgumentException("String too long: " + value.length() + " > " + maxLength);
            FriendlyByteBuf.writeUtf(buf, value);
        }, FriendlyByteBuf::readUtf);
    }

    /** A length-prefixed byte array; reading refuses one longer than maxSize. */
    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, bytes) -> {
            // The game throws EncoderException here, and DecoderException for the read check.
            if (bytes.length > maxSize) throw new IllegalArgumentException("Byte array too long: " + bytes.length + " > " + maxSize);
            FriendlyByteBuf.writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = FriendlyByteBuf.readVarInt(buf);
            if (length > maxSize) throw new IllegalArgumentException("Byte array too long: " + length + " > " + maxSize);
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    public static <B extends ByteBuf, V> Function<StreamCodec<B, V>, StreamCodec<B, List<V>>> list() {
        return element -> StreamCodec.of((buf, values) -> {
            FriendlyByteBuf.writeVarInt(buf, values.size());
            for (V value : values) element.encode(buf, value);
        }, buf -> {
            int size = FriendlyByteBuf.readVarInt(buf);
            List<V> values = new ArrayList<>(size);
            for (int i = 0; i < size; i++) values.add(element.decode(buf));
            return values;
        });
    }
}
