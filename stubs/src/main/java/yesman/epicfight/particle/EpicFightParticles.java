// Stand-in for Epic Fight's yesman.epicfight.particle.EpicFightParticles (host class; not the real source).
package yesman.epicfight.particle;

import java.util.function.Supplier;

/** Epic Fight's particle types. */
public final class EpicFightParticles {
    private static final HitParticleType BLUNT = new HitParticleType(false);
    public static final Supplier<HitParticleType> HIT_BLUNT = () -> BLUNT;

    private EpicFightParticles() {}
}
