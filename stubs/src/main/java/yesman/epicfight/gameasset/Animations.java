// Stand-in for Epic Fight's yesman.epicfight.gameasset.Animations (host class; not the real source).
package yesman.epicfight.gameasset;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;

import org.joml.Quaternionf;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.animation.property.AnimationEvent;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DodgeAnimation;
import yesman.epicfight.api.animation.types.HitAnimation;
import yesman.epicfight.api.animation.types.KnockdownAnimation;
import yesman.epicfight.api.animation.types.LongHitAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.damagesource.StunType;

/**
 * Epic Fight's built-in clips, registered under "epicfight:biped/...". Their motion is made here:
 * a "Root" sheet for the body's travel and an "Arm_R" sheet for the swing (the arm raised forward
 * is a 90 degree pitch; a horizontal slash turns it about Y, a vertical one pitches it, a thrust
 * pushes it forward).
 */
public final class Animations {
    private Animations() {}

    /** Loads the clips (class initialisation registers them). */
    public static void load() {}

    /** Shared event bodies. */
    public static final class ReusableSources {
        /** Resizes the body to the EntityDimensions in the first parameter (the stand-in keeps the box as it is). */
        public static final AnimationEvent.Body RESIZE_BOUNDING_BOX = (patch, animation, params) -> {};

        private ReusableSources() {}
    }

    private static final HumanoidArmature BIPED = Armatures.BIPED.get();

    public static final AnimationAccessor<StaticAnimation> EMPTY_ANIMATION = clip("empty", 0.0F, true, 1.0F);
    public static final AnimationAccessor<StaticAnimation> BIPED_IDLE = clip("biped/living/idle", 0.2F, true, 2.0F);
    public static final AnimationAccessor<StaticAnimation> BIPED_WALK = clip("biped/living/walk", 0.15F, true, 1.0F);
    public static final AnimationAccessor<StaticAnimation> BIPED_RUN = clip("biped/living/run", 0.15F, true, 0.7F);
    public static final AnimationAccessor<StaticAnimation> BIPED_SNEAK = clip("biped/living/sneak", 0.15F, true, 1.0F);
    public static final AnimationAccessor<StaticAnimation> BIPED_KNEEL = clip("biped/living/kneel", 0.15F, true, 1.0F);
    public static final AnimationAccessor<StaticAnimation> BIPED_JUMP = clip("biped/living/jump", 0.08F, false, 0.5F);
    public static final AnimationAccessor<StaticAnimation> BIPED_FALL = clip("biped/living/fall", 0.1F, true, 0.5F);
    public static final AnimationAccessor<StaticAnimation> BIPED_MOUNT = clip("biped/living/mount", 0.15F, true, 1.0F);
    public static final AnimationAccessor<StaticAnimation> BIPED_DEATH = clip("biped/living/death", 0.1F, false, 1.0F);
    public static final AnimationAccessor<StaticAnimation> BIPED_DRINK = clip("biped/living/drink", 0.15F, true, 1.0F);

    public static final AnimationAccessor<HitAnimation> BIPED_HIT_SHORT = reg("biped/combat/hit_short",
            a -> moved(new HitAnimation(0.05F, a, Armatures.BIPED), 0.4F, 0.2F));
    public static final AnimationAccessor<LongHitAnimation> BIPED_HIT_LONG = reg("biped/combat/hit_long",
            a -> moved(new LongHitAnimation(0.08F, a, Armatures.BIPED), 0.8F, 0.4F));
    public static final AnimationAccessor<KnockdownAnimation> BIPED_KNOCKDOWN = reg("biped/combat/knockdown",
            a -> moved(new KnockdownAnimation(0.08F, a, Armatures.BIPED), 2.0F, 0.8F));
    public static final AnimationAccessor<LongHitAnimation> BIPED_COMMON_NEUTRALIZED = reg("biped/skill/guard_break",
            a -> moved(new LongHitAnimation(0.05F, a, Armatures.BIPED), 2.0F, 0.2F));
    public static final AnimationAccessor<LongHitAnimation> GREATSWORD_GUARD_BREAK = reg("biped/skill/guard_break_greatsword",
            a -> moved(new LongHitAnimation(0.05F, a, Armatures.BIPED), 2.2F, 0.2F));
    public static final AnimationAccessor<HitAnimation> BIPED_HIT_SHIELD = reg("biped/combat/hit_shield",
            a -> moved(new HitAnimation(0.05F, a, Armatures.BIPED), 0.3F, 0.15F));

