// Stand-in for Epic Fight's yesman.epicfight.particle.HitParticleType (host class; not the real source).
package yesman.epicfight.particle;

import java.util.function.BiFunction;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A hit spark spawned where a hit lands. */
public class HitParticleType extends SimpleParticleType {
    /** Position: a little in front of the hurt entity's eyes, toward the attacker. */
    public static final BiFunction<Entity, Entity, Vec3> FRONT_OF_EYES = (hurt, attacker) -> {
        Vec3 eyes = hurt.m_20182_().m_82520_(0, hurt.m_20191_().m_82376_() * 0.85, 0);
        Vec3 toward = attacker == null ? Vec3.f_82478_ : attacker.m_20182_().m_82546_(hurt.m_20182_());
        return toward.m_82556_() < 1.0E-6 ? eyes : eyes.m_82549_(toward.m_82541_().m_82490_(0.5));
    };
    /** Arguments: no spread. */
    public static final BiFunction<Entity, Entity, Vec3> ZERO = (hurt, attacker) -> Vec3.f_82478_;

    public HitParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    public void spawnParticleWithArgument(ServerLevel level, BiFunction<Entity, Entity, Vec3> position,
            BiFunction<Entity, Entity, Vec3> argument, Entity hurt, Entity attacker) {
        Vec3 at = position.apply(hurt, attacker), arg = argument.apply(hurt, attacker);
        level.m_8767_(this, at.f_82479_, at.f_82480_, at.f_82481_, 1, arg.f_82479_, arg.f_82480_, arg.f_82481_, 0.0);
    }
}
