// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode (host class; not the real source).
package net.minecraft.server.level;

/** A player's game mode; creative also lets it build instantly and take no damage. */
public class ServerPlayerGameMode {
    public enum Mode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

    private final ServerPlayer player;
    private Mode mode = Mode.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public Mode mode() { return mode; }
    public boolean isCreative() { return mode == Mode.CREATIVE; }
    public boolean isSpectator() { return mode == Mode.SPECTATOR; }

    public void changeGameMode(Mode mode) {
        this.mode = mode;
        var abilities = player.getAbilities();
        abilities.instabuild = mode == Mode.CREATIVE;
        abilities.invulnerable = mode == Mode.CREATIVE || mode == Mode.SPECTATOR;
        abilities.mayBuild = mode != Mode.ADVENTURE && mode != Mode.SPECTATOR;
        player.getAbilities();
    }
}
