// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec (library class; not the real source).
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Decodes a value from the fields of an object (and writes it back as fields). */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> map);
    public abstract <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> out);

    /** This value read from (a field of) a record O. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> map) { return self.decode(ops, map).map(to); }
            @Override public <T> DataResult<Void> encode(S value, DynamicOps<T> ops, Map<String, T> out) { return self.encode(from.apply(value), ops, out); }
        };
    }

    /** The codec of a whole object made of these fields. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(new Codec.Decoder<>() {
            public <T> DataResult<A> parse(DynamicOps<T> ops, T in) { return ops.getMap(in).flatMap(m -> self.decode(ops, m)); }
        }, new Codec.Encoder<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                Map<String, T> out = new LinkedHashMap<>();
                return self.encode(value, ops, out).map(v -> ops.createMap(out));
            }
        });
    }
}
