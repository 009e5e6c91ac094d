// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.ActionAnimation (host class; not the real source).
package yesman.epicfight.api.animation.types;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.property.MoveCoordFunctions;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.TimePairList;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** A one-shot clip that takes over the body: locked in place, moved by the clip's root motion. */
public class ActionAnimation extends StaticAnimation {
    public ActionAnimation(float transitionTime, AnimationManager.AnimationAccessor<? extends ActionAnimation> accessor,
            AssetAccessor<? extends Armature> armature) {
        super(transitionTime, false, accessor, armature);
        stateSpectrumBlueprint.clear().newTimePair(0.0F, Float.MAX_VALUE)
                .addState(EntityState.INACTION, true)
                .addState(EntityState.MOVEMENT_LOCKED, true)
                .addState(EntityState.TURNING_LOCKED, true)
                .addState(EntityState.UPDATE_LIVING_MOTION, false)
                .addState(EntityState.CAN_BASIC_ATTACK, false)
                .addState(EntityState.CAN_SKILL_EXECUTION, false);
    }

    @Override
    public void begin(LivingEntityPatch<?> patch) {
        if (getProperty(AnimationProperty.ActionAnimationProperty.STOP_MOVEMENT).orElse(false)) {
            LivingEntity e = patch.getOriginal();
            if (e instanceof Mob mob) mob.m_21573_().m_26573_();
            e.m_20334_(0.0, e.m_20184_().f_82480_, 0.0);
        }
    }

    @Override
    public void tick(LivingEntityPatch<?> patch, float prevElapsed, float elapsed) {
        super.tick(patch, prevElapsed, elapsed);
        if (patch.isLogicalClient()) return;
        LivingEntity e = patch.getOriginal();
        if (getProperty(AnimationProperty.ActionAnimationProperty.REMOVE_DELTA_MOVEMENT).orElse(false)) {
            e.m_20334_(0.0, e.m_20184_().f_82480_, 0.0);
        }
        Vec3 move = getCoordVector(patch, accessor);
        if (move.m_82556_() > 1.0E-8) e.m_6478_(MoverType.SELF, move);
    }

    /** The root motion of the tick that just played, turned into world space (zero outside INACTION and MOVE_TIME). */
    public Vec3 getCoordVector(LivingEntityPatch<?> patch, AssetAccessor<? extends DynamicAnimation> playing) {
        AnimationPlayer player = patch.getAnimator().getPlayerFor(playing);
        float from = player.getPrevElapsedTime(), to = Math.min(player.getElapsedTime(), getTotalTime());
        TimePairList moveTime = getProperty(AnimationProperty.ActionAnimationProperty.MOVE_TIME).orElse(null);
        if (!getState(EntityState.INACTION, patch, to) || (moveTime != null && !moveTime.isTimeInPairs(to)) || to <= from) {
            return Vec3.f_82478_;
        }
        Vec3f d = getProperty(AnimationProperty.ActionAnimationProperty.COORD_GET).orElse(MoveCoordFunctions.MODEL_COORD)
                .get(this, patch, getCoord(), from, to);
        return new Vec3(d.x, d.y, d.z);
    }
}
