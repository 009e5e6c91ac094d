// Stand-in for Epic Fight's yesman.epicfight.skill.Skill (host class; not the real source).
package yesman.epicfight.skill;

import net.minecraft.resources.ResourceLocation;

/** A combat skill: its id, the slot kind it goes in and the stamina it costs. */
public class Skill {
    private final ResourceLocation registryName;
    private final SkillSlots category;
    protected final float consumption;

    public Skill(ResourceLocation registryName, SkillSlots category, float consumption) {
        this.registryName = registryName;
        this.category = category;
        this.consumption = consumption;
    }

    public ResourceLocation getRegistryName() { return registryName; }

    public SkillSlots getCategory() { return category; }

    public float getConsumption() { return consumption; }

    @Override public String toString() { return String.valueOf(registryName); }
}
