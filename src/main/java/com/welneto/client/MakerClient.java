package com.welneto.client;

import com.welneto.net.MakerNet;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Client plumbing for the maker screen: route server replies to the open screen, open it on demand, and
 * send the screen's clicks back up to the server.
 */
public final class MakerClient {

    private MakerClient() {
    }

    /** A screen message arrived: the catalogue that opens it, or a reply aimed at one already open. */
    public static void receive(CompoundTag message) {
        Minecraft mc = Minecraft.m_91087_();
        // "catalogue" always opens a new MakerScreen in place of whatever is shown. Any other op
        // is dropped unless a MakerScreen is the current screen.
        if ("catalogue".equals(message.m_128461_("op"))) {
            mc.m_91152_(new MakerScreen(message));
        } else if (mc.f_91080_ instanceof MakerScreen screen) {
            screen.receive(message);
        }
    }

    /** Ask the server to open the maker screen, at a stone when one is given. */
    public static void request(@Nullable BlockPos stone) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("op", "open");
        // Without a stone the tag carries no "stone" key. With one, the position is sent as the
        // long from m_121878_.
        if (stone != null) {
            t.m_128356_("stone", stone.m_121878_());
        }
        MakerNet.toServer(t);
    }

    /**
     * Package-private entry point for the screen's own messages.
     */
    static void send(CompoundTag tag) {
        MakerNet.toServer(tag);
    }
}
