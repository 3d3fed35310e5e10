// Replacement for the cultivation mod's `AlchemyCoreBlockEntity`: only the members this mod calls.
package com.teldavo.cultivation.block.alchemy;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** An alchemy furnace's core: holds the qi its pill refining burns. */
public class AlchemyCoreBlockEntity extends BlockEntity {
    /** The most qi the core holds. */
    public static final long MAX_QI = 50_000L;

    private long currentQi;

    public AlchemyCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public long getCurrentQi() {
        return currentQi;
    }

    public long getMaxQi() {
        return MAX_QI;
    }

    /** Takes in qi up to the room left; returns the qi taken. */
    public long addQi(long amount) {
        long taken = Math.max(0L, Math.min(amount, MAX_QI - currentQi));
        if (taken > 0) {
            currentQi += taken;
            m_6596_(); // setChanged
        }
        return taken;
    }

    /** Burns qi for the work; all of it or none. */
    public boolean useQi(long amount) {
        if (amount < 0 || amount > currentQi) return false;
        currentQi -= amount;
        m_6596_(); // setChanged
        return true;
    }

    @Override
    public void m_142466_(CompoundTag tag) { // load
        super.m_142466_(tag);
        currentQi = Math.max(0L, Math.min(MAX_QI, tag.m_128454_("Qi"))); // getLong
    }

    @Override
    protected void m_183515_(CompoundTag tag) { // saveAdditional
        super.m_183515_(tag);
        tag.m_128356_("Qi", currentQi); // putLong
    }
}
