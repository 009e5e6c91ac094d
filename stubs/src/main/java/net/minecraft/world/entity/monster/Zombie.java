// Stand-in for Minecraft's net.minecraft.world.entity.monster.Zombie (host class; not the real source).
package net.minecraft.world.entity.monster;

import java.util.EnumSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A zombie: walks to its target (players nearby) and hits it once a second when in reach. */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder zombieAttributes() {
        // Minecraft also adds the spawn-reinforcements chance attribute here.
        return m_33035_().m_22268_(Attributes.f_22277_, 35.0).m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22281_, 3.0).m_22268_(Attributes.f_22284_, 2.0);
    }

    /**
     * Unlike Minecraft's zombie, nothing here sets it alight in daylight.
     */
    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeGoal());
        // Only players are targeted; Minecraft's zombie also targets villagers, iron golems and
        // baby turtles on land.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Chase the target and strike it when within reach, at most once every 20 ticks. */
    private class MeleeGoal extends Goal {
        private int cooldown;

        MeleeGoal() { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override public boolean m_8036_() { LivingEntity t = getTarget(); return t != null && t.isAlive(); }
        @Override public void m_8041_() { getNavigation().stop(); }
        @Override public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            LivingEntity target = getTarget();
            if (target == null) return;
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (tickCount % 10 == 0 || getNavigation().isDone()) getNavigation().m_5624_(target, 1.0);
            if (cooldown > 0) cooldown--;
            double reach = getBbWidth() * 2.0F * getBbWidth() * 2.0F + target.getBbWidth();
            if (cooldown == 0 && distanceToSqr(target) <= reach) {
                cooldown = 20;
                swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                target.hurt(m_269291_().mobAttack(Zombie.this), (float) getAttributeValue(Attributes.f_22281_));
            }
        }
    }
}
