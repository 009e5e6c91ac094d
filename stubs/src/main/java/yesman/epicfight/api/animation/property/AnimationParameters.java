// Stand-in for Epic Fight's yesman.epicfight.api.animation.property.AnimationParameters (host class; not the real source).
package yesman.epicfight.api.animation.property;

/** Up to ten values handed to an animation event body. */
@SuppressWarnings("unchecked")
public class AnimationParameters<A, B, C, D, E, F, G, H, I, J> {
    private final Object[] values;

    private AnimationParameters(Object... values) { this.values = values; }

    public static <A> AnimationParameters<A, ?, ?, ?, ?, ?, ?, ?, ?, ?> of(A first) {
        return new AnimationParameters<>(first);
    }

    public A first() { return values.length > 0 ? (A) values[0] : null; }
}
