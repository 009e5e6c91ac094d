/*
 * Keeps one invader's guard state as tick numbers and resolves incoming hits against it. raise
 * opens the guard and sets how long it stays up. tick lowers it on expiry or stun and deals the
 * banked chip damage. block turns a frontal, blockable hit into a parry, a plain block or a guard
 * break, pays stamina from the given Body and reports the outcome to the duel goal. The timestamps
 * block records drive the parry window, follow-up parries, lockout and stamina-regen hold that the
 * accessors expose; forget clears most of them.
 */
package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.utils.AttackResult;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.gameasset.EpicFightSounds;
import yesman.epicfight.particle.EpicFightParticles;
import yesman.epicfight.particle.HitParticleType;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.CapabilityItem.Styles;
import yesman.epicfight.world.capabilities.item.CapabilityItem.WeaponCategories;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;
import yesman.epicfight.world.damagesource.EpicFightDamageTypeTags;

/**
 * Guarding. {@link #raise} holds the guard up for a number of ticks, {@link #lower} drops it;
 * {@link #block} stops a frontal hit while it is up, paying the cost in stamina. A hit shortly
 * after raising, or shortly after a parry, is a parry; running out of stamina breaks the guard.
 */
public final class Guard {

    /**
     * Half of Integer.MIN_VALUE, so differences such as now - raisedAt stay positive without
     * wrapping for any non-negative tick below 2^30.
     */
    private static final int NEVER = Integer.MIN_VALUE / 2;
    private final InvaderEntity self;
    private boolean up;
    private int raisedAt = NEVER;
    private int holdUntil = NEVER;
    private int lastParryAt = NEVER;
    private int lockoutUntil = NEVER;
    private int regenHoldUntil = NEVER;
    private int blockedAt = NEVER;
    private boolean lastParried, lastBroken;
    /**
     * Damage the guard let through, summed over blocks and dealt as one hit by the next tick call.
     */
    private float pendingChip;

    public Guard(InvaderEntity self) { this.self = self; }

    public boolean up() { return up; }

    /** @param holdTicks how long to stay up; a later raise can only extend it. */
    public void raise(int now, int holdTicks) {
        if (!up) {
            up = true;
            // A raise while already up keeps the old raisedAt, so the parry window is measured
            // from the first raise only.
            raisedAt = now;
            self.setGuardPose(true);
        }
        // The max keeps the longest hold: raise(100, 20) then raise(105, 5) leaves holdUntil at
        // 120, not 110.
        holdUntil = Math.max(holdUntil, now + holdTicks);
    }

    public void lower() {
        if (up) {
            up = false;
            // Reset so that a later raise's max starts fresh instead of keeping an old, longer
            // hold.
            holdUntil = NEVER;
            self.setGuardPose(false);
        }
    }

    /**
     * These timers compare strictly, so lockoutUntil 50 means locked through tick 49 and free at
     * 50.
     */
    public boolean lockedOut(int now) { return now < lockoutUntil; }
    public int  lockoutUntil()        { return lockoutUntil; }
    public boolean regenHeld(int now) { return now < regenHoldUntil; }
    public int  blockedAt()           { return blockedAt; }
    public boolean lastParried()      { return lastParried; }
    public boolean lastBroken()       { return lastBroken; }

    /** Lowers an expired or staggered guard and applies the chip damage banked by blocks. */
    public void tick(int now, boolean inStun) {
        // With raise(100, 20) the guard lowers on the tick call at 120.
        if (up && (inStun || now >= holdUntil)) lower();
        // Chip is dealt only while self.m_6084_() holds; otherwise it stays banked. It is zeroed
        // before the damage call so it is paid once.
        if (pendingChip > 0f && self.m_6084_()) {
            float chip = pendingChip;
            pendingChip = 0f;
            self.m_6469_(self.m_269291_().m_269264_(), chip);
            self.f_19802_ = 0;   // clear the invulnerability the chip hit just granted
        }
    }

