// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WrappedGoal (host class; not the real source).
package net.minecraft.world.entity.ai.goal;

/** A goal in a selector, with its priority and whether it is running. */
public class WrappedGoal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal getGoal() { return goal; }
    public int getPriority() { return priority; }
    public boolean isRunning() { return running; }

    /** A running goal gives way to one of better (lower) priority, if it may be interrupted. */
    public boolean canBeReplacedBy(WrappedGoal other) { return goal.isInterruptable() && other.priority < priority; }

    public void start() {
        if (running) return;
        running = true;
        goal.m_8056_();
    }

    public void stop() {
        if (!running) return;
        running = false;
        goal.m_8041_();
    }
}
