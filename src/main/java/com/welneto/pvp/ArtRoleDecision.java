package com.welneto.pvp;

/** Picks the role an allowed art is used for in the current situation and the chance to use it.
 *  Heal and recovery punishes get 0.65-0.80; a trade that is not a priority only 0.12. */
final class ArtRoleDecision {
    record Situation(boolean incoming, boolean priorityTrade, boolean recovery, boolean healing,
            boolean chasing, boolean approaching, boolean neutral, boolean safeProbe) {}
    record Choice(String reason, double chance) {}

    private ArtRoleDecision() {}

    static Choice choose(ArtPolicy.Rule rule, Situation s) {
        // The first matching role wins, so a heal punish outranks everything below it.
        if (!rule.allowed()) return null;
        if (s.healing && rule.has("heal_punish")) return new Choice("heal_punish", 0.80);
        if (s.recovery && rule.has("recovery_punish")) return new Choice("recovery_punish", 0.65);
        // A trade is never offered against a recovering target, even when the art lacks
        // recovery_punish.
        if (s.incoming && !s.recovery && rule.has("trade"))
            return new Choice("trade", s.priorityTrade ? 0.70 : 0.12);
        if (s.approaching && rule.has("keep_away")) return new Choice("keep_away", 0.50);
        if (s.chasing && rule.has("chase_down")) return new Choice("chase_down", 0.70);
        if (s.neutral && s.safeProbe && rule.has("probe")) return new Choice("probe", 0.18);
        if (s.neutral && rule.has("general_attack")) return new Choice("general_attack", 0.15);
        return null;
    }
}
