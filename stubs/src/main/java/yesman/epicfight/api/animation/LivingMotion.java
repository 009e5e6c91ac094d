// Stand-in for Epic Fight's yesman.epicfight.api.animation.LivingMotion (host class; not the real source).
package yesman.epicfight.api.animation;

/** A kind of ongoing movement (idle, walk...) an animator keeps a looping clip for. */
public interface LivingMotion {
    String name();
}
