// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** How a template is placed: mirror, rotation around a pivot, an optional clip box, processors. */
public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos pivot = BlockPos.f_121853_;
    private boolean ignoreEntities;
    /**
     * Nothing in this stub sets the box, so it stays null and placement is never clipped;
     * Minecraft's class has a setter for it.
     */
    @Nullable private BoundingBox box;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings m_74374_() {
        StructurePlaceSettings c = new StructurePlaceSettings();
        c.mirror = mirror; c.rotation = rotation; c.pivot = pivot; c.ignoreEntities = ignoreEntities; c.box = box;
        c.processors.addAll(processors);
        return c;
    }

    public StructurePlaceSettings m_74377_(Mirror mirror) { this.mirror = mirror; return this; }
    public StructurePlaceSettings m_74379_(Rotation rotation) { this.rotation = rotation; return this; }
    /**
     * The flag is stored and copied, but this stub has no getter for it, unlike Minecraft's class.
     */
    public StructurePlaceSettings m_74392_(boolean ignoreEntities) { this.ignoreEntities = ignoreEntities; return this; }
    /** Host use: the point rotation turns around. */
    public StructurePlaceSettings pivot(BlockPos pivot) { this.pivot = pivot; return this; }

    public Mirror m_74401_() { return mirror; }
    public Rotation m_74404_() { return rotation; }
    public BlockPos m_74407_() { return pivot; }
    @Nullable public BoundingBox m_74409_() { return box; }
    public List<StructureProcessor> m_74411_() { return processors; }
}
