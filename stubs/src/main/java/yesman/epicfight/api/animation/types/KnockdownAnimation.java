// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.KnockdownAnimation (host class; not the real source).
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

/** Knocked to the ground: the longest stagger. */
public class KnockdownAnimation extends LongHitAnimation {
    public KnockdownAnimation(float transitionTime, AnimationManager.AnimationAccessor<? extends KnockdownAnimation> accessor,
            AssetAccessor<? extends Armature> armature) {
        super(transitionTime, accessor, armature);
        stateSpectrumBlueprint.newTimePair(0.0F, Float.MAX_VALUE).addState(EntityState.HURT_LEVEL, 3);
    }
}
