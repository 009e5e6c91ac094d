// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A named pool of template elements; this host keeps only the pool's registered name. */
public class StructureTemplatePool {
    /** A pool given by its id, registered on first mention. */
    public static final Codec<Holder<StructureTemplatePool>> f_210555_ = Codec.STRING.xmap(StructureTemplatePool::byId,
        h -> h.m_203543_().map(k -> k.m_135782_().toString()).orElse(""));

    private static final Map<ResourceLocation, Holder<StructureTemplatePool>> POOLS = new ConcurrentHashMap<>();
    private static final ResourceKey<Registry<StructureTemplatePool>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("worldgen/template_pool"));

    private static Holder<StructureTemplatePool> byId(String text) {
        ResourceLocation id = new ResourceLocation(text);
        return POOLS.computeIfAbsent(id, k -> {
            Registry<StructureTemplatePool> registry = RegistryAccess.INSTANCE.m_175515_(REGISTRY);
            registry.register(k, new StructureTemplatePool());
            return registry.holder(k).orElseThrow();
        });
    }
}
