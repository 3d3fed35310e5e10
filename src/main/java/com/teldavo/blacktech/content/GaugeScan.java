/*
 * Turns a live level into the two lookups a gauge scan uses, each a lambda over (x, y, z). space
 * answers 2 for cells it cannot read and 0 for sealing blocks; otherwise GaugeRules.airKind
 * chooses, from whether the cell is open to the sky. colours answers one opaque colour per block.
 * Each returned lambda reuses its own mutable position, so one lambda should serve one caller at a
 * time.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * The gauges' reads of the world: what kind of space a block is
 * ({@link #space}) and what colour it is shown in ({@link #colours}). The
 * decisions themselves are {@link GaugeRules}'.
 */
public final class GaugeScan {

    private GaugeScan() {}

    /** Blocks tagged as sealing against air. */
    public static final TagKey<Block> AIRTIGHT =
            BlockTags.create(new ResourceLocation("teldavo_black_tech", "airtight"));

    /** The colour given to unloaded blocks and blocks without a map colour. */
    public static final int NO_COLOUR = -9408400;

    public static GaugeRules.Space space(Level level) {
        // One mutable position reused for every cell the scan asks about.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        return (x, y, z) -> {
            at.m_122178_(x, y, z);
            // Unloaded or outside the build height.
            if (level == null || !level.m_46749_(at) || level.m_151570_(at)) {
                return 2;
            }
            BlockState state = level.m_8055_(at);
            // GaugeRules.seals gets three facts: state.m_60838_ at this cell, the AIRTIGHT tag,
            // and whether shut calls the block closed.
            if (GaugeRules.seals(state.m_60838_(level, at),
                    state.m_204336_(AIRTIGHT), shut(state))) {
                return 0;
            }
            // Open to the sky when at or above the motion-blocking height map.
            boolean sky = y >= level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            // The second airKind argument is always false here.
            return GaugeRules.airKind(sky, false);
        };
    }

    /**
     * Whether a block is closed: sliding doors by {@link DoorRules#airtight},
     * other blocks with an open property when it is false, and blocks without
     * one always.
     */
    static boolean shut(BlockState state) {
        if (state.m_60734_() instanceof SlidingDoorBlock) {
            // Sliding doors pass both OPEN and SLIDE to DoorRules.airtight, so OPEN alone does not
            // decide for them.
            return DoorRules.airtight(state.m_61143_(SlidingDoorBlock.OPEN),
                    state.m_61143_(SlidingDoorBlock.SLIDE));
        }
        if (state.m_61138_(BlockStateProperties.f_61446_)) {
            return !state.m_61143_(BlockStateProperties.f_61446_);
        }
        return true;
    }

    /** Each block's own map colour, opaque, or {@link #NO_COLOUR}. */
    public static GaugeRules.Colours colours(Level level) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        return (x, y, z) -> {
            at.m_122178_(x, y, z);
            if (level == null || !level.m_46749_(at)) {
                return NO_COLOUR;
            }
            MapColor map = level.m_8055_(at).m_284242_(level, at);
            // A colour of 0 counts as none. Any other value gets its top byte set so it is fully
            // opaque, for example 0x7FB238 becomes 0xFF7FB238.
            return map == null || map.f_283871_ == 0
                    ? NO_COLOUR : 0xff000000 | map.f_283871_;
        };
    }
}
