// Stand-in for DataFixerUpper's com.mojang.datafixers.Products (library class; not the real source).
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.util.Function12;
import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Function;

/** Groups of record fields, joined with and(...) and turned into a record codec with apply(...). */
public final class Products {
    private Products() {}

    /**
     * Each apply in this stub ignores its instance argument and joins the fields through
     * RecordCodecBuilder.combine, whereas in DataFixerUpper the instance passed in does the
     * joining.
     */
    @SuppressWarnings("unchecked")
    private static <F, R> App<F, R> combine(List<App<F, ?>> fields, Function<Object[], R> make) {
        return (App<F, R>) RecordCodecBuilder.combine((List<RecordCodecBuilder<Object, ?>>) (List<?>) fields, make);
    }

    public record P1<F, T1>(App<F, T1> t1) {
        public <T2> P2<F, T1, T2> and(App<F, T2> t2) { return new P2<>(t1, t2); }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> f) { return combine(List.of(t1), a -> f.apply((T1) a[0])); }
    }

    public record P2<F, T1, T2>(App<F, T1> t1, App<F, T2> t2) {
        public <T3> P3<F, T1, T2, T3> and(App<F, T3> t3) { return new P3<>(t1, t2, t3); }
    }

    public record P3<F, T1, T2, T3>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3) {
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function3<T1, T2, T3, R> f) {
            return combine(List.of(t1, t2, t3), a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }

    public record P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12>(List<App<F, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> f) {
            return combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5],
                    (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11]));
        }
    }
}
