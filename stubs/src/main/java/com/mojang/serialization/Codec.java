// Host stand-in for DataFixerUpper's codec: here every saved value is kept as a string.
package com.mojang.serialization;

import java.util.function.Function;

/**
 * Encodes straight to strings; DataFixerUpper's codecs go through DynamicOps and return
 * DataResult.
 */
public final class Codec<A> {
    public static final Codec<String> STRING = new Codec<>(Function.identity(), Function.identity());

    private final Function<A, String> encoder;
    private final Function<String, A> decoder;

    private Codec(Function<A, String> encoder, Function<String, A> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return new Codec<>(value -> encoder.apply(from.apply(value)), text -> to.apply(decoder.apply(text)));
    }

    public String encode(A value) {
        return encoder.apply(value);
    }

    public A decode(String text) {
        return decoder.apply(text);
    }
}
