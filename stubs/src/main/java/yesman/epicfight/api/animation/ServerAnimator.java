// Stand-in for Epic Fight's yesman.epicfight.api.animation.ServerAnimator (host class; not the real source).
package yesman.epicfight.api.animation;

import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.LinkAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The server-side animator: one base layer. A clip with a transition time first plays a blend
 * (LinkAnimation) of that length. Each tick advances the clip by 0.05 s times its play speed, runs
 * its tick (events, root motion, hits), ends a finished one-shot clip and, while a living-motion
 * clip (or none) plays, keeps the clip of the patch's current living motion playing; other clips
 * played on request, such as a bandit's looping sit, play on.
 */
public class ServerAnimator extends Animator {
    private final AnimationPlayer animationPlayer = new AnimationPlayer();

    public ServerAnimator(LivingEntityPatch<?> entitypatch) { super(entitypatch); }

    @Override
    public void playAnimation(AssetAccessor<? extends StaticAnimation> nextAnimation, float startTime) {
        DynamicAnimation old = animationPlayer.getAnimation().get();
        if (old != null && !animationPlayer.isEnd()) old.end(entitypatch);
        StaticAnimation next = nextAnimation.get();
        if (next != null && next.getTransitionTime() > 0 && nextAnimation != Animations.EMPTY_ANIMATION) {
            LinkAnimation link = new LinkAnimation(nextAnimation, next.getTransitionTime(), startTime);
            animationPlayer.setPlayAnimation(AssetAccessor.of(nextAnimation.registryName(), link), 0.0F);
        } else {
            animationPlayer.setPlayAnimation(nextAnimation, startTime);
        }
        if (next != null) next.begin(entitypatch);
        entitypatch.updateEntityState();
    }

    @Override
    public AnimationPlayer getPlayerFor(AssetAccessor<? extends DynamicAnimation> playingAnimation) { return animationPlayer; }

    @Override
    public void tick() {
        AnimationPlayer p = animationPlayer;
        if (p.isEnd() || p.isEmpty()) {
            playLivingAnimation(true);
            entitypatch.updateEntityState();
            return;
        }
        DynamicAnimation anim = p.getAnimation().get();
        float prev = p.getElapsedTime();
        float now = prev + 0.05F * anim.getPlaySpeed(entitypatch, anim);
        if (anim instanceof StaticAnimation s) {
            now += s.getProperty(AnimationProperty.StaticAnimationProperty.ELAPSED_TIME_MODIFIER).orElse(0.0F);
        }
        p.setElapsedTime(prev, now);
        anim.tick(entitypatch, prev, Math.min(now, anim.getTotalTime()));
        if (anim instanceof LinkAnimation link) {
            if (now >= link.getTotalTime() - 1.0E-4F) {
                p.setPlayAnimation(link.getNextAnimation(), link.getNextStartTime());
            }
        } else if (now >= anim.getTotalTime() - 1.0E-4F) {
            if (anim.isRepeat()) {
                p.setPlayAnimation(p.getAnimation(), Math.max(0.0F, now - anim.getTotalTime()));
            } else {
                anim.end(entitypatch);
                p.markEnd();
            }
        } else if (!(anim instanceof ActionAnimation) && livingClip(p.getRealAnimation())) {
            playLivingAnimation(false);
        }
        entitypatch.updateEntityState();
    }

    /** Plays the clip of the current living motion if it is not the one already playing. */
    private void playLivingAnimation(boolean always) {
        AssetAccessor<? extends StaticAnimation> wanted =
                getLivingAnimation(entitypatch.currentLivingMotion, livingAnimations.get(LivingMotions.IDLE));
        if (wanted == null) wanted = Animations.BIPED_IDLE;
        if (always || animationPlayer.getRealAnimation() != wanted) playAnimation(wanted, 0.0F);
    }

    private boolean livingClip(AssetAccessor<?> clip) {
        return clip == Animations.EMPTY_ANIMATION || clip == Animations.BIPED_IDLE || livingAnimations.containsValue(clip);
    }
}
