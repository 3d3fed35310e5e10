// Stand-in for Minecraft's `StructurePlacement` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Where in the world a structure may start (no world generation runs here). */
public abstract class StructurePlacement {
    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<Object> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod method, float frequency, int salt,
                                 Optional<?> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = method;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = Optional.ofNullable(exclusionZone.orElse(null));
    }

    protected int m_227075_() { return salt; } // salt


    /** isPlacementChunk: whether a structure may start in that chunk. */
    protected abstract boolean m_214090_(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    public abstract StructurePlacementType<?> m_203443_(); // type

    /** How the frequency thins candidates. */
    public enum FrequencyReductionMethod {
        DEFAULT, LEGACY_TYPE_1, LEGACY_TYPE_2, LEGACY_TYPE_3
    }
}
