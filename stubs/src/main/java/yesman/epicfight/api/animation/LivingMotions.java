// Stand-in for Epic Fight's yesman.epicfight.api.animation.LivingMotions (host class; not the real source).
package yesman.epicfight.api.animation;

/** The built-in living motions. */
public enum LivingMotions implements LivingMotion {
    IDLE, WALK, RUN, SNEAK, KNEEL, JUMP, FALL, MOUNT, SWIM, DEATH, INACTION, BLOCK, BLOCK_SHIELD, DRINK
}
