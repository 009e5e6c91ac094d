// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.DynamicAnimation (host class; not the real source).
package yesman.epicfight.api.animation.types;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Anything an animator can play: a length, a blend-in time and joint key frames ("Root" is the root motion). */
public abstract class DynamicAnimation {
    protected final float transitionTime;
    protected final boolean isRepeat;
    /** Clip length in seconds; a clip without motion data lasts one second. */
    protected float totalTime = 1.0F;
    protected final Map<String, TransformSheet> jointTransforms = new HashMap<>();

    protected DynamicAnimation(float transitionTime, boolean isRepeat) {
        this.transitionTime = transitionTime;
        this.isRepeat = isRepeat;
    }

    /** Gives the clip its length and key frames (used where the built-in clips are made). */
    public void setMotion(float totalTime, Map<String, TransformSheet> sheets) {
        this.totalTime = totalTime;
        this.jointTransforms.putAll(sheets);
    }

    public float getTotalTime() { return totalTime; }

    public float getTransitionTime() { return transitionTime; }

    public boolean isRepeat() { return isRepeat; }

    public boolean isLinkAnimation() { return false; }

    public Map<String, TransformSheet> getTransfroms() { return jointTransforms; }

    /** The root joint's sheet (an empty sheet when the clip has no root motion). */
    public TransformSheet getCoord() {
        TransformSheet root = jointTransforms.get("Root");
        return root == null ? new TransformSheet() : root;
    }

    /** Every animated joint's local transform at a clip time. */
    public Pose getRawPose(float time) {
        Pose pose = new Pose();
        jointTransforms.forEach((joint, sheet) -> pose.putJointData(joint, sheet.getInterpolatedTransform(time)));
        return pose;
    }

    public float getPlaySpeed(LivingEntityPatch<?> patch, DynamicAnimation animation) { return 1.0F; }

    public <T> T getState(EntityState.StateFactor<T> factor, LivingEntityPatch<?> patch, float time) {
        return factor.defaultValue();
    }

    public EntityState getState(LivingEntityPatch<?> patch, float time) { return EntityState.DEFAULT_STATE; }

    /** The registered clip this animation stands for (a link answers its target clip). */
    public abstract AssetAccessor<? extends StaticAnimation> getRealAnimation();

    public void begin(LivingEntityPatch<?> patch) {}

    /** One animator tick: the clip time moved from prevElapsed to elapsed. */
    public void tick(LivingEntityPatch<?> patch, float prevElapsed, float elapsed) {}

    public void end(LivingEntityPatch<?> patch) {}
}
