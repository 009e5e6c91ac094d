// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.DodgeAnimation (host class; not the real source).
package yesman.epicfight.api.animation.types;

import java.util.function.Function;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.property.AnimationEvent;
import yesman.epicfight.api.animation.property.AnimationParameters;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.AttackResult;
import yesman.epicfight.gameasset.Animations;

/** A roll: the body shrinks to the given size and dodges hits for the first 70% of the clip. */
public class DodgeAnimation extends ActionAnimation {
    /** MISSED for what a roll avoids (hits that come from an entity), SUCCESS for the rest. */
    public static final Function<DamageSource, AttackResult.ResultType> DODGEABLE_SOURCE_VALIDATOR =
            source -> source.m_7640_() != null || source.m_7639_() != null
                    ? AttackResult.ResultType.MISSED : AttackResult.ResultType.SUCCESS;

    public DodgeAnimation(float transitionTime, AnimationManager.AnimationAccessor<? extends DodgeAnimation> accessor,
            float width, float height, AssetAccessor<? extends Armature> armature) {
        super(transitionTime, accessor, armature);
        addEvents(AnimationEvent.SimpleEvent.create(0.0F, Animations.ReusableSources.RESIZE_BOUNDING_BOX,
                AnimationParameters.of(new EntityDimensions(width, height, false))));
    }

    /** Whether a clip time lies in the dodging window. */
    public boolean dodging(float time) { return time < getTotalTime() * 0.7F; }
}
