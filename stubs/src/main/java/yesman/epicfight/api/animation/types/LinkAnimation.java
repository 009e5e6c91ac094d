// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.LinkAnimation (host class; not the real source).
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** The blend played before a clip: lasts the clip's transition time, then the clip starts at nextStartTime. */
public class LinkAnimation extends DynamicAnimation {
    private final AssetAccessor<? extends StaticAnimation> next;
    private final float nextStartTime;

    public LinkAnimation(AssetAccessor<? extends StaticAnimation> next, float transitionTime, float nextStartTime) {
        super(transitionTime, false);
        this.next = next;
        this.nextStartTime = nextStartTime;
        this.totalTime = transitionTime;
    }

    public AssetAccessor<? extends StaticAnimation> getNextAnimation() { return next; }

    public float getNextStartTime() { return nextStartTime; }

    @Override public boolean isLinkAnimation() { return true; }

    /** While blending, the entity already has the states the clip has where it will start. */
    @Override
    public <T> T getState(EntityState.StateFactor<T> factor, LivingEntityPatch<?> patch, float time) {
        return next.get().getState(factor, patch, nextStartTime);
    }

    @Override
    public EntityState getState(LivingEntityPatch<?> patch, float time) { return next.get().getState(patch, nextStartTime); }

    @Override public AssetAccessor<? extends StaticAnimation> getRealAnimation() { return next; }
}
