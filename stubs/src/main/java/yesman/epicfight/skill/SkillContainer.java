// Stand-in for Epic Fight's yesman.epicfight.skill.SkillContainer (host class; not the real source).
package yesman.epicfight.skill;

/** One skill slot of a player: the skill in it and whether it is active (e.g. a guard held up). */
public class SkillContainer {
    private final Skill skill;

    public SkillContainer(Skill skill) { this.skill = skill; }

    public Skill getSkill() { return skill; }

    /** Whether the skill is in use; no player input drives skills in this host, so never. */
    public boolean isActivated() { return false; }
}
