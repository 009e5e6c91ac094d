// Stand-in for Epic Fight's yesman.epicfight.api.animation.property.AnimationEvent (host class; not the real source).
package yesman.epicfight.api.animation.property;

import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** A body run when a playing clip passes the event's time; the body is compared by identity by callers. */
public class AnimationEvent<T extends AnimationEvent.Body, P extends AnimationParameters<?, ?, ?, ?, ?, ?, ?, ?, ?, ?>> {
    @FunctionalInterface
    public interface Body {
        void fire(LivingEntityPatch<?> patch, AssetAccessor<? extends StaticAnimation> animation,
                AnimationParameters<?, ?, ?, ?, ?, ?, ?, ?, ?, ?> params);
    }

    protected final float time;
    private final T event;
    private final P params;

    protected AnimationEvent(float time, T event, P params) {
        this.time = time;
        this.event = event;
        this.params = params;
    }

    public P getParameters() { return params; }

    /** Fires once, on the tick whose clip time span [prevElapsed, elapsed) holds the event time. */
    public void execute(LivingEntityPatch<?> patch, AssetAccessor<? extends StaticAnimation> animation, float prevElapsed, float elapsed) {
        if (time >= prevElapsed && time < elapsed) {
            executeWithNewParams(patch, animation, prevElapsed, elapsed, params);
        }
    }

    public void executeWithNewParams(LivingEntityPatch<?> patch, AssetAccessor<? extends StaticAnimation> animation,
            float prevElapsed, float elapsed, AnimationParameters<?, ?, ?, ?, ?, ?, ?, ?, ?, ?> parameters) {
        event.fire(patch, animation, parameters);
    }

    /** An event at one clip time. */
    public static class SimpleEvent<T extends Body> extends AnimationEvent<T, AnimationParameters<?, ?, ?, ?, ?, ?, ?, ?, ?, ?>> {
        private SimpleEvent(float time, T event, AnimationParameters<?, ?, ?, ?, ?, ?, ?, ?, ?, ?> params) {
            super(time, event, params);
        }

        public static <T extends Body> SimpleEvent<T> create(float time, T event, AnimationParameters<?, ?, ?, ?, ?, ?, ?, ?, ?, ?> params) {
            return new SimpleEvent<>(time, event, params);
        }
    }
}
