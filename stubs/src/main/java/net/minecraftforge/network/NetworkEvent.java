// Stand-in for Forge's net.minecraftforge.network.NetworkEvent (host class; not the real source).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** Network events; only the per-message context is used here. */
public class NetworkEvent {
    /** What a message handler knows about the delivery. */
    public static class Context {
        @Nullable
        private final ServerPlayer sender;
        @SuppressWarnings("unused")
        private boolean packetHandled;

        public Context(@Nullable ServerPlayer sender) { this.sender = sender; }

        /** The player who sent a message to the server; null on the client side. */
        @Nullable
        public ServerPlayer getSender() { return sender; }

        /** Delivery already happens on the game thread, so the work runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }
    }
}
