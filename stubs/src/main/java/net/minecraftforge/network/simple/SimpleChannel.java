// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel (host class; not the real source).
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message channel. Both peers live in this process: a message is written into a
 * {@link FriendlyByteBuf}, read back by the receiving side's decoder and handed to
 * its consumer, exactly as a remote peer would see it.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleChannel");
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    private record Message<M>(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    /** Client to server: the sender is the local client's player on the server. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = NetworkHooks.client == null ? null : NetworkHooks.client.serverPlayer();
        if (sender == null) {
            LOGGER.warn("{}: no client player to send {} from; dropped", name, message.getClass().getSimpleName());
            return;
        }
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Server to client: delivered to the local client when the target is the client's own player. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            if (!NetworkHooks.isClientPlayer(player)) continue;
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> out = (Message<M>) byType.get(message.getClass());
        if (out == null) throw new IllegalArgumentException(name + ": unregistered message " + message.getClass().getName());
        if (out.direction() != direction) throw new IllegalStateException(name + ": " + message.getClass().getSimpleName()
                + " may only travel " + out.direction());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        out.encoder().accept(message, buf);
        M decoded = out.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        out.consumer().accept(decoded, () -> context);
    }

    /** Collects a message's encoder, decoder and consumer; {@link #add()} registers it. */
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The consumer runs on the game thread, which is the thread delivering here. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (channel.byId.containsKey(id)) throw new IllegalStateException(channel.name + ": message id " + id + " taken");
            Message<M> m = new Message<>(id, type, direction, encoder, decoder, consumer);
            channel.byType.put(type, m);
            channel.byId.put(id, m);
        }
    }
}
