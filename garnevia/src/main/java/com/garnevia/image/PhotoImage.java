package com.garnevia.image;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.Base64;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * PNG bytes of a photo.
 */
public record PhotoImage(byte[] png) {

    /** Cap on the encoded PNG size sent over the wire. */
    private static final int MAX_BYTES = 1 << 20; // 1 MiB

    /** Stored as a Base64 string. */
    public static final Codec<PhotoImage> CODEC = Codec.STRING.xmap(
            s -> new PhotoImage(Base64.getDecoder().decode(s)),
            p -> Base64.getEncoder().encodeToString(p.png()));

    /**
     * Decoding from the network rejects arrays over MAX_BYTES. CODEC checks no length.
     */
    public static final StreamCodec<ByteBuf, PhotoImage> STREAM_CODEC =
            ByteBufCodecs.byteArray(MAX_BYTES).map(PhotoImage::new, PhotoImage::png);

    // byte[] needs content equality
    @Override
    public boolean equals(Object o) {
        return o instanceof PhotoImage p && Arrays.equals(png, p.png);
    }

    /**
     * Must agree with equals, so it hashes the array contents.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(png);
    }

    @Override
    public String toString() {
        // Prints only the length, never the bytes.
        return "PhotoImage[" + png.length + " bytes]";
    }
}
