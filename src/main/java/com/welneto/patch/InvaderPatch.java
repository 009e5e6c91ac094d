package com.welneto.patch;

import com.welneto.entity.InvaderEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.DodgeAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.utils.AttackResult;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.Factions;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.MobPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;

/**
 * The Epic Fight patch for {@link InvaderEntity}.
 *
 * It classifies the invader's {@link LivingMotion}s, swaps locomotion clips
 * for skill stances and routes hits through the invader's guard and tally.
 */
public class InvaderPatch extends HumanoidMobPatch<InvaderEntity> {

    /**
     * Whether the current attack was blocked.
     *
     * Set by {@link #onAttackBlocked} and read by {@link #attack}. It is
     * reset at the head and the end of {@code attack} so it cannot outlive
     * the swing that set it.
     */
    private boolean blockedNow;

    /**
     * The skill stance whose clips are currently installed; 0 means none.
     */
    private int shownSkillStance;

    /**
     * The living animations saved on the way into a stance and restored on
     * the way out; {@code null} while no stance is installed.
     */
    private Map<LivingMotion, AssetAccessor<? extends StaticAnimation>> beforeSkillStance;

    /**
     * Factions are compared in isTargetInvulnerable, so any other NEUTRAL mob patch is spared
     * unless it is our target.
     */
    public InvaderPatch() { super(Factions.NEUTRAL); }

    @Override
    public void initAnimator(Animator animator) {
        super.initAnimator(animator);
        // The common init runs first, so the additions below have the last word for RUN, JUMP,
        // SNEAK, KNEEL and DRINK.
        commonAggresiveMobAnimatorInit(animator);

        // Override movement with the biped clips.
        animator.addLivingAnimation(LivingMotions.RUN, Animations.BIPED_RUN);
        animator.addLivingAnimation(LivingMotions.JUMP, Animations.BIPED_JUMP);
        animator.addLivingAnimation(LivingMotions.SNEAK, Animations.BIPED_SNEAK);
        animator.addLivingAnimation(LivingMotions.KNEEL, Animations.BIPED_KNEEL);
        animator.addLivingAnimation(LivingMotions.DRINK, Animations.BIPED_DRINK);
    }

    /**
     * Classifies the current living motion and the composite motion on top
     * of it (drinking or guarding).
     */
    @Override
    public void updateMotion(boolean considerInaction) {
        InvaderEntity invader = this.original;

        // Refresh the installed stance before the motion is classified.
        updateSkillStance();

        // Order matters here. The first matching branch wins, so death beats inaction and inaction
        // beats mounting, airborne and ground motions.
        if (invader.m_21223_() <= 0.0F) {
            this.currentLivingMotion = LivingMotions.DEATH;
        } else if (!this.state.updateLivingMotion() && considerInaction) {
            this.currentLivingMotion = LivingMotions.INACTION;
        } else if (invader.m_20202_() != null) {
            this.currentLivingMotion = LivingMotions.MOUNT;
        } else if (!invader.m_20096_() && !invader.m_20069_()) {
            // A positive dy keeps JUMP. A negative dy switches to FALL.
            double dy = invader.m_20186_() - invader.f_19855_;
            if (dy > 0.0) {
                this.currentLivingMotion = LivingMotions.JUMP;
            } else if (dy < -0.4 || this.currentLivingMotion != LivingMotions.JUMP) {
                this.currentLivingMotion = LivingMotions.FALL;
            }
        } else if (this.moving()) {
            if (invader.m_6047_()) {
                this.currentLivingMotion = LivingMotions.SNEAK;
            } else if (invader.m_20142_()) {
                this.currentLivingMotion = LivingMotions.RUN;
            } else {
                this.currentLivingMotion = LivingMotions.WALK;
            }
        } else {
            this.currentLivingMotion = invader.m_6047_() ? LivingMotions.KNEEL : LivingMotions.IDLE;
        }

        // The composite motion equals the living motion unless drinking or guarding overrides it
        // below.
        this.currentCompositeMotion = this.currentLivingMotion;

        // Drinking and guarding show only while the body is not in an inaction state.
        if (invader.drinkPose() && !this.getEntityState().inaction()) {
            this.currentCompositeMotion = LivingMotions.DRINK;
        } else if (invader.guardPose() && !this.getEntityState().inaction()) {
            // BLOCK_SHIELD is used only when the off-hand item's category is SHIELD; any other
            // item gives BLOCK.
            this.currentCompositeMotion = this.getHoldingItemCapability(InteractionHand.OFF_HAND)
                    .getWeaponCategory() == CapabilityItem.WeaponCategories.SHIELD
                    ? LivingMotions.BLOCK_SHIELD : LivingMotions.BLOCK;
        }
    }

    // ---- skill stance --------------------------------------------------

