// Stand-in for Epic Fight's yesman.epicfight.api.animation.AnimationPlayer (host class; not the real source).
package yesman.epicfight.api.animation;

import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Animations;

/** What one animator layer is playing and how far into it. */
public class AnimationPlayer {
    private AssetAccessor<? extends DynamicAnimation> play = Animations.EMPTY_ANIMATION;
    private float elapsedTime, prevElapsedTime;
    private boolean isEnd;

    public AssetAccessor<? extends DynamicAnimation> getAnimation() { return play; }

    /** The registered clip being played (during a blend, the clip blended into). */
    public AssetAccessor<? extends StaticAnimation> getRealAnimation() { return play.get().getRealAnimation(); }

    public float getElapsedTime() { return elapsedTime; }

    public float getPrevElapsedTime() { return prevElapsedTime; }

    public boolean isEnd() { return isEnd; }

    public boolean isEmpty() { return play == Animations.EMPTY_ANIMATION; }

    public void setPlayAnimation(AssetAccessor<? extends DynamicAnimation> animation, float startTime) {
        this.play = animation;
        this.elapsedTime = this.prevElapsedTime = startTime;
        this.isEnd = false;
    }

    public void setElapsedTime(float prev, float now) {
        this.prevElapsedTime = prev;
        this.elapsedTime = now;
    }

    public void markEnd() { this.isEnd = true; }
}
