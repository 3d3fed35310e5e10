// Stand-in for Minecraft's `StructureTemplateManager` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Structure templates by id (the host registers the ones it loads). */
public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) { return Optional.ofNullable(templates.get(id)); } // get

    /** Host side: keeps a template under an id. */
    public void put(ResourceLocation id, StructureTemplate template) { templates.put(id, template); }
}
