// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.HitAnimation (host class; not the real source).
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

/** A short stagger: hurt and locked for the whole clip. */
public class HitAnimation extends ActionAnimation {
    public HitAnimation(float transitionTime, AnimationManager.AnimationAccessor<? extends HitAnimation> accessor,
            AssetAccessor<? extends Armature> armature) {
        super(transitionTime, accessor, armature);
        stateSpectrumBlueprint.newTimePair(0.0F, Float.MAX_VALUE).addState(EntityState.HURT_LEVEL, 1);
    }
}
