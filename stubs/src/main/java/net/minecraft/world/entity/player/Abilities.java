// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities (host class; not the real source).
package net.minecraft.world.entity.player;

/**
 * What a player may do. The mod writes instabuild and mayBuild in both spellings, so each pair is
 * kept in step whenever the player hands this object out (Player.getAbilities): the spelling that
 * changed since the last hand-out wins.
 */
public class Abilities {
    /** flying */
    public boolean f_35935_;
    public boolean invulnerable;
    public boolean f_35937_, instabuild;
    public boolean f_35938_ = true, mayBuild = true;
    private boolean seenInstabuild, seenMayBuild = true;

    void sync() {
        if (f_35937_ != seenInstabuild) instabuild = f_35937_; else f_35937_ = instabuild;
        if (f_35938_ != seenMayBuild) mayBuild = f_35938_; else f_35938_ = mayBuild;
        seenInstabuild = instabuild;
        seenMayBuild = mayBuild;
    }
}
