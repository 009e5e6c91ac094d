// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (host class; not the real source).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

/**
 * The server's player: its connection (which prints what the player is shown), server, level,
 * game mode, op level through the player list, menus, and a respawn at the world spawn a second
 * after death. Messages reach standard output only for players on the server's player list.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private PlayerAdvancements advancements;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) level(); }
    public ServerLevel serverLevel() { return m_284548_(); }

    /** Whether the player is one the server lists, so what it is shown goes to standard output. */
    public boolean listed() {
        return f_8924_ != null && f_8924_.m_6846_() != null && f_8924_.m_6846_().m_11314_().contains(this);
    }

    @Override public boolean m_5833_() { return gameMode.isSpectator(); }
    @Override public boolean m_7500_() { return gameMode.isCreative(); }

    @Override
    public boolean m_20310_(int level) {
        return f_8924_ != null && f_8924_.m_6846_() != null && f_8924_.m_6846_().getOpLevel(getGameProfile()) >= level;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (listed()) System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    @Override
    public void m_213846_(Component message) {
        if (listed()) System.out.println("[chat] " + message.getString());
    }

    /** teleportTo another level (or the same): the player moves there with the given rotation. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        stopUsingItem();
        if (level != level()) {
            setLevel(level);
            level.m_7967_(this);
        }
        moveTo(x, y, z, yaw, pitch);
    }

    public PlayerAdvancements m_8960_() {
        if (advancements == null) advancements = new PlayerAdvancements(this);
        return advancements;
    }

    /** openMenu: the provider's menu becomes the open one, and Forge hears of it. */
    @Override
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (listed()) System.out.println("[chat] " + getName().getString() + " died");
    }

    /** A dead player comes back a second later at the world spawn, healed. */
    @Override
    protected void tickDeath() {
        if (++f_20919_ < 20) return;
        ServerLevel spawnLevel = f_8924_ != null && f_8924_.m_129783_() != null ? f_8924_.m_129783_() : m_284548_();
        f_20890_ = false;
        f_20919_ = 0;
        m_21219_();
        setPose(Pose.STANDING);
        setHealth(getMaxHealth());
        setDeltaMovement(0, 0, 0);
        var spawn = spawnLevel.m_220360_();
        m_8999_(spawnLevel, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
    }
}
