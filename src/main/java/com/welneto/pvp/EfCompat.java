package com.welneto.pvp;

import yesman.epicfight.api.animation.types.EntityState;

/** Epic Fight's chain/skill gates as {@link EntityState.StateFactor}{@code <Boolean>}. */
public final class EfCompat {
    /**
     * These alias Epic Fight's own state factors under this package's names.
     */
    public static final EntityState.StateFactor<Boolean> CHAIN_OPEN = EntityState.CAN_BASIC_ATTACK;
    public static final EntityState.StateFactor<Boolean> SKILL_OPEN = EntityState.CAN_SKILL_EXECUTION;
    private EfCompat() {}
}
