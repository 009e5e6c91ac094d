// Stand-in for Epic Fight's yesman.epicfight.api.animation.AnimationManager (host class; not the real source).
package yesman.epicfight.api.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Animations;

/** The registry of clips by id: Epic Fight's own (gameasset.Animations) and those registered on AnimationRegistryEvent. */
public class AnimationManager {
    private static final AnimationManager INSTANCE = new AnimationManager();
    private final Map<ResourceLocation, AnimationAccessor<? extends StaticAnimation>> animations = new LinkedHashMap<>();

    public static AnimationManager getInstance() { return INSTANCE; }

    /** The clip with this id ("namespace:path"), or null when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends StaticAnimation> AnimationAccessor<T> byKey(String key) {
        Animations.load();
        ResourceLocation id = key == null ? null : ResourceLocation.m_135820_(key);
        return id == null ? null : (AnimationAccessor<T>) INSTANCE.animations.get(id);
    }

    /** The registered clips the filter accepts, in registration order. */
    public Map<ResourceLocation, AnimationAccessor<? extends StaticAnimation>> getAnimations(
            Predicate<AnimationAccessor<? extends StaticAnimation>> filter) {
        Animations.load();
        Map<ResourceLocation, AnimationAccessor<? extends StaticAnimation>> out = new LinkedHashMap<>();
        animations.forEach((id, acc) -> { if (filter.test(acc)) out.put(id, acc); });
        return out;
    }

    /** Makes a clip under its id (its factory receives the accessor it is reached by) and keeps it. */
    public <T extends StaticAnimation> AnimationAccessor<T> register(ResourceLocation id, Function<AnimationAccessor<T>, T> factory) {
        AnimationAccessor<T> accessor = new AnimationAccessor<>(id);
        accessor.animation = factory.apply(accessor);
        animations.put(id, accessor);
        return accessor;
    }

    /** A registered clip's handle; handles are compared by identity. */
    public static final class AnimationAccessor<A extends DynamicAnimation> implements AssetAccessor<A> {
        private final ResourceLocation id;
        private A animation;

        private AnimationAccessor(ResourceLocation id) { this.id = id; }

        @Override public A get() { return animation; }

        @Override public ResourceLocation registryName() { return id; }

        @Override public String toString() { return id.toString(); }
    }

    /** Fired on the mod bus (by the launcher) so mods register their clips. */
    public static class AnimationRegistryEvent extends Event {
        public void newBuilder(String modid, Consumer<AnimationBuilder> task) { task.accept(new AnimationBuilder(modid)); }
    }

    /** Registers clips under one namespace. */
    public static class AnimationBuilder {
        private final String modid;

        AnimationBuilder(String modid) { this.modid = modid; }

        public <T extends StaticAnimation> AnimationAccessor<T> nextAccessor(String path, Function<AnimationAccessor<T>, T> factory) {
            return INSTANCE.register(new ResourceLocation(modid, path), factory);
        }
    }
}
