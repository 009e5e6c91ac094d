// Stand-in for Epic Fight's yesman.epicfight.api.animation.Animator (host class; not the real source).
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Plays clips for one entity patch; keeps the looping clip of each living motion. */
public abstract class Animator {
    protected final LivingEntityPatch<?> entitypatch;
    protected final Map<LivingMotion, AssetAccessor<? extends StaticAnimation>> livingAnimations = new HashMap<>();
    protected final AnimationVariables animationVariables = new AnimationVariables();

    protected Animator(LivingEntityPatch<?> entitypatch) { this.entitypatch = entitypatch; }

    public LivingEntityPatch<?> getEntityPatch() { return entitypatch; }

    public AnimationVariables getVariables() { return animationVariables; }

    public void addLivingAnimation(LivingMotion motion, AssetAccessor<? extends StaticAnimation> animation) {
        livingAnimations.put(motion, animation);
    }

    public Map<LivingMotion, AssetAccessor<? extends StaticAnimation>> getLivingAnimations() { return livingAnimations; }

    public void resetLivingAnimations() { livingAnimations.clear(); }

    public AssetAccessor<? extends StaticAnimation> getLivingAnimation(LivingMotion motion, AssetAccessor<? extends StaticAnimation> orElse) {
        return livingAnimations.getOrDefault(motion, orElse);
    }

    /** Starts a clip; the float is the clip time it starts at once its blend-in is done. */
    public abstract void playAnimation(AssetAccessor<? extends StaticAnimation> nextAnimation, float startTime);

    /** The player of the layer playing the given clip; null asks for the base layer. */
    public abstract AnimationPlayer getPlayerFor(AssetAccessor<? extends DynamicAnimation> playingAnimation);

    public abstract void tick();
}
