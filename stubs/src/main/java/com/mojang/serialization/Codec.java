// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (library interface; not the real source).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Decodes values of type A from a data format and encodes them back. */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    static <A> Codec<A> of(Decoder<A> decoder, Encoder<A> encoder) {
        return new Codec<>() {
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decoder.parse(ops, input); }
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return encoder.encodeStart(ops, value); }
        };
    }
    interface Decoder<A> { <T> DataResult<A> parse(DynamicOps<T> ops, T input); }
    interface Encoder<A> { <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value); }

    Codec<Integer> INT = of(new Decoder<>() {
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::intValue); }
    }, new Encoder<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer v) { return DataResult.success(ops.createNumeric(v)); }
    });
    Codec<Float> FLOAT = of(new Decoder<>() {
        public <T> DataResult<Float> parse(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::floatValue); }
    }, new Encoder<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float v) { return DataResult.success(ops.createNumeric(v)); }
    });
    Codec<Boolean> BOOL = of(new Decoder<>() {
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); }
    }, new Encoder<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean v) { return DataResult.success(ops.createBoolean(v)); }
    });
    Codec<String> STRING = of(new Decoder<>() {
        public <T> DataResult<String> parse(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
    }, new Encoder<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String v) { return DataResult.success(ops.createString(v)); }
    });

    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> range(N min, N max) {
        return v -> v.compareTo(min) >= 0 && v.compareTo(max) <= 0 ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
    }
    static Codec<Integer> intRange(int min, int max) { return INT.comapFlatMap(range(min, max), v -> v); }
    static Codec<Float> floatRange(float min, float max) { return FLOAT.comapFlatMap(range(min, max), v -> v); }

    /** Decodes with this codec, then checks/converts the value. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(new Decoder<>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> parse(DynamicOps<T> ops, T in) { return self.parse(ops, in).flatMap(a -> (DataResult<S>) to.apply(a)); }
        }, new Encoder<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S v) { return self.encodeStart(ops, from.apply(v)); }
        });
    }
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(new Decoder<>() {
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T in) {
                return ops.getList(in).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    for (T item : items) {
                        DataResult<A> r = self.parse(ops, item);
                        // In this stub the first element that fails ends decoding, and the error
                        // carries no list; DataFixerUpper's list codec goes on through the other
                        // elements and keeps those that decoded as a partial result.
                        if (r.result().isEmpty()) return DataResult.error(() -> r.error().map(DataResult.PartialResult::message).orElse("null element") + "; in list " + in);
                        out.add(r.result().get());
                    }
                    return DataResult.success(out);
                });
            }
        }, new Encoder<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> list) {
                List<T> out = new ArrayList<>();
                for (A a : list) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    if (r.result().isEmpty()) return r;
                    out.add(r.result().get());
                }
                return DataResult.success(ops.createList(out));
            }
        });
    }

    /** A required field of an object. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> map) {
                T v = map.get(name);
                return v == null ? DataResult.error(() -> "No key " + name + " in MapLike" + map) : self.parse(ops, v);
            }
            @Override public <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return self.encodeStart(ops, value).map(t -> { out.put(name, t); return null; });
            }
        };
    }

    /** An optional field: empty when absent; a present value must decode. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> map) {
                T v = map.get(name);
                return v == null ? DataResult.success(Optional.empty()) : self.parse(ops, v).map(Optional::of);
            }
            @Override public <T> DataResult<Void> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> out) {
                return value.isEmpty() ? DataResult.success(null) : self.fieldOf(name).encode(value.get(), ops, out);
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
