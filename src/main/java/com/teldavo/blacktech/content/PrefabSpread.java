/*
 * Places structures on one candidate chunk per square cell of chunks. The cell size and margin are
 * read live from PrefabConfig for the named location rather than fixed in the placement. The codec
 * stores only the location name and the salt, and the constructor hands surface defaults to the
 * parent. m_227008_ derives a cell's candidate chunk from the world seed, the cell coordinates and
 * the salt. m_214090_ accepts a chunk only when PrefabConfig.laid() is true and the chunk is that
 * candidate.
 */
package com.teldavo.blacktech.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.blacktech.config.PrefabConfig;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * The prefab spread.
 */
public final class PrefabSpread extends RandomSpreadStructurePlacement {

    /**
     * The Codec.
     */
    public static final Codec<PrefabSpread> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    Codec.STRING.fieldOf("prefabs").forGetter(PrefabSpread::where),
                    Codec.INT.fieldOf("salt").forGetter(PrefabSpread::saltOf)
            ).apply(instance, PrefabSpread::new)
    );

    private final String where;

    /**
     * Instantiates a new Prefab spread.
     *
     * @param where the where
     * @param salt  the salt
     */
    public PrefabSpread(String where, int salt) {
        super(Vec3i.f_123288_, StructurePlacement.FrequencyReductionMethod.DEFAULT, 1.0F, salt,
                Optional.empty(), PrefabRules.SURFACE_SPACING, PrefabRules.SURFACE_SEPARATION,
                RandomSpreadType.LINEAR);
        // An unknown name is stored as surface, so the codec writes surface back for it rather
        // than the original text.
        this.where = PrefabRules.known(where) ? where : PrefabRules.SURFACE;
    }

    /**
     * Where string.
     *
     * @return the string
     */
    public String where() {
        return where;
    }

    /**
     * Salt of int.
     *
     * @return the int
     */
    int saltOf() {
        return m_227075_();
    }

    @Override
    public int m_205003_() {
        return PrefabConfig.spacing(where);
    }

    @Override
    public int m_205004_() {
        return PrefabConfig.separation(where);
    }

    @Override
    public ChunkPos m_227008_(long seed, int regionX, int regionZ) {
        int side = m_205003_();
        int cellX = PrefabRules.cell(regionX, side);
        int cellZ = PrefabRules.cell(regionZ, side);
        // A fresh random is made on every call and seeded just below from the world seed, the cell
        // and the salt. The result therefore depends only on those inputs, and every chunk in a
        // cell computes the same candidate.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.m_190058_(seed, cellX, cellZ, m_227075_());
        // Spacing and separation are read again through the overrides here, so a changed config
        // moves the candidates on the next call.
        int room = PrefabRules.room(side, m_205004_());
        int offX = RandomSpreadType.LINEAR.m_227018_(random, room);
        int offZ = RandomSpreadType.LINEAR.m_227018_(random, room);
        // With spacing 30 and separation 10, chunk 45 lies in cell 1 and room is 20; an offset of
        // 7 gives chunk 1 * 30 + 7 = 37.
        return new ChunkPos(PrefabRules.chunkOf(cellX, side, offX), PrefabRules.chunkOf(cellZ, side, offZ));
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int regionX, int regionZ) {
        if (!PrefabConfig.laid()) {
            return false;
        }
        ChunkPos at = m_227008_(state.m_254887_(), regionX, regionZ);
        // Both axes must match the candidate, so at most one chunk per cell passes.
        return at.f_45578_ == regionX && at.f_45579_ == regionZ;
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        return BlackTechPrefabs.SPREAD.get();
    }
}
