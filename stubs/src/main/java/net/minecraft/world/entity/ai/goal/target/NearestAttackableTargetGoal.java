// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal (host class; not the real source).
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Targets the nearest entity of a class in follow range that passes the selector; tried on one tick in randomInterval. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    @Nullable private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
            @Nullable Predicate<LivingEntity> selector) {
        // The mustReach argument is ignored here; Minecraft then also requires a path to the
        // target.
        super(mob, mustSee);
        this.targetType = targetType;
        // Minecraft halves this interval, rounding up; this stub keeps it as given.
        this.randomInterval = randomInterval;
        this.selector = selector;
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    @Override
    public boolean m_8036_() {
        if (randomInterval > 0 && mob.m_217043_().m_188503_(randomInterval) != 0) return false;
        double range = followDistance();
        targetMob = mob.m_9236_().m_6443_(targetType, mob.getBoundingBox().m_82377_(range, 4.0, range),
                e -> canAttack(e) && e.distanceToSqr(mob) <= range * range && (selector == null || selector.test(e)))
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(mob))).orElse(null);
        return targetMob != null;
    }

    @Override
    public void m_8056_() { mob.setTarget(targetMob); }
}