    /** Blocks a frontal, blockable hit while the guard is up; null lets the hit through. */
    @Nullable
    public AttackResult block(LivingEntityPatch<?> mobpatch, Body body, DamageSource source, float amount) {
        // Returns null, letting the hit through, when the guard is down or
        // self.m_9236_().m_5776_() is true.
        if (!up || self.m_9236_().m_5776_()) return null;

        // The offender is the source's m_7640_ when present, otherwise its m_7639_; knockback
        // pushes away from it.
        Entity offender = source.m_7640_() != null ? source.m_7640_() : source.m_7639_();
        if (offender == null || !blockable(source)) return null;
        Vec3 srcPos = source.m_7270_();
        if (srcPos == null) return null;
        // The look vector is flattened to the horizontal plane and normalised, so only bearing
        // counts: a source with a positive dot product is blocked, while one exactly side-on or
        // behind is not.
        Vec3 look = self.m_20252_(1f);
        look = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        if (srcPos.m_82546_(self.m_20182_()).m_82541_().m_82526_(look) <= 0) return null;

        // Defaults for other sources. An Epic Fight source with impact 3 gives knockback 0.25 +
        // min(0.3, 1) = 0.55, and guard-puncture hits are never blocked.
        float impact = 0.5f;
        float knockback = 0.25f;
        if (source instanceof EpicFightDamageSource effSource) {
            if (effSource.m_269533_(EpicFightDamageTypeTags.GUARD_PUNCTURE)) return null;
            impact = effSource.calculateImpact();
            knockback += Math.min(impact * 0.1f, 1f);
        }
        // Adds 0.1 per level from EnchantmentHelper.m_44894_ for a living offender.
        if (offender instanceof LivingEntity living)
            knockback += EnchantmentHelper.m_44894_(living) * 0.1f;

        // Stamina cost, punish and parry sparks use m_7639_ when it is living, else a living
        // offender, else null.
        LivingEntity attacker = source.m_7639_() instanceof LivingEntity owner ? owner
                : offender instanceof LivingEntity livingOffender ? livingOffender : null;

        int now = self.f_19797_;
        boolean parry = false;
        boolean followUp = false;
        // A hit parries from parryStartup up to, but not including, parryStartup + parryWindow
        // ticks after raising; startup 2 with window 4 parries ticks 2 to 5. Failing that, a hit
        // within parryFollowUp ticks of the last parry is a follow-up parry.
        int held = now - raisedAt;
        if (held >= PoiseRules.parryStartup() && held < PoiseRules.parryStartup() + PoiseRules.parryWindow()) {
            parry = true;
        } else if (lastParryAt != NEVER && now - lastParryAt <= PoiseRules.parryFollowUp()) {
            parry = true;
            followUp = true;
        }
        PoiseRules.GuardValues guard = PoiseRules.guardFor(self);
        double full = PoiseRules.staminaGuardDamage(attacker);
        // A parry the current stamina can't pay for falls back to a plain block.
        if (parry && full * (1.0 - guard.boost(true)) > body.stamina()) {
            parry = followUp = false;
        }
        // Full cost 10 with boost 0.3 costs 7, which breaks the guard only if stamina is below 7.
        double cost = full * (1.0 - guard.boost(parry));
        boolean broken = cost > body.stamina();

        mobpatch.playSound(EpicFightSounds.CLASH.get(), -0.05f, 0.1f);
        if (self.m_9236_() instanceof ServerLevel level)
            EpicFightParticles.HIT_BLUNT.get().spawnParticleWithArgument(level, HitParticleType.FRONT_OF_EYES, HitParticleType.ZERO, self, offender);
        // Knocks this entity back, directed from the offender's position.
        mobpatch.knockBackEntity(offender.m_20182_(), knockback);

        // A break empties stamina instead of taking it below zero; otherwise the exact cost is
        // paid.
        if (broken) {
            body.drainStamina();
        } else {
            body.spendStamina((float) cost);
        }
        // An animation plays only when clip returns one; a one-handed spear block plays none.
        AnimationManager.AnimationAccessor<? extends StaticAnimation> hit = clip(mobpatch, broken, parry, followUp);
        if (hit != null)
            mobpatch.playAnimationSynchronized(hit, 0f);
        if (broken)
            mobpatch.playSound(EpicFightSounds.NEUTRALIZE_MOBS.get(), 3f, 0f, 0.1f);

        EpicFightCapabilities.getUnparameterizedEntityPatch(source.m_7639_(), LivingEntityPatch.class)
                .ifPresent(attackerpatch -> {
                    // record us as the attacker's last target, as a landed hit would
                    attackerpatch.setLastAttackEntity(self);
                });
        EpicFightCapabilities.getUnparameterizedEntityPatch(source.m_7640_(), LivingEntityPatch.class)
                .ifPresent(attackerpatch -> attackerpatch.onAttackBlocked(source, mobpatch));

        // the share the guard doesn't stop is banked and dealt as generic damage on the next tick
        double chip = amount * (1.0 - guard.effectiveness(parry));
        if (chip > 0f) pendingChip += (float) chip;
        // hold stamina regen for the configured seconds after a blocked hit
        double regenHold = PoiseRules.guardHitRegenDelay();
        // Seconds convert at 20 ticks each, rounded: 1.5 gives 30 ticks. The max keeps a longer
        // hold that is already running.
        if (regenHold > 0.0)
            regenHoldUntil = Math.max(regenHoldUntil, now + (int) Math.round(regenHold * 20.0));
        // Recorded for every block, broken or not, before the duel goal is told.
        blockedAt = now;
        lastParried = parry;
        lastBroken = broken;
        self.duelGoal().onWeBlocked(now, parry, broken);

        // A break lowers the guard and skips lastParryAt, the lockout and punish.
        if (broken) { lower(); return AttackResult.blocked(0f); }
        if (parry)  {
            // Only a parry restarts the follow-up timer, so parries can chain while each lands
            // within parryFollowUp ticks of the previous one.
            lastParryAt = now;
            PoiseRules.parrySparks(self, attacker);
        }
        // The lockout follows every block or parry that didn't break the guard.
        lockoutUntil = now + PoiseRules.lockoutTicks(guard);
        if (attacker != null) PoiseRules.punish(attacker, guard, parry);
        return AttackResult.blocked(0f);
    }

