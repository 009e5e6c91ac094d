// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel (host class; not the real source).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** A humanoid model over a baked root; it needs the root's "hat" part. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102809_;

    public HumanoidModel(ModelPart root) {
        this.f_102809_ = root.m_171324_("hat");
    }
}
