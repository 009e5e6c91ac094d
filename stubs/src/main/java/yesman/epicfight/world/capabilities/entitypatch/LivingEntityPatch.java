// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch (host class; not the real source).
package yesman.epicfight.world.capabilities.entitypatch;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.ServerAnimator;
import yesman.epicfight.api.animation.types.DodgeAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.AttackResult;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;
import yesman.epicfight.world.damagesource.StunType;

/**
 * The patch of a living entity: its animator, the entity state of the playing clip, its living
 * motion, its held item capabilities, and the attack/hurt hooks.
 */
public abstract class LivingEntityPatch<T extends LivingEntity> extends EntityPatch<T> {
    public LivingMotion currentLivingMotion = LivingMotions.IDLE;
    public LivingMotion currentCompositeMotion = LivingMotions.IDLE;
    protected EntityState state = EntityState.DEFAULT_STATE;
    protected Animator animator;
    private final Set<Entity> currentlyAttackedEntities = new HashSet<>();
    private Entity lastAttackEntity;
    private LivingEntity grapplingTarget;
    /** The result of the last tryHurt, for the attacker reading back why a hit did not land. */
    private AttackResult lastHurtResult;

    @Override
    public void onConstructed(T entity) {
        super.onConstructed(entity);
        this.animator = new ServerAnimator(this);
        initAnimator(this.animator);
    }

    /** Installs the living-motion clips. */
    public void initAnimator(Animator animator) {
        animator.addLivingAnimation(LivingMotions.IDLE, Animations.BIPED_IDLE);
        animator.addLivingAnimation(LivingMotions.WALK, Animations.BIPED_WALK);
    }

    /** Picks the living motion from what the entity is doing. */
    public void updateMotion(boolean considerInaction) {
        if (original.m_21223_() <= 0.0F) {
            currentLivingMotion = LivingMotions.DEATH;
        } else if (considerInaction && !state.updateLivingMotion()) {
            currentLivingMotion = LivingMotions.INACTION;
        } else {
            double dx = original.m_20185_() - original.f_19854_, dz = original.m_20189_() - original.f_19856_;
            currentLivingMotion = dx * dx + dz * dz > 1.0E-4 ? (original.m_20142_() ? LivingMotions.RUN : LivingMotions.WALK) : LivingMotions.IDLE;
        }
        currentCompositeMotion = currentLivingMotion;
    }

    @Override
    public void tick() {
        updateMotion(true);
        animator.tick();
    }

    public Animator getAnimator() { return animator; }

    public EntityState getEntityState() { return state; }

    /** Re-reads the states of the playing clip at its elapsed time. */
    public void updateEntityState() {
        AnimationPlayer player = animator.getPlayerFor(null);
        state = player.isEnd() || player.isEmpty() ? EntityState.DEFAULT_STATE
                : player.getAnimation().get().getState(this, player.getElapsedTime());
    }

    public void playAnimationSynchronized(AssetAccessor<? extends StaticAnimation> animation, float startTime) {
        animator.playAnimation(animation, startTime);
    }

    /** Ends the clip if it is the one playing; the living motion takes over on the next tick. */
    public void stopPlaying(AssetAccessor<? extends StaticAnimation> animation) {
        AnimationPlayer player = animator.getPlayerFor(null);
        if (!player.isEmpty() && player.getRealAnimation() == animation) {
            player.getAnimation().get().end(this);
            player.markEnd();
        }
    }

    public CapabilityItem getHoldingItemCapability(InteractionHand hand) {
        return EpicFightCapabilities.getItemStackCapability(original.m_21120_(hand));
    }

    /** The collider of what the hand holds (a fist for an empty hand). */
    public Collider getColliderMatching(InteractionHand hand) { return getHoldingItemCapability(hand).getWeaponCollider(); }

    public float getReach(InteractionHand hand) { return getHoldingItemCapability(hand).getReach(); }

    public Armature getArmature() { return Armatures.getArmatureFor(original.m_6095_()).get(); }

    public float getYRot() { return original.m_146908_(); }

    public LivingEntity getGrapplingTarget() { return grapplingTarget; }

    public void setLastAttackEntity(Entity entity) { this.lastAttackEntity = entity; }

    public Set<Entity> getCurrentlyAttackedEntities() { return currentlyAttackedEntities; }

    public void playSound(SoundEvent sound, float minPitch, float maxPitch) { playSound(sound, 1.0F, minPitch, maxPitch); }

