/*
 * Runs the camp brain first each tick and gives DuelGoal the tick only when BanditLife.tick()
 * returns false and DuelGoal can start. DuelGoal is started once on entry, ticked while combat
 * lasts, and stopped as soon as the brain takes over again. fighting records whether DuelGoal is
 * running, so its start and stop calls stay paired.
 */
package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Runs the bandit camp brain and hands live combat to DuelGoal whenever the brain lets go.
 */
public final class CampLeaderGoal extends Goal {
    private final InvaderEntity self;
    private final DuelGoal duel;
    private boolean fighting;

    public CampLeaderGoal(InvaderEntity self, DuelGoal duel) {
        this.self = self;
        this.duel = duel;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override public boolean m_8036_() { return self.usesCampDuelBrain() && self.m_6084_(); }
    @Override public boolean m_8045_() { return m_8036_(); }
    @Override public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        if (!self.banditLife().tick() && duel.m_8036_()) {
            if (!fighting) { duel.m_8056_(); fighting = true; }
            duel.m_8037_();
            return;
        }
        if (fighting) { duel.m_8041_(); fighting = false; }
    }

    @Override
    public void m_8041_() {
        if (fighting) duel.m_8041_();
        fighting = false;
        // Stopping the goal also ends any rest or horn pose.
        self.banditLife().cancel(true);
    }
}
