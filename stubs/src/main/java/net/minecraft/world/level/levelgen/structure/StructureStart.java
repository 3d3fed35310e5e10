// Stand-in for Minecraft's `StructureStart` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

/** One generated structure in the world. */
public class StructureStart {
    public static final StructureStart f_73561_ = new StructureStart(); // INVALID_START

    public boolean m_73603_() { return this != f_73561_; } // isValid
}
