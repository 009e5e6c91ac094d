// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.entitypatch.Factions (host class; not the real source).
package yesman.epicfight.world.capabilities.entitypatch;

/** Mob factions: mobs of one faction spare each other. */
public enum Factions {
    NEUTRAL, UNDEAD, ILLAGER
}
