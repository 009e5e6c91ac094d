// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.MeshDefinition (host class; not the real source).
package net.minecraft.client.model.geom.builders;

import java.util.List;
import net.minecraft.client.model.geom.PartPose;

/** A model's tree of parts under one root. */
public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(List.of(), PartPose.ZERO);

    public PartDefinition m_171576_() { return root; }
}
