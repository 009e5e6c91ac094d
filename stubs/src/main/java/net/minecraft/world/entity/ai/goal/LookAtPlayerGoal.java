// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal (host class; not the real source).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Now and then looks at the nearest entity of a class for two to four seconds. */
public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> type;
    private final float distance;
    private LivingEntity lookAt;
    private int time;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance) {
        this.mob = mob;
        this.type = type;
        this.distance = distance;
        m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_217043_().m_188501_() >= 0.02F) return false;
        // Minecraft inflates the search box by only three blocks vertically, but this stub
        // inflates it by the full distance on every axis.
        lookAt = mob.getTarget() != null ? mob.getTarget() : mob.m_9236_().m_6443_(type, mob.getBoundingBox().m_82400_(distance),
                e -> e != mob && e.isAlive() && !e.isSpectator() && e.distanceTo(mob) <= distance).stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(mob), b.distanceToSqr(mob))).orElse(null);
        return lookAt != null;
    }

    @Override
    public boolean m_8045_() { return lookAt.isAlive() && mob.distanceToSqr(lookAt) <= distance * distance && time > 0; }

    @Override public void m_8056_() { time = 40 + mob.m_217043_().m_188503_(40); }
    @Override public void m_8041_() { lookAt = null; }

    @Override
    public void m_8037_() {
        mob.getLookControl().setLookAt(lookAt, 10.0F, 40.0F);
        time--;
    }
}