    public static final AnimationAccessor<ActionAnimation> SWORD_GUARD_HIT = guardHit("biped/skill/guard_sword_hit");
    public static final AnimationAccessor<ActionAnimation> SWORD_DUAL_GUARD_HIT = guardHit("biped/skill/guard_dualsword_hit");
    public static final AnimationAccessor<ActionAnimation> LONGSWORD_GUARD_HIT = guardHit("biped/skill/guard_longsword_hit");
    public static final AnimationAccessor<ActionAnimation> LONGSWORD_GUARD_ACTIVE_HIT1 = guardHit("biped/skill/guard_longsword_hit_active1");
    public static final AnimationAccessor<ActionAnimation> LONGSWORD_GUARD_ACTIVE_HIT2 = guardHit("biped/skill/guard_longsword_hit_active2");
    public static final AnimationAccessor<ActionAnimation> GREATSWORD_GUARD_HIT = guardHit("biped/skill/guard_greatsword_hit");
    public static final AnimationAccessor<ActionAnimation> UCHIGATANA_GUARD_HIT = guardHit("biped/skill/guard_uchigatana_hit");
    public static final AnimationAccessor<ActionAnimation> SPEAR_GUARD_HIT = guardHit("biped/skill/guard_spear_hit");

    public static final AnimationAccessor<DodgeAnimation> BIPED_ROLL_FORWARD = reg("biped/skill/roll_forward",
            a -> moved(new DodgeAnimation(0.1F, a, 0.6F, 0.8F, Armatures.BIPED), 0.6F, -3.0F));
    public static final AnimationAccessor<DodgeAnimation> BIPED_ROLL_BACKWARD = reg("biped/skill/roll_backward",
            a -> moved(new DodgeAnimation(0.1F, a, 0.6F, 0.8F, Armatures.BIPED), 0.6F, 2.5F));

    /** How the right arm travels through a strike. */
    private enum Swing { SLASH_RL, SLASH_LR, VERTICAL, DIAGONAL, THRUST, PUNCH }

    // name, total, preDelay, contact, recovery, swing, forward travel, stun, damage modifier
    public static final AnimationAccessor<AttackAnimation> FIST_AUTO1 = attack("biped/combat/fist_auto1", 0.5F, 0.12F, 0.22F, 0.35F, Swing.PUNCH, 0.2F, StunType.SHORT, 1.0F);
    public static final AnimationAccessor<AttackAnimation> FIST_AUTO2 = attack("biped/combat/fist_auto2", 0.5F, 0.12F, 0.22F, 0.35F, Swing.PUNCH, 0.2F, StunType.SHORT, 1.0F);
    public static final AnimationAccessor<AttackAnimation> FIST_AUTO3 = attack("biped/combat/fist_auto3", 0.6F, 0.18F, 0.3F, 0.45F, Swing.SLASH_RL, 0.3F, StunType.SHORT, 1.2F);
    public static final AnimationAccessor<AttackAnimation> FIST_DASH = attack("biped/combat/fist_dash", 0.8F, 0.25F, 0.4F, 0.6F, Swing.PUNCH, 2.0F, StunType.LONG, 1.2F);
    public static final AnimationAccessor<AttackAnimation> FIST_AIR_SLASH = attack("biped/combat/fist_airslash", 0.7F, 0.2F, 0.35F, 0.5F, Swing.VERTICAL, 0.5F, StunType.LONG, 1.2F);

