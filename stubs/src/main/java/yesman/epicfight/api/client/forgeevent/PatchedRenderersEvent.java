// Stand-in for Epic Fight's yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent (host class; not the real source).
package yesman.epicfight.api.client.forgeevent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

/** Client events about patched (Epic Fight) renderers. */
public class PatchedRenderersEvent extends Event {
    /** Keeps the patched renderer made for each entity type. */
    public static final Map<EntityType<?>, Object> RENDERERS = new HashMap<>();

    /** Fired on the mod bus (by the launcher) so mods add renderers for their entity types. */
    public static class Add extends PatchedRenderersEvent {
        private final EntityRendererProvider.Context context;

        public Add(EntityRendererProvider.Context context) { this.context = context; }

        public EntityRendererProvider.Context getContext() { return context; }

        public void addPatchedEntityRenderer(EntityType<?> type, Function<EntityType<?>, ?> provider) {
            RENDERERS.put(type, provider.apply(type));
        }
    }
}
