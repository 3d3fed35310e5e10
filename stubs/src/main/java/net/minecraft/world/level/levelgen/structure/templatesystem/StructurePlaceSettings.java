// Stand-in for Minecraft's `StructurePlaceSettings` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** How a template is placed: its turn and flip. */
public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;

    public StructurePlaceSettings m_74379_(Rotation rotation) { this.rotation = rotation; return this; } // setRotation
    public Rotation m_74404_() { return rotation; } // getRotation
}
