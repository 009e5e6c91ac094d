// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.EpicFightCapabilities (host class; not the real source).
package yesman.epicfight.world.capabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.VanillaWeapons;

/**
 * Where patches and item capabilities are found. Patch factories are kept per entity type (filled
 * on EntityPatchRegistryEvent); an entity gets its patch when it joins a level (players always get
 * one); patches are kept beside their entities.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class EpicFightCapabilities {
    /** Entity type -> factory: the entity gives the supplier of a fresh patch. */
    public static final Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> PATCH_FACTORIES = new HashMap<>();
    private static final Map<Entity, EntityPatch<?>> PATCHES = Collections.synchronizedMap(new WeakHashMap<>());

    private EpicFightCapabilities() {}

    /** The entity's patch if it is of the class asked for, else null. */
    public static <T extends EntityPatch> T getEntityPatch(Entity entity, Class<T> type) {
        EntityPatch<?> patch = entity == null ? null : PATCHES.get(entity);
        return type.isInstance(patch) ? (T) patch : null;
    }

    public static <T extends EntityPatch> Optional<T> getUnparameterizedEntityPatch(Entity entity, Class<T> type) {
        return Optional.ofNullable(getEntityPatch(entity, type));
    }

    /** The capability of what a stack is: a weapon, a shield, or EMPTY; an empty stack is a fist. */
    public static CapabilityItem getItemStackCapability(ItemStack stack) { return VanillaWeapons.of(stack); }

    /** Makes and binds the entity's patch if it has none and its type (or being a player) calls for one. */
    public static EntityPatch<?> createPatch(Entity entity) {
        EntityPatch patch = PATCHES.get(entity);
        if (patch != null) return patch;
        Function<Entity, Supplier<EntityPatch<?>>> factory = PATCH_FACTORIES.get(entity.m_6095_());
        if (factory != null) patch = factory.apply(entity).get();
        else if (entity instanceof ServerPlayer) patch = new ServerPlayerPatch();
        else if (entity instanceof Player) patch = new PlayerPatch<>();
        if (patch == null) return null;
        patch.onConstructed(entity);
        PATCHES.put(entity, patch);
        return patch;
    }

    /** The live patches, for the tick handler. */
    public static List<EntityPatch<?>> patches() {
        synchronized (PATCHES) { return new ArrayList<>(PATCHES.values()); }
    }

    public static void removePatch(Entity entity) { PATCHES.remove(entity); }
}
