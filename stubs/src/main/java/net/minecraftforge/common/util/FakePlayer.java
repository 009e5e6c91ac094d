// Stand-in for Forge's net.minecraftforge.common.util.FakePlayer (host class; not the real source).
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client behind it, for code that acts as a player; not in the player list. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) { super(level.m_7654_(), level, profile); }
}
