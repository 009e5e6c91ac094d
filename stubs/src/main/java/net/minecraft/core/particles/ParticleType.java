// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType (host class; not the real source).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    /** overrideLimiter: whether the particle shows beyond the usual distance (nothing is drawn here). */
    protected ParticleType(boolean overrideLimiter) {}
}
