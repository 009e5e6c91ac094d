// Stand-in for Epic Fight's yesman.epicfight.api.forgeevent.EntityPatchRegistryEvent (host class; not the real source).
package yesman.epicfight.api.forgeevent;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

/** Fired on the mod bus (by the launcher) so mods give entity types their patch factories. */
public class EntityPatchRegistryEvent extends Event {
    public Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> getTypeEntry() {
        return EpicFightCapabilities.PATCH_FACTORIES;
    }
}
