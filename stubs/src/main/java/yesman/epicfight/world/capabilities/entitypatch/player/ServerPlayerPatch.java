// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch (host class; not the real source).
package yesman.epicfight.world.capabilities.entitypatch.player;

import net.minecraft.server.level.ServerPlayer;

/** The patch of a player on the server. */
public class ServerPlayerPatch extends PlayerPatch<ServerPlayer> {
}
