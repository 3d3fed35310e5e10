// Stand-in for Minecraft's `RandomSpreadStructurePlacement` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Structures spread one per cell of spacing x spacing chunks, kept separation apart. */
public abstract class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    protected RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod method, float frequency, int salt,
                                             Optional<?> exclusionZone, int spacing, int separation, RandomSpreadType spreadType) {
        super(locateOffset, method, frequency, salt, exclusionZone);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public int m_205003_() { return spacing; } // spacing
    public int m_205004_() { return separation; } // separation

    /** getPotentialStructureChunk: the candidate chunk of the cell holding the region. */
    public abstract ChunkPos m_227008_(long seed, int regionX, int regionZ);

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos at = m_227008_(state.m_254887_(), chunkX, chunkZ);
        return at.f_45578_ == chunkX && at.f_45579_ == chunkZ;
    }
}
