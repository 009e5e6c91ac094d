// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.PartDefinition (host class; not the real source).
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** A part to bake: its boxes, pose and children by name. */
public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /** Adds the child, replacing one of the same name. */
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(List.copyOf(cubes.cubes), pose);
        children.put(name, child);
        return child;
    }

    ModelPart bake() {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake()));
        ModelPart part = new ModelPart(cubes, baked);
        part.setInitialPose(pose);
        return part;
    }
}
