package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Persisted open clock of the door's part-0 controller, used for auto-close timing. The loaded
 * value is clamped to 0..100.
 */
public class SlidingDoorBlockEntity extends BlockEntity {
    public static final String TAG_OPEN_TICKS = "OpenTicks";

    int openTicks; // read by the block: the auto-close open clock

    public SlidingDoorBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechHalls.SLIDING_DOOR_TYPE.get(), pos, state);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (openTicks > 0) {
            tag.m_128405_(TAG_OPEN_TICKS, openTicks);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        openTicks = Math.max(0, Math.min(100, tag.m_128451_(TAG_OPEN_TICKS)));
    }
}
