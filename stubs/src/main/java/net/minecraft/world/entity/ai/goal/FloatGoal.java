// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal (host class; not the real source).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

/** Keeps a mob swimming up in water or lava. */
public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.JUMP));
    }

    @Override public boolean m_8036_() { return mob.isInWater() || mob.isInLava(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() { mob.getJumpControl().jump(); }
}
