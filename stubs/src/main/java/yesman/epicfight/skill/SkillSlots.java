// Stand-in for Epic Fight's yesman.epicfight.skill.SkillSlots (host class; not the real source).
package yesman.epicfight.skill;

/** The skill slots a player has. */
public enum SkillSlots {
    BASIC_ATTACK, DODGE, GUARD, WEAPON_INNATE
}
