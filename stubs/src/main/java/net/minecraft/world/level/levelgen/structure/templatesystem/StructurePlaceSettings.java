// Stand-in for Minecraft's `StructurePlaceSettings` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