    /**
     * Swaps the idle and walk clips when the invader's skill stance changes,
     * restoring the saved clips when leaving a stance.
     */
    private void updateSkillStance() {
        int level = ((InvaderEntity) this.original).skillStance();
        // Clips change only when the stance level changes, so per-tick calls are cheap.
        if (level == this.shownSkillStance) return;
        this.shownSkillStance = level;

        // Restore before installing a new stance. Going straight from one stance to another would
        // otherwise snapshot the old stance's clips, and leaving would not bring back the
        // originals.
        if (this.beforeSkillStance != null) {
            this.getAnimator().resetLivingAnimations();
            this.beforeSkillStance.forEach(this.getAnimator()::addLivingAnimation);
            this.beforeSkillStance = null;
        }

        if (level == 0) return;

        // The snapshot is taken after restoring, so it always holds the non-stance clips.
        this.beforeSkillStance = new HashMap<>(this.getAnimator().getLivingAnimations());

        // Levels 1 and 2 have their own clips. Any other nonzero level, negatives included, uses
        // the generic set: level 3 looks up "bks_weapon_arts:biped/arts/stance_hold".
        String prefix = switch (level) {
            case 1 -> "bks_weapon_arts:biped/greatsword/greatsword_stance_";
            case 2 -> "bks_weapon_arts:biped/katana/katana_stance_";
            default -> "bks_weapon_arts:biped/arts/stance_";
        };

        // A missing clip is a resource-pack problem, not a server crash.
        try {
            AnimationManager.AnimationAccessor<StaticAnimation> hold =
                    AnimationManager.byKey(prefix + "hold");
            AnimationManager.AnimationAccessor<StaticAnimation> walk =
                    AnimationManager.byKey(prefix + "walk");
            // Both clips or neither, so idle and walk never mix stances. The snapshot stays set
            // either way, and leaving the stance still restores it.
            if (hold != null && walk != null) {
                this.getAnimator().addLivingAnimation(LivingMotions.IDLE, hold);
                this.getAnimator().addLivingAnimation(LivingMotions.WALK, walk);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Leave the installed clips standing.
        }
    }

    public LivingEntity getTarget() {
        return null;
    }

    @Override
    public boolean isTargetInvulnerable(Entity entity) {
        if (this.original.m_7307_(entity)) return true;
        MobPatch<?> other = EpicFightCapabilities.getEntityPatch(entity, MobPatch.class);
        // Same-faction mobs are off limits unless they are our current target.
        if (other != null && other.getFaction().equals(this.getFaction())) {
            // The entity is spared when we have no target or it is not our target. It is hittable
            // only when it matches our current target.
            return this.original.m_5448_() == null || !this.original.m_5448_().m_7306_(entity);
        }
        return super.isTargetInvulnerable(entity);
    }

    private boolean moving() {
        InvaderEntity invader = this.original;
        Vec3 d = new Vec3(
                invader.m_20185_() - invader.f_19854_,
                0.0,
                invader.m_20189_() - invader.f_19856_);
        // The y change is zeroed, so jumping or falling alone never counts as moving.
        return d.m_82556_() > 0.0001 || invader.f_267362_.m_267731_() > 0.05F;
    }

    /**
     * Weapon motions and AI modes are deliberately no-ops for this patch.
     */
    protected void setWeaponMotions() {}

    public void setAIAsInfantry(boolean holdingRangedWeapon) {}

    public void setAIAsMounted(Entity ridingEntity) {}

    public float getYRotLimit() {
        return 60.0F;
    }

    public float getAttackDirectionPitch() {
        return 0.0F;
    }

    @Override
    public void onAttackBlocked(DamageSource damageSource, LivingEntityPatch<?> blocker) {
        // The flag is set before super runs. attack reads it only after super.attack returns.
        this.blockedNow = true;
        super.onAttackBlocked(damageSource, blocker);
    }

    // ---- hits taken and dealt -----------------------------------------

    @Override
    public AttackResult tryHurt(DamageSource damageSource, float amount) {
        // Untouchable only avoids sources the dodge validator reports as MISSED. Other sources
        // still go on to the guard.
        if (this.original.body().untouchable()) {
            if (DodgeAnimation.DODGEABLE_SOURCE_VALIDATOR.apply(damageSource) == AttackResult.ResultType.MISSED) {
                this.original.tally().missedUs("untouchable", damageSource);
                return AttackResult.missed(0.0F);
            }
        }

        // A non-null guard result replaces normal hurting entirely, and super.tryHurt is not
        // called.
        AttackResult guarded = this.original.body().guard.block(
                this, this.original.body(), damageSource, amount);
        if (guarded != null) return guarded;

        AttackResult result = super.tryHurt(damageSource, amount);
        if (result.resultType == AttackResult.ResultType.MISSED && !this.original.m_9236_().f_46443_) {
            this.original.tally().missedUs("iframes", damageSource);
        }
        return result;
    }

    @Override
    public AttackResult attack(EpicFightDamageSource damageSource, Entity target, InteractionHand hand) {
        // Cleared at the head so a flag set outside any swing cannot mark this swing as blocked.
        this.blockedNow = false;
        // Feet delta and airborne state are taken before the swing.
        double yDiff = target.m_20186_() - this.original.m_20186_();
        boolean targetAirborne = target instanceof LivingEntity le && !le.m_20096_() && !le.m_20069_();
        AttackResult result = super.attack(damageSource, target, hand);
        // Only an unblocked main-hand hit that dealt damage counts as a landed hit.
        if (!this.original.m_9236_().f_46443_ && !this.blockedNow && hand == InteractionHand.MAIN_HAND
                && result.resultType == AttackResult.ResultType.SUCCESS && result.damage > 0.0F) {
            this.original.body().rightHandHit(target, this.original.f_19797_);
        }
        if (!this.original.m_9236_().f_46443_) {
            // A blocked swing is tallied as BLOCKED whatever result type super returned.
            this.original.tally().ourContact(target, this.blockedNow ? "BLOCKED" : result.resultType.name(), yDiff, targetAirborne);
        }
        this.blockedNow = false;
        return result;
    }
}
