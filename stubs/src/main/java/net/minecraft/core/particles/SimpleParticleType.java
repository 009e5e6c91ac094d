// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType (host class; not the real source).
package net.minecraft.core.particles;

/** A particle type with no options: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    @Override public SimpleParticleType m_6012_() { return this; }
}
