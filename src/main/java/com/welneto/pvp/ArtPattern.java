package com.welneto.pvp;

/** The move shape an invader's assigned weapon art follows. */
public enum ArtPattern {
    GREAT_STANCE, KATANA_STANCE, STANCE, STOMP, THRUST, VACUUM, LION, DANCE, SPIN, OTHER, EXCLUDED;

    /** Maps a weapon-art ID through the Invader art policy to its pattern; arts the policy does not
     *  permit are EXCLUDED. */
    public static ArtPattern of(String id) {
        // Without this check a denied or unknown art would map to OTHER, because its rule's empty
        // id matches no family.
        if (!ArtPolicy.current().permits(id)) return EXCLUDED;
        String family = ArtPolicy.current().rule(id).id();
        return family.equals("stomp") ? STOMP : family.equals("lions_claw") ? LION
                : family.equals("sword_dance") ? DANCE : family.equals("impaling_thrust") ? THRUST : OTHER;
    }

    /** True for the patterns used to catch a roll: the thrust and the dances. */
    public boolean rollCatch() { return this == THRUST || this == DANCE || this == SPIN; }

    /** 1=great stance, 2=katana stance, 3=generic stance, 0=not a stanced art. */
    public int stance() { return this == GREAT_STANCE ? 1 : this == KATANA_STANCE ? 2 : this == STANCE ? 3 : 0; }

    /** The stance-attack clip with the given number for this pattern's weapon. */
    public String stanceAttack(int number) {
        String s = this == GREAT_STANCE ? "greatsword/biped_greatsword_weapon_art_stance_attack" + number
                : this == KATANA_STANCE ? "katana/biped_katana_weapon_art_stance_attack" + number
                : "arts/stance_attack" + number;
        // All clips share the provider's biped folder. For example, KATANA_STANCE with 2 gives
        // bks_weapon_arts:biped/katana/biped_katana_weapon_art_stance_attack2.
        return "bks_weapon_arts:biped/" + s;
    }
}
