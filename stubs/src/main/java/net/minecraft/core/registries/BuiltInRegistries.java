// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (host class; not the real source).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import java.util.LinkedHashMap;
import java.util.Map;

/** The game's fixed registries (Forge's registries write into the same objects). */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** Every registry by its key's id, the built-in ones and those made on demand (see RegistryAccess). */
    public static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();

    public static synchronized <T> Registry<T> make(ResourceKey<? extends Registry<T>> key, String defaultId) {
        @SuppressWarnings("unchecked")
        Registry<T> r = (Registry<T>) ALL.computeIfAbsent(key.m_135782_(), k -> new MappedRegistry<>(key, defaultId == null ? null : new ResourceLocation(defaultId)));
        return r;
    }

    /**
     * None of these registries is ever frozen, so register works at any time, whereas the game
     * freezes its built-in registries after bootstrap.
     */
    public static final Registry<Item> f_257033_ = make(Registries.ITEM, "air");
    public static final Registry<Item> ITEM = f_257033_;
    public static final Registry<Block> f_256975_ = make(Registries.BLOCK, "air");
    public static final Registry<Block> BLOCK = f_256975_;
    public static final Registry<EntityType<?>> f_256780_ = make(Registries.f_256939_, "pig");
    public static final Registry<EntityType<?>> ENTITY_TYPE = f_256780_;
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null);
    public static final Registry<Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null);
    public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
}
