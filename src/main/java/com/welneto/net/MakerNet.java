/*
 * Carries whole CompoundTag payloads both ways over one SimpleChannel named bks_invaders:maker.
 * Discriminator 0 runs client to server and reaches MakerServer.handle. Discriminator 1 runs
 * server to client and reaches MakerClient.receive. register must run before toServer or toClient
 * is used. Both decoders swap a null tag for an empty one, and both handlers run on the main
 * thread and always mark the packet handled.
 */
package com.welneto.net;

import com.welneto.client.MakerClient;
import com.welneto.maker.MakerServer;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The Maker's wire protocol: one channel, two directions, full
 * {@link CompoundTag} payloads.
 */
public final class MakerNet {

    /**
     * Used as the version and as both acceptance tests, so a peer whose channel version is not
     * exactly this string is refused.
     */
    private static final String VERSION = "4";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("bks_invaders", "maker"),
            () -> VERSION, VERSION::equals, VERSION::equals);

    /** Client to server payload. */
    public record ToServer(CompoundTag tag) {}

    /** Server to client payload. */
    public record ToClient(CompoundTag tag) {}

    private MakerNet() {}

    /**
     * The discriminators 0 and 1 and their directions must match on client and server, or payloads
     * decode as the wrong type.
     */
    public static void register() {
        CHANNEL.messageBuilder(ToServer.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((m, b) -> b.m_130079_(m.tag()))
                .decoder(b -> new ToServer(read(b)))
                .consumerMainThread(MakerNet::onServer)
                .add();
        CHANNEL.messageBuilder(ToClient.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, b) -> b.m_130079_(m.tag()))
                .decoder(b -> {
                    // nullable on the wire: never hand a null tag to the client side.
                    CompoundTag t = b.m_130261_();
                    return new ToClient(t == null ? new CompoundTag() : t);
                })
                .consumerMainThread(MakerNet::onClient)
                .add();
    }

    /**
     * Gives the server handler an empty tag instead of null, so MakerServer.handle always receives
     * a tag.
     */
    private static CompoundTag read(FriendlyByteBuf buf) {
        CompoundTag t = buf.m_130260_();
        return t == null ? new CompoundTag() : t;
    }

    private static void onServer(ToServer msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // With no sender there is no player to act for, so the payload is dropped, though still
        // marked handled below.
        if (p != null) MakerServer.handle(p, msg.tag());
        ctx.get().setPacketHandled(true);
    }

    private static void onClient(ToClient msg, Supplier<NetworkEvent.Context> ctx) {
        // Only the client distribution may touch client code.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MakerClient.receive(msg.tag());
        }
        ctx.get().setPacketHandled(true);
    }

    public static void toServer(CompoundTag tag) {
        CHANNEL.sendToServer(new ToServer(tag));
    }

    public static void toClient(ServerPlayer player, CompoundTag tag) {
        // Delivered to this one player only.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ToClient(tag));
    }
}
