/*
 * Turns a jump's context and apex timing into a short failure reason, testing conditions in a
 * fixed order so the first match wins.
 */
package com.welneto.pvp;

final class JumpDiagnostics {
    private JumpDiagnostics() {
    }

    static String failure(
            boolean defensive,
            boolean sameAttack,
            double apexOffsetTicks,
            boolean beforeApex,
            boolean counterEndedBeforeContact) {
        if (!defensive)
            return "offensive_jump";
        if (!sameAttack)
            return "follow_up";
        // A NaN or infinite offset ends here, before the timing checks.
        if (!Double.isFinite(apexOffsetTicks))
            return "unknown_timing";
        if (counterEndedBeforeContact)
            return "jump_attack_too_early";
        // Offset 2.0 with beforeApex false matches neither test and yields path_or_height.
        if (apexOffsetTicks > 1.5 && beforeApex)
            return "jump_too_late";
        if (apexOffsetTicks < -1.5 && !beforeApex)
            return "jump_too_early";
        return "path_or_height";
    }
}
