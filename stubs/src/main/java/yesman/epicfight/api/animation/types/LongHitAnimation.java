// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.LongHitAnimation (host class; not the real source).
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

/** A long stagger (also guard breaks and neutralised states): hurt and locked for the whole clip. */
public class LongHitAnimation extends ActionAnimation {
    public LongHitAnimation(float transitionTime, AnimationManager.AnimationAccessor<? extends LongHitAnimation> accessor,
            AssetAccessor<? extends Armature> armature) {
        super(transitionTime, accessor, armature);
        stateSpectrumBlueprint.newTimePair(0.0F, Float.MAX_VALUE).addState(EntityState.HURT_LEVEL, 2);
    }
}
