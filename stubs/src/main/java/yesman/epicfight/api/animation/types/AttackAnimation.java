// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.AttackAnimation (host class; not the real source).
package yesman.epicfight.api.animation.types;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;

/**
 * An attack clip made of phases. Each phase: wind-up from antic, hits between preDelay and contact,
 * recovers until recovery, ends at end. The body is locked until the last phase's recovery, then may
 * chain, use skills and move while the tail plays. While a phase's hit window is open the phase's
 * colliders (or the held weapon's) are swept through the posed armature, and every living entity they
 * touch is attacked once per phase.
 */
public class AttackAnimation extends ActionAnimation {
    public final Phase[] phases;

    public AttackAnimation(float transitionTime, AnimationManager.AnimationAccessor<? extends AttackAnimation> accessor,
            AssetAccessor<? extends Armature> armature, Phase... phases) {
        super(transitionTime, accessor, armature);
        this.phases = phases;
        float free = phases[phases.length - 1].recovery;
        stateSpectrumBlueprint.clear().newTimePair(0.0F, free)
                .addState(EntityState.INACTION, true)
                .addState(EntityState.MOVEMENT_LOCKED, true)
                .addState(EntityState.UPDATE_LIVING_MOTION, false)
                .addState(EntityState.CAN_BASIC_ATTACK, false)
                .addState(EntityState.CAN_SKILL_EXECUTION, false);
        for (Phase p : phases) {
            stateSpectrumBlueprint.newTimePair(p.preDelay, p.recovery).addState(EntityState.TURNING_LOCKED, true);
            stateSpectrumBlueprint.newTimePair(p.preDelay, p.contact).addState(EntityState.ATTACKING, true);
        }
    }

    @Override
    public void begin(LivingEntityPatch<?> patch) {
        super.begin(patch);
        patch.getCurrentlyAttackedEntities().clear();
    }

    @Override
    public void tick(LivingEntityPatch<?> patch, float prevElapsed, float elapsed) {
        super.tick(patch, prevElapsed, elapsed);
        if (patch.isLogicalClient()) return;
        for (Phase phase : phases) {
            if (prevElapsed < phase.preDelay && elapsed >= phase.preDelay) patch.getCurrentlyAttackedEntities().clear();
            float from = Math.max(prevElapsed, phase.preDelay), to = Math.min(elapsed, phase.contact);
            if (to < from) continue;
            for (int step = 0; step <= 2; step++) hitAt(patch, phase, from + (to - from) * step / 2.0F);
        }
    }

    /** Attacks whatever the phase's colliders touch at one clip time. */
    private void hitAt(LivingEntityPatch<?> patch, Phase phase, float time) {
        LivingEntity self = patch.getOriginal();
        Armature arm = patch.getArmature();
        if (arm == null) return;
        Matrix4f toWorld = new Matrix4f().translate((float) self.m_20185_(), (float) self.m_20186_(), (float) self.m_20189_())
                .rotateY((float) Math.PI - (float) Math.toRadians(patch.getYRot()));
        List<LivingEntity> near = self.m_9236_().m_6443_(LivingEntity.class, self.m_20191_().m_82400_(6.0),
                e -> e != self && e.m_6084_() && !patch.isTargetInvulnerable(e));
        for (JointColliderPair pair : phase.getColliders()) {
            Collider collider = pair.getSecond() != null ? pair.getSecond() : patch.getColliderMatching(phase.hand);
            if (collider == null || pair.getFirst() == null) continue;
            OpenMatrix4f jointToWorld = OpenMatrix4f.mul(OpenMatrix4f.of(toWorld), arm.getBoundTransformFor(getRawPose(time), pair.getFirst()));
            for (LivingEntity target : near) {
                if (patch.getCurrentlyAttackedEntities().contains(target)) continue;
                AABB box = target.m_20191_();
                if (!collider.collide(jointToWorld, box)) continue;
                patch.getCurrentlyAttackedEntities().add(target);
                EpicFightDamageSource source = patch.getDamageSource(accessor, phase.hand);
                source.setStunType(phase.getProperty(AnimationProperty.AttackPhaseProperty.STUN_TYPE).orElse(null));
                source.setDamageModifier(phase.getProperty(AnimationProperty.AttackPhaseProperty.DAMAGE_MODIFIER).orElse(1.0F));
                patch.attack(source, target, phase.hand);
            }
        }
    }

    /** A joint and the collider swung by it (null: the held weapon's collider). */
    public static class JointColliderPair {
        private final Joint joint;
        private final Collider collider;

        public JointColliderPair(Joint joint, Collider collider) {
            this.joint = joint;
            this.collider = collider;
        }

        public Joint getFirst() { return joint; }

        public Collider getSecond() { return collider; }
    }

    /** One strike of an attack clip; times are clip seconds. */
    public static class Phase {
        public final float start, antic, preDelay, contact, recovery, end;
        public final InteractionHand hand;
        private final JointColliderPair[] colliders;
        private final Map<AnimationProperty.AttackPhaseProperty<?>, Object> properties = new HashMap<>();

        public Phase(float start, float antic, float preDelay, float contact, float recovery, float end,
                InteractionHand hand, Joint joint, Collider collider) {
            this.start = start;
            this.antic = antic;
            this.preDelay = preDelay;
            this.contact = contact;
            this.recovery = recovery;
            this.end = end;
            this.hand = hand;
            this.colliders = new JointColliderPair[]{new JointColliderPair(joint, collider)};
        }

        public JointColliderPair[] getColliders() { return colliders; }

        public <V> Phase addProperty(AnimationProperty.AttackPhaseProperty<V> key, V value) {
            properties.put(key, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <V> Optional<V> getProperty(AnimationProperty.AttackPhaseProperty<V> key) {
            return Optional.ofNullable((V) properties.get(key));
        }
    }
}
