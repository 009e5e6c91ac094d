// Stand-in for Epic Fight's yesman.epicfight.world.damagesource.StunType (host class; not the real source).
package yesman.epicfight.world.damagesource;

/** How a hit staggers its target. */
public enum StunType {
    NONE, SHORT, LONG, HOLD, KNOCKDOWN, NEUTRALIZE, FALL
}
