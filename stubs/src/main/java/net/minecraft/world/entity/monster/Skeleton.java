// Stand-in for Minecraft's net.minecraft.world.entity.monster.Skeleton (host class; not the real source).
package net.minecraft.world.entity.monster;

import java.util.EnumSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A skeleton: from up to 15 blocks it shoots an arrow at its target every two seconds while it sees it. */
public class Skeleton extends Monster {
    public Skeleton(EntityType<? extends Skeleton> type, Level level) { super(type, level); }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Shoots without holding a bow; Minecraft's skeleton uses its ranged attack only with a
        // bow in hand.
        f_21345_.m_25352_(4, new ShootGoal());
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    private class ShootGoal extends Goal {
        private int cooldown = 20;

        ShootGoal() { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override public boolean m_8036_() { LivingEntity t = getTarget(); return t != null && t.isAlive(); }
        @Override public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            LivingEntity target = getTarget();
            if (target == null) return;
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            boolean sees = hasLineOfSight(target);
            double d2 = distanceToSqr(target);
            if (!sees || d2 > 15 * 15) getNavigation().m_5624_(target, 1.0);
            else getNavigation().stop();
            if (--cooldown > 0 || !sees || d2 > 15 * 15) return;
            cooldown = 40;
            Arrow arrow = new Arrow(m_9236_(), getX(), getEyeY() - 0.1, getZ());
            arrow.setOwner(Skeleton.this);
            Vec3 aim = new Vec3(target.getX() - getX(), target.getY() + target.getBbHeight() / 3.0 - arrow.getY(), target.getZ() - getZ());
            // Inaccuracy is fixed at 2; Minecraft uses 14 minus four times the difficulty id.
            arrow.shoot(aim.f_82479_, aim.f_82480_ + aim.m_165925_() * 0.2, aim.f_82481_, 1.6F, 2.0F);
            m_9236_().m_7967_(arrow);
            swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        }
    }
}
