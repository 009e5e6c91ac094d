// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Templates by id. Template files are engine scenes this host does not read, so none is found. */
public class StructureTemplateManager {
    /** get: no template is loaded on this host. */
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) { return tryLoad(id); }
    public Optional<StructureTemplate> get(ResourceLocation id) { return m_230407_(id); }

    /** tryLoad: reads the template file of an id (none is read here). */
    private Optional<StructureTemplate> tryLoad(ResourceLocation id) { return Optional.empty(); }

    /** remove: forgets a cached template (nothing is cached). */
    public void m_230421_(ResourceLocation id) {}
}
