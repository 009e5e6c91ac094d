// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions (host interface; not the real source).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
}
