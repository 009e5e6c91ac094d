// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent (host class; not the real source).
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** A setup event on the mod bus; work a listener hands back runs on the main thread. */
public class ParallelDispatchEvent extends Event {
    /** Everything runs on the launcher's one thread, so the work runs at once. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
