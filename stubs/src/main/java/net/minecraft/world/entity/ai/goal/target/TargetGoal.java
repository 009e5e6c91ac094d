// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.TargetGoal (host class; not the real source).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** A goal that picks the mob's target; it keeps it while it stays valid and in follow range. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected LivingEntity targetMob;

    protected TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    protected double followDistance() {
        AttributeInstance range = mob.getAttribute(Attributes.f_22277_);
        return range == null ? 16.0 : range.getValue();
    }

    /** Alive, in the same level, no spectator or creative player, not an ally, and seen when required. */
    protected boolean canAttack(LivingEntity target) {
        if (target == null || target == mob || !target.isAlive() || target.isSpectator()) return false;
        if (target.m_9236_() != mob.m_9236_() || mob.isAlliedTo(target)) return false;
        if (target instanceof Player player && player.m_7500_()) return false;
        return !mustSee || mob.hasLineOfSight(target);
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = mob.getTarget();
        if (target == null) target = targetMob;
        if (target == null || !target.isAlive() || target.isSpectator() || target.m_9236_() != mob.m_9236_()) return false;
        if (target instanceof Player player && player.m_7500_()) return false;
        if (mob.distanceToSqr(target) > followDistance() * followDistance()) return false;
        mob.setTarget(target);
        return true;
    }

    @Override
    public void m_8041_() {
        mob.setTarget(null);
        targetMob = null;
    }
}
