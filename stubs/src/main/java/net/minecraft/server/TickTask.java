// Stand-in for Minecraft's net.minecraft.server.TickTask (host class; not the real source).
package net.minecraft.server;

/** A job queued on the server thread, stamped with the tick it was queued in. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    @Override public void run() { runnable.run(); }
}
