// Replacement for the cultivation mod's qi-holding cores: the part its alchemy core, refining core and formation core plate share.
package com.teldavo.cultivation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A cultivation core (alchemy core, refining core, formation core plate): holds up to
 * {@code maxQi} qi for the work it does, saved as "Qi".
 */
public abstract class QiCoreBlockEntity extends BlockEntity {
    private final long maxQi;
    private long currentQi;

    protected QiCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, long maxQi) {
        super(type, pos, state);
        this.maxQi = maxQi;
    }

    public long getCurrentQi() {
        return currentQi;
    }

    public long getMaxQi() {
        return maxQi;
    }

    /** Takes in qi up to the room left; returns the qi taken. */
    public long addQi(long amount) {
        long taken = Math.max(0L, Math.min(amount, maxQi - currentQi));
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
        currentQi = Math.max(0L, Math.min(maxQi, tag.m_128454_("Qi"))); // getLong
    }

    @Override
    protected void m_183515_(CompoundTag tag) { // saveAdditional
        super.m_183515_(tag);
        tag.m_128356_("Qi", currentQi); // putLong
    }
}
