// Replacement for the cultivation mod's `SeatEntity`: only the members this mod calls.
package com.teldavo.cultivation.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * An invisible seat a cultivator sits on to meditate over a block (a cushion). The seat stands
 * inside the cushion's block space, so the block it stands in is the cushion. A seat keeps no
 * saved state: it is made anew for each sitting.
 */
public class SeatEntity extends Entity {

    public SeatEntity(EntityType<? extends SeatEntity> type, Level level) {
        super(type, level);
    }

    /** The cushion block the seat stands in. */
    public BlockPos cushionPosition() {
        return m_20183_(); // blockPosition
    }

    /** A sitter rests this far above the seat (the height its callers place the seat from). */
    @Override
    public double m_6048_() { // getPassengersRidingOffset
        return 0.625;
    }

    @Override
    protected void m_8097_() { // defineSynchedData: a seat syncs nothing of its own
    }

    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData: nothing kept
    }

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData: nothing kept
    }
}
