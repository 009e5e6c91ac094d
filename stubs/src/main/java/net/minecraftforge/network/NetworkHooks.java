// Stand-in for Forge's net.minecraftforge.network.NetworkHooks (host class; not the real source).
package net.minecraftforge.network;

import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.common.util.FakePlayer;

/** Network helpers, and the hook through which the in-process client is reached. */
public class NetworkHooks {
    /** The local client, as the server side sees it; set by the host when a client is present. */
    public interface ClientSide {
        /** The client's player on the server: the sender of client-to-server messages. */
        ServerPlayer serverPlayer();

        /** The client player's inventory, handed to client-side menus. */
        Inventory inventory();

        /** Shows the screen for a client-side menu the server opened. */
        void openScreen(MenuType<?> type, AbstractContainerMenu menu, Inventory inventory, Component title);
    }

    /** Null on a dedicated server. */
    @Nullable
    public static ClientSide client;

    /** Whether the player is the one the local client plays as. */
    public static boolean isClientPlayer(ServerPlayer player) {
        return client != null && !(player instanceof FakePlayer) && client.serverPlayer() == player;
    }

    /** Entities reach clients in this same process directly, so there is no spawn packet to build. */
    @Nullable
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) { return null; }

    /**
     * Opens a menu whose client side needs extra data: the server menu is made and set as the
     * player's open menu (openMenu); when the player is the local client's, the extra data goes through a
     * buffer into the menu type's factory to make the client menu, which is linked to the server
     * menu and shown.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        OptionalInt opened = player.m_5893_(provider);
        if (opened.isEmpty()) return;
        int id = opened.getAsInt();
        AbstractContainerMenu menu = player.f_36096_;
        if (!isClientPlayer(player) || !(menu.getType() instanceof IForgeMenuType<?> type)) return;
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extra);
        AbstractContainerMenu clientMenu = type.create(id, client.inventory(), extra);
        menu.setRemote(clientMenu);
        client.openScreen(menu.getType(), clientMenu, client.inventory(), provider.getDisplayName());
    }
}
