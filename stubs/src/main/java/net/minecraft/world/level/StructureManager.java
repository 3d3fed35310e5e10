// Stand-in for Minecraft's `StructureManager` (host): only the members this mod calls.
package net.minecraft.world.level;

import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Where generated structures are (no world generation here: none). */
public class StructureManager {
    public Map<Structure, LongSet> m_220522_(BlockPos pos) { return Map.of(); } // getAllStructuresAt

    /** getStructureAt: the start of that structure covering the position (none here: the invalid start). */
    public StructureStart m_220524_(BlockPos pos, Structure structure) { return StructureStart.f_73561_; }
}
