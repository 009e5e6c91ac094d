// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes (host class; not the real source).
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla particle types the mod spawns, registered under their ids when this class loads. */
public final class ParticleTypes {
    private ParticleTypes() {}

    private static <T extends ParticleType<?>> T register(String id, T type) {
        BuiltInRegistries.PARTICLE_TYPE.register(new ResourceLocation(id), type);
        return type;
    }
    private static SimpleParticleType simple(String id) { return register(id, new SimpleParticleType(false)); }

    public static final ParticleType<DustParticleOptions> f_123811_ = register("dust", new ParticleType<>(false) {});
    public static final SimpleParticleType f_123755_ = simple("poof");
    public static final SimpleParticleType f_123789_ = simple("portal");
    public static final SimpleParticleType f_123744_ = simple("flame");
    public static final SimpleParticleType f_123762_ = simple("smoke");
    public static final SimpleParticleType f_175834_ = simple("small_flame");
    public static final SimpleParticleType f_123810_ = simple("end_rod");
    public static final SimpleParticleType f_123748_ = simple("happy_villager");
}
