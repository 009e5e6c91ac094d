// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.StaticAnimation (host class; not the real source).
package yesman.epicfight.api.animation.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.StateSpectrum;
import yesman.epicfight.api.animation.property.AnimationEvent;
import yesman.epicfight.api.animation.property.AnimationProperty;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** A registered clip: its accessor, armature, properties and the entity states over its time line. */
public class StaticAnimation extends DynamicAnimation {
    protected final AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor;
    protected final AssetAccessor<? extends Armature> armature;
    protected final StateSpectrum stateSpectrumBlueprint = new StateSpectrum();
    private final Map<AnimationProperty<?>, Object> properties = new HashMap<>();

    public StaticAnimation(float transitionTime, boolean isRepeat,
            AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor, AssetAccessor<? extends Armature> armature) {
        super(transitionTime, isRepeat);
        this.accessor = accessor;
        this.armature = armature;
    }

    public ResourceLocation getRegistryName() { return accessor == null ? null : accessor.registryName(); }

    public AnimationManager.AnimationAccessor<? extends StaticAnimation> getAccessor() { return accessor; }

    public AssetAccessor<? extends Armature> getArmature() { return armature; }

    @Override public AssetAccessor<? extends StaticAnimation> getRealAnimation() { return accessor; }

    @SuppressWarnings("unchecked")
    public <V> Optional<V> getProperty(AnimationProperty<V> key) { return Optional.ofNullable((V) properties.get(key)); }

    public <V> StaticAnimation addProperty(AnimationProperty<V> key, V value) {
        properties.put(key, value);
        return this;
    }

    /** Appends events to TICK_EVENTS. */
    public StaticAnimation addEvents(AnimationEvent<?, ?>... events) {
        List<AnimationEvent<?, ?>> list = new ArrayList<>(getProperty(AnimationProperty.StaticAnimationProperty.TICK_EVENTS).orElse(List.of()));
        list.addAll(List.of(events));
        return addProperty(AnimationProperty.StaticAnimationProperty.TICK_EVENTS, list);
    }

    @Override
    public float getPlaySpeed(LivingEntityPatch<?> patch, DynamicAnimation animation) {
        return getProperty(AnimationProperty.StaticAnimationProperty.PLAY_SPEED_MODIFIER).orElse(1.0F);
    }

    @Override
    public <T> T getState(EntityState.StateFactor<T> factor, LivingEntityPatch<?> patch, float time) {
        return stateSpectrumBlueprint.getState(factor, time);
    }

    @Override
    public EntityState getState(LivingEntityPatch<?> patch, float time) { return stateSpectrumBlueprint.getStateAt(time); }

    /** Fires the tick events the clip time passed. */
    @Override
    public void tick(LivingEntityPatch<?> patch, float prevElapsed, float elapsed) {
        for (AnimationEvent<?, ?> event : getProperty(AnimationProperty.StaticAnimationProperty.TICK_EVENTS).orElse(List.of())) {
            event.execute(patch, accessor, prevElapsed, elapsed);
        }
    }

    @Override public String toString() { return String.valueOf(getRegistryName()); }
}