    /** Damage types a raised guard can stop. */
    private static boolean blockable(DamageSource source) {
        // Any of these tags, or the one exact damage type checked, lets the hit pass the guard.
        return !source.m_269533_(DamageTypeTags.f_268738_)
            && !source.m_269533_(EpicFightDamageTypeTags.UNBLOCKALBE)
            && !source.m_269533_(DamageTypeTags.f_268490_)
            && !source.m_269533_(DamageTypeTags.f_268524_)
            && !source.m_269533_(DamageTypeTags.f_268415_)
            && !source.m_276093_(DamageTypes.f_268515_)
            && !source.m_269533_(DamageTypeTags.f_268745_);
    }
    /** Reaction animation for a blocked hit, or null for none. */
    @Nullable
    private AnimationManager.AnimationAccessor<? extends StaticAnimation> clip(
            LivingEntityPatch<?> mobpatch, boolean broken, boolean parry, boolean followUp) {
        CapabilityItem weapon = mobpatch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
        CapabilityItem offItem = mobpatch.getHoldingItemCapability(InteractionHand.OFF_HAND);
        boolean shield = offItem.getWeaponCategory() == WeaponCategories.SHIELD;
        // A break plays the greatsword break clip only for a greatsword without an offhand shield.
        if (broken)
            return weapon.getWeaponCategory() == WeaponCategories.GREATSWORD && !shield ? Animations.GREATSWORD_GUARD_BREAK : Animations.BIPED_COMMON_NEUTRALIZED;
        // The shield is checked before parry, so a shield block never plays the parry clips; only
        // a break outranks it.
        if (shield)
            return Animations.BIPED_HIT_SHIELD;
        if (parry)
            return followUp ? Animations.LONGSWORD_GUARD_ACTIVE_HIT2 : Animations.LONGSWORD_GUARD_ACTIVE_HIT1;
        // A clip from ErBridge for the main-hand item overrides the category clips below.
        AnimationManager.AnimationAccessor<? extends StaticAnimation> theirs = ErBridge.guardHit(self.m_21205_().m_41720_());
        if (theirs != null) return theirs;
        if (weapon.getWeaponCategory() == WeaponCategories.GREATSWORD)
            return Animations.GREATSWORD_GUARD_HIT;
        if (weapon.getWeaponCategory() == WeaponCategories.UCHIGATANA)
            return Animations.UCHIGATANA_GUARD_HIT;
        if (weapon.getWeaponCategory() == WeaponCategories.LONGSWORD || weapon.getWeaponCategory() == WeaponCategories.TACHI)
            return Animations.LONGSWORD_GUARD_HIT;
        // Two-handed spears only; any other spear style returns null and plays no clip.
        if (weapon.getWeaponCategory() == WeaponCategories.SPEAR)
            return weapon.getStyle(mobpatch) == Styles.TWO_HAND ? Animations.SPEAR_GUARD_HIT : null;
        if (weapon.getWeaponCategory() == WeaponCategories.SWORD)
            return weapon.getStyle(mobpatch) == Styles.ONE_HAND ? Animations.SWORD_GUARD_HIT : Animations.SWORD_DUAL_GUARD_HIT;
        // Covers the remaining categories, including axes, which canGuard accepts.
        return Animations.SWORD_GUARD_HIT;
    }

    public static boolean canGuard(LivingEntityPatch<?> mobpatch) {
        // a shield in the offhand always guards, whatever the main hand holds
        if (mobpatch.getHoldingItemCapability(InteractionHand.OFF_HAND).getWeaponCategory() == WeaponCategories.SHIELD)
            return true;
        // Without an offhand shield, only these main-hand categories guard, and a spear needs the
        // two-handed style.
        CapabilityItem weapon = mobpatch.getHoldingItemCapability(InteractionHand.MAIN_HAND);
        return weapon.getWeaponCategory() == WeaponCategories.AXE
            || weapon.getWeaponCategory() == WeaponCategories.GREATSWORD
            || weapon.getWeaponCategory() == WeaponCategories.UCHIGATANA
            || weapon.getWeaponCategory() == WeaponCategories.LONGSWORD
            || weapon.getWeaponCategory() == WeaponCategories.SWORD
            || weapon.getWeaponCategory() == WeaponCategories.TACHI
            || (weapon.getWeaponCategory() == WeaponCategories.SPEAR && weapon.getStyle(mobpatch) == Styles.TWO_HAND);
    }

    public void forget() {
        // lower also clears holdUntil; raisedAt, blockedAt, lastParried and lastBroken are kept.
        lower();
        lastParryAt = NEVER;
        lockoutUntil = NEVER;
        regenHoldUntil = NEVER;
        pendingChip = 0f;
    }
}