    public void playSound(SoundEvent sound, float volume, float minPitch, float maxPitch) {
        float pitch = 1.0F + minPitch + original.m_217043_().m_188501_() * (maxPitch - minPitch);
        original.m_9236_().m_6263_(null, original.m_20185_(), original.m_20186_(), original.m_20189_(), sound,
                original instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, volume, pitch);
    }

    /** Pushes the entity away from a point. */
    public void knockBackEntity(Vec3 sourceLocation, float power) {
        Vec3 away = original.m_20182_().m_82546_(sourceLocation);
        away = new Vec3(away.f_82479_, 0, away.f_82481_);
        if (away.m_82556_() < 1.0E-6 || power <= 0) return;
        original.m_20256_(original.m_20184_().m_82549_(away.m_82541_().m_82490_(power)));
    }

    /** Called on the attacker when its hit was blocked; the base reacts with nothing. */
    public void onAttackBlocked(DamageSource damageSource, LivingEntityPatch<?> opponent) {}

    /** Whether this entity must not hit the given one. */
    public boolean isTargetInvulnerable(Entity entity) {
        return entity == original || original.m_7307_(entity)
                || entity instanceof Player p && (p.m_5833_() || p.m_7500_());
    }

    /** Judges an incoming hit before it lands: a rolling body dodges what can be dodged. */
    public AttackResult tryHurt(DamageSource damageSource, float amount) {
        AnimationPlayer player = animator.getPlayerFor(null);
        if (!player.isEmpty() && !player.isEnd() && player.getRealAnimation().get() instanceof DodgeAnimation dodge
                && dodge.dodging(player.getElapsedTime())
                && DodgeAnimation.DODGEABLE_SOURCE_VALIDATOR.apply(damageSource) == AttackResult.ResultType.MISSED) {
            return AttackResult.missed(0.0F);
        }
        return AttackResult.success(amount);
    }

    /** Runs tryHurt for Epic Fight's attack handler and keeps the result for the attacker. */
    public AttackResult judgeHurt(DamageSource damageSource, float amount) {
        lastHurtResult = tryHurt(damageSource, amount);
        return lastHurtResult;
    }

    /** A hit of one of this entity's attack clips. */
    public EpicFightDamageSource getDamageSource(AssetAccessor<? extends StaticAnimation> animation, InteractionHand hand) {
        return new EpicFightDamageSource(original instanceof Player ? DamageTypes.PLAYER_ATTACK : DamageTypes.MOB_ATTACK,
                original, animation).setImpact(getImpact(hand));
    }

    private float getImpact(InteractionHand hand) {
        var attribute = hand == InteractionHand.MAIN_HAND
                ? yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes.IMPACT.get()
                : yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes.OFFHAND_IMPACT.get();
        return original.m_21051_(attribute) == null ? 0.5F : (float) original.m_21133_(attribute);
    }

    /** Deals an attack clip's hit: the entity's attack damage times the phase's modifier. */
    public AttackResult attack(EpicFightDamageSource damageSource, Entity target, InteractionHand hand) {
        float damage = (original.m_21051_(Attributes.f_22281_) == null ? 1.0F : (float) original.m_21133_(Attributes.f_22281_))
                * damageSource.getDamageModifier();
        LivingEntityPatch<?> targetPatch = EpicFightCapabilities.getEntityPatch(target, LivingEntityPatch.class);
        if (targetPatch != null) targetPatch.lastHurtResult = null;
        if (target.m_6469_(damageSource, damage)) {
            lastAttackEntity = target;
            return AttackResult.success(damage);
        }
        AttackResult why = targetPatch == null ? null : targetPatch.lastHurtResult;
        return why != null && why.resultType != AttackResult.ResultType.SUCCESS ? why : AttackResult.missed(0.0F);
    }

    /** Plays the stagger a landed hit causes. */
    public void onHurt(DamageSource source) {
        if (!(source instanceof EpicFightDamageSource ef) || original.m_21223_() <= 0.0F) return;
        StunType stun = ef.getStunType();
        AssetAccessor<? extends StaticAnimation> reaction = switch (stun) {
            case SHORT -> Animations.BIPED_HIT_SHORT;
            case LONG, HOLD -> Animations.BIPED_HIT_LONG;
            case KNOCKDOWN, FALL -> Animations.BIPED_KNOCKDOWN;
            case NEUTRALIZE -> Animations.BIPED_COMMON_NEUTRALIZED;
            default -> null;
        };
        if (reaction != null) playAnimationSynchronized(reaction, 0.0F);
    }
}