    public static final AnimationAccessor<AttackAnimation> SWORD_AUTO1 = attack("biped/combat/sword_auto1", 0.7F, 0.2F, 0.35F, 0.5F, Swing.SLASH_RL, 0.3F, StunType.SHORT, 1.0F);
    public static final AnimationAccessor<AttackAnimation> SWORD_AUTO2 = attack("biped/combat/sword_auto2", 0.7F, 0.2F, 0.35F, 0.5F, Swing.SLASH_LR, 0.3F, StunType.SHORT, 1.0F);
    public static final AnimationAccessor<AttackAnimation> SWORD_AUTO3 = attack("biped/combat/sword_auto3", 0.9F, 0.3F, 0.45F, 0.65F, Swing.VERTICAL, 0.5F, StunType.SHORT, 1.2F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DASH = attack("biped/combat/sword_dash", 0.9F, 0.25F, 0.4F, 0.65F, Swing.THRUST, 2.5F, StunType.LONG, 1.2F);
    public static final AnimationAccessor<AttackAnimation> SWORD_AIR_SLASH = attack("biped/combat/sword_airslash", 0.8F, 0.2F, 0.4F, 0.6F, Swing.VERTICAL, 0.8F, StunType.LONG, 1.2F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DUAL_AUTO1 = attack("biped/combat/sword_dual_auto1", 0.55F, 0.15F, 0.28F, 0.4F, Swing.SLASH_RL, 0.3F, StunType.SHORT, 0.9F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DUAL_AUTO2 = attack("biped/combat/sword_dual_auto2", 0.55F, 0.15F, 0.28F, 0.4F, Swing.SLASH_LR, 0.3F, StunType.SHORT, 0.9F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DUAL_AUTO3 = attack("biped/combat/sword_dual_auto3", 0.75F, 0.25F, 0.4F, 0.55F, Swing.DIAGONAL, 0.4F, StunType.SHORT, 1.1F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DUAL_DASH = attack("biped/combat/sword_dual_dash", 0.9F, 0.25F, 0.45F, 0.65F, Swing.SLASH_RL, 2.5F, StunType.LONG, 1.2F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DUAL_AIR_SLASH = attack("biped/combat/sword_dual_airslash", 0.8F, 0.2F, 0.4F, 0.6F, Swing.VERTICAL, 0.8F, StunType.LONG, 1.2F);

    public static final AnimationAccessor<AttackAnimation> AXE_AUTO1 = attack("biped/combat/axe_auto1", 0.9F, 0.3F, 0.45F, 0.7F, Swing.DIAGONAL, 0.3F, StunType.SHORT, 1.0F);
    public static final AnimationAccessor<AttackAnimation> AXE_AUTO2 = attack("biped/combat/axe_auto2", 1.0F, 0.35F, 0.5F, 0.75F, Swing.VERTICAL, 0.3F, StunType.LONG, 1.1F);
    public static final AnimationAccessor<AttackAnimation> AXE_DASH = attack("biped/combat/axe_dash", 1.0F, 0.3F, 0.5F, 0.75F, Swing.SLASH_RL, 2.0F, StunType.LONG, 1.2F);
    public static final AnimationAccessor<AttackAnimation> AXE_AIR_SLASH = attack("biped/combat/axe_airslash", 1.0F, 0.25F, 0.45F, 0.75F, Swing.VERTICAL, 0.8F, StunType.LONG, 1.2F);

    public static final AnimationAccessor<AttackAnimation> SPEAR_AUTO1 = attack("biped/combat/spear_auto1", 0.8F, 0.25F, 0.35F, 0.55F, Swing.THRUST, 0.4F, StunType.SHORT, 1.0F);
    public static final AnimationAccessor<AttackAnimation> SPEAR_AUTO2 = attack("biped/combat/spear_auto2", 0.9F, 0.3F, 0.45F, 0.65F, Swing.SLASH_LR, 0.3F, StunType.SHORT, 1.0F);
    public static final AnimationAccessor<AttackAnimation> SPEAR_DASH = attack("biped/combat/spear_dash", 1.0F, 0.3F, 0.45F, 0.7F, Swing.THRUST, 3.0F, StunType.LONG, 1.2F);
    public static final AnimationAccessor<AttackAnimation> SPEAR_AIR_SLASH = attack("biped/combat/spear_airslash", 0.9F, 0.25F, 0.45F, 0.65F, Swing.VERTICAL, 0.8F, StunType.LONG, 1.2F);

    public static final AnimationAccessor<AttackAnimation> TOOL_AUTO1 = attack("biped/combat/tool_auto1", 0.8F, 0.25F, 0.4F, 0.6F, Swing.VERTICAL, 0.2F, StunType.SHORT, 1.0F);
    public static final AnimationAccessor<AttackAnimation> TOOL_AUTO2 = attack("biped/combat/tool_auto2", 0.8F, 0.25F, 0.4F, 0.6F, Swing.SLASH_RL, 0.2F, StunType.SHORT, 1.0F);
    public static final AnimationAccessor<AttackAnimation> TOOL_DASH = attack("biped/combat/tool_dash", 0.9F, 0.25F, 0.4F, 0.65F, Swing.THRUST, 1.5F, StunType.SHORT, 1.1F);
    public static final AnimationAccessor<AttackAnimation> TOOL_AIR_SLASH = attack("biped/combat/tool_airslash", 0.8F, 0.2F, 0.4F, 0.6F, Swing.VERTICAL, 0.6F, StunType.LONG, 1.1F);

    public static final AnimationAccessor<AttackAnimation> SWORD_INNATE = attack("biped/skill/sword_innate", 1.2F, 0.4F, 0.6F, 0.9F, Swing.SLASH_RL, 1.0F, StunType.LONG, 1.5F);
    public static final AnimationAccessor<AttackAnimation> SWORD_DUAL_INNATE = attack("biped/skill/sword_dual_innate", 1.3F, 0.35F, 0.65F, 1.0F, Swing.DIAGONAL, 1.5F, StunType.LONG, 1.5F);
    public static final AnimationAccessor<AttackAnimation> AXE_INNATE = attack("biped/skill/axe_innate", 1.4F, 0.5F, 0.7F, 1.1F, Swing.VERTICAL, 1.0F, StunType.KNOCKDOWN, 1.6F);
    public static final AnimationAccessor<AttackAnimation> SPEAR_INNATE = attack("biped/skill/spear_innate", 1.3F, 0.45F, 0.6F, 1.0F, Swing.THRUST, 2.0F, StunType.LONG, 1.5F);

    /** Auto attacks then the dash and the air attack, per weapon. */
    public static final List<AnimationAccessor<? extends AttackAnimation>> FIST_COMBO = List.of(FIST_AUTO1, FIST_AUTO2, FIST_AUTO3, FIST_DASH, FIST_AIR_SLASH);
    public static final List<AnimationAccessor<? extends AttackAnimation>> SWORD_COMBO = List.of(SWORD_AUTO1, SWORD_AUTO2, SWORD_AUTO3, SWORD_DASH, SWORD_AIR_SLASH);
    public static final List<AnimationAccessor<? extends AttackAnimation>> SWORD_DUAL_COMBO = List.of(SWORD_DUAL_AUTO1, SWORD_DUAL_AUTO2, SWORD_DUAL_AUTO3, SWORD_DUAL_DASH, SWORD_DUAL_AIR_SLASH);
    public static final List<AnimationAccessor<? extends AttackAnimation>> AXE_COMBO = List.of(AXE_AUTO1, AXE_AUTO2, AXE_DASH, AXE_AIR_SLASH);
    public static final List<AnimationAccessor<? extends AttackAnimation>> SPEAR_COMBO = List.of(SPEAR_AUTO1, SPEAR_AUTO2, SPEAR_DASH, SPEAR_AIR_SLASH);
    public static final List<AnimationAccessor<? extends AttackAnimation>> TOOL_COMBO = List.of(TOOL_AUTO1, TOOL_AUTO2, TOOL_DASH, TOOL_AIR_SLASH);

    private static <T extends StaticAnimation> AnimationAccessor<T> reg(String path, Function<AnimationAccessor<T>, T> factory) {
        return AnimationManager.getInstance().register(new ResourceLocation("epicfight", path), factory);
    }

    private static AnimationAccessor<StaticAnimation> clip(String path, float transition, boolean repeat, float length) {
        return reg(path, a -> {
            StaticAnimation s = new StaticAnimation(transition, repeat, a, Armatures.BIPED);
            // These clips get a length but no joint keyframes, so the body stays in its bind pose
            // throughout; Epic Fight's own idle, walk, run and other living clips move the limbs.
            s.setMotion(length, Map.of());
            return s;
        });
    }

    private static AnimationAccessor<ActionAnimation> guardHit(String path) {
        return reg(path, a -> moved(new ActionAnimation(0.05F, a, Armatures.BIPED), 0.4F, 0.15F));
    }

    /** A clip whose root travels along Z (negative is forward) over its first 80%. */
    private static <T extends StaticAnimation> T moved(T clip, float length, float rootZ) {
        // In this stub each clip's motion is built in code from a few numbers, a straight root
        // slide here and a two-pose arm sweep in attack; Epic Fight reads every joint's keyframes
        // for its clips from animation asset files instead.
        clip.setMotion(length, Map.of("Root", new TransformSheet().key(0, new Vec3f(), new Quaternionf())
                .key(length * 0.8F, new Vec3f(0, 0, rootZ), new Quaternionf()).key(length, new Vec3f(0, 0, rootZ), new Quaternionf())));
        return clip;
    }

    private static Quaternionf pitch(float deg) { return new Quaternionf().rotateX((float) Math.toRadians(deg)); }

    private static Quaternionf yawPitch(float yaw, float pitch) {
        return new Quaternionf().rotateY((float) Math.toRadians(yaw)).rotateX((float) Math.toRadians(pitch));
    }

    private static AnimationAccessor<AttackAnimation> attack(String path, float total, float pre, float contact, float recovery,
            Swing swing, float travel, StunType stun, float damage) {
        return reg(path, a -> {
            AttackAnimation.Phase phase = new AttackAnimation.Phase(0.0F, pre * 0.3F, pre, contact, recovery, total,
                    InteractionHand.MAIN_HAND, BIPED.searchJointByName("Tool_R"), null)
                    .addProperty(AnimationProperty.AttackPhaseProperty.STUN_TYPE, stun)
                    .addProperty(AnimationProperty.AttackPhaseProperty.DAMAGE_MODIFIER, damage);
            AttackAnimation clip = new AttackAnimation(travel > 1.0F ? 0.15F : 0.1F, a, Armatures.BIPED, phase);
            Quaternionf from, to;
            Vec3f reachFrom = new Vec3f(), reachTo = new Vec3f();
            switch (swing) {
                case SLASH_RL -> { from = yawPitch(-80, 90); to = yawPitch(80, 90); }
                case SLASH_LR -> { from = yawPitch(80, 90); to = yawPitch(-80, 90); }
                case VERTICAL -> { from = pitch(170); to = pitch(40); }
                case DIAGONAL -> { from = yawPitch(-50, 150); to = yawPitch(50, 50); }
                case THRUST -> { from = pitch(90); to = pitch(90); reachFrom = new Vec3f(0, 0, 0.3F); reachTo = new Vec3f(0, 0, -0.5F); }
                default -> { from = pitch(90); to = pitch(90); reachFrom = new Vec3f(0, 0, 0.2F); reachTo = new Vec3f(0, 0, -0.3F); }
            }
            Quaternionf rest = pitch(20);
            TransformSheet arm = new TransformSheet().key(0, new Vec3f(), rest).key(pre * 0.3F, reachFrom, from).key(pre, reachFrom, from)
                    .key(contact, reachTo, to).key(recovery, reachTo, to).key(total, new Vec3f(), rest);
            TransformSheet root = new TransformSheet().key(0, new Vec3f(), new Quaternionf())
                    .key(contact, new Vec3f(0, 0, -travel), new Quaternionf()).key(total, new Vec3f(0, 0, -travel), new Quaternionf());
            clip.setMotion(total, Map.of("Root", root, "Arm_R", arm));
            return clip;
        });
    }
}
