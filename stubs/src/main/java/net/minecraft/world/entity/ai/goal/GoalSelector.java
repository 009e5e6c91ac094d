// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector (host class; not the real source).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Goals by priority (lower runs first). Each tick: running goals that may not continue stop; then
 * each idle goal, in priority order, starts if it can be used and every flag it needs is free or
 * held by a running goal it may replace (which then stops); then the running goals tick.
 */
public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> locks = new EnumMap<>(Goal.Flag.class);

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void tick() {
        for (WrappedGoal w : goals) {
            if (w.isRunning() && !w.getGoal().m_8045_()) stop(w);
        }
        for (WrappedGoal w : goals) {
            if (w.isRunning() || !flagsFree(w) || !w.getGoal().m_8036_()) continue;
            for (Goal.Flag flag : w.getGoal().getFlags()) {
                WrappedGoal holder = locks.get(flag);
                if (holder != null) stop(holder);
                locks.put(flag, w);
            }
            w.start();
        }
        for (WrappedGoal w : new ArrayList<>(goals)) if (w.isRunning()) w.getGoal().m_8037_();
    }

    private boolean flagsFree(WrappedGoal w) {
        for (Goal.Flag flag : w.getGoal().getFlags()) {
            WrappedGoal holder = locks.get(flag);
            if (holder != null && holder != w && !holder.canBeReplacedBy(w)) return false;
        }
        return true;
    }

    private void stop(WrappedGoal w) {
        w.stop();
        locks.values().removeIf(held -> held == w);
    }
}
