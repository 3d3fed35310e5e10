/*
 * Combines an energy cable with an optional inner fluid pipe and an optional immortal conduit,
 * which share this block's position and state. The inner carriers are created in the constructor
 * only for the currents the wire block reports carrying. They are never added or dropped later.
 * Before every tick, capability lookup or immortal transfer, keepUp points them at this entity's
 * level and state. Lifecycle calls are forwarded to whichever carriers exist, and only the
 * immortal half is saved, under its own sub-tag.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Combo wire: a live energy cable plus whichever other carriers the block declares. */
public class ComboWireBlockEntity extends EnergyCableBlockEntity implements ImmortalStore {
    /**
     * Key of the nested compound that holds the immortal half's data, kept apart from the cable's
     * own entries.
     */
    private static final String TAG_IMMORTAL = "ImmortalPart";

    /** Fluid pipe half, only when the block carries current 3. */
    @Nullable
    private FluidPipeBlockEntity fluid;

    /** Immortal half, only when the block carries current 2. */
    @Nullable
    private ImmortalConduitBlockEntity immortal;

    public ComboWireBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechWires.COMBO_WIRE_TYPE.get(), pos, state);
        // Both inner carriers are built with this entity's pos and state, and their level is set
        // only later, by keepUp.
        if (carries(state, WireRules.FLUID)) fluid = new FluidPipeBlockEntity(pos, state);
        if (carries(state, WireRules.ISE)) immortal = new ImmortalConduitBlockEntity(pos, state);
    }

    /** Whether the wire block carries that current. */
    static boolean carries(BlockState state, int current) {
        // False for a null state, or when m_60734_ does not give a WireBlock, so that carrier
        // stays off.
        return state != null && state.m_60734_() instanceof WireBlock wire && wire.carriesCurrent(current);
    }

    /** Keeps the inner carriers on this entity's level and block state. */
    private void keepUp() {
        BlockState state = m_58900_();
        if (fluid != null) {
            // The level is handed on only when it differs from f_58857_ and f_58857_ is not null,
            // so a missing level never overwrites the carriers' level.
            if (fluid.m_58904_() != f_58857_ && f_58857_ != null) fluid.m_142339_(f_58857_);
            fluid.m_155250_(state);
        }
        if (immortal != null) {
            if (immortal.m_58904_() != f_58857_ && f_58857_ != null) immortal.m_142339_(f_58857_);
            immortal.m_155250_(state);
        }
    }

    @Override
    public void m_142339_(Level level) {
        super.m_142339_(level);
        // After super.m_142339_ takes the level, keepUp passes it on to the inner carriers.
        keepUp();
    }

    @Override
    public void serverTick() {
        keepUp();
        // The cable's own tick runs only while the block carries current 0. The fluid and immortal
        // halves tick regardless, after keepUp has synced them.
        if (carries(m_58900_(), WireRules.FE)) super.serverTick();
        if (fluid != null) fluid.serverTick();
        if (immortal != null) immortal.serverTick();
    }

    // --- the immortal carrier: inert unless the block carries current 2 -------------------------

    @Override
    public long takeImmortal(long amount, boolean simulate) {
        // The undirected take always returns 0. Immortal is drawn only through takeImmortalFrom,
        // which names a side.
        return 0;
    }

    @Override
    public long takeImmortalFrom(Direction from, long amount, boolean simulate) {
        // Without an immortal half nothing is taken, and the result is 0 whether or not simulate
        // is set.
        if (immortal == null) return 0;
        keepUp();
        return immortal.takeImmortalFrom(from, amount, simulate);
    }

    @Override
    public boolean takesImmortal() {
        return immortal != null && immortal.takesImmortal();
    }

    @Override
    public boolean offersImmortal() {
        return immortal != null && immortal.offersImmortal();
    }

    @Override
    public boolean offersImmortal(Direction toward) {
        return immortal != null && immortal.offersImmortal(toward);
    }

    public boolean carriesImmortal() {
        return immortal != null;
    }

    public long immortalHeld() {
        return immortal == null ? 0 : immortal.held();
    }

    public long immortalStore() {
        return immortal == null ? 0 : immortal.store();
    }

    // --- capabilities ---------------------------------------------------------------------------

    @Override
    public <T> @NotNull LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // Fluid handler requests go only to the fluid half. Every other capability falls through
        // to the cable.
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            if (fluid == null) return LazyOptional.empty();   // no fluid carrier on this block
            keepUp();
            return fluid.getCapability(cap, side);
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        if (fluid != null) fluid.invalidateCaps();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (fluid != null) fluid.onChunkUnloaded();
        if (immortal != null) immortal.onChunkUnloaded();
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (fluid != null) fluid.m_7651_();
        if (immortal != null) immortal.m_7651_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only the immortal half is written here. The fluid half gets no entry of its own.
        if (immortal != null) tag.m_128365_(TAG_IMMORTAL, immortal.m_187482_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Reading needs the immortal half to exist already, which the constructor settles from the
        // block state. A missing sub-tag leaves that half as it was built.
        if (immortal != null && tag.m_128441_(TAG_IMMORTAL)) immortal.m_142466_(tag.m_128469_(TAG_IMMORTAL));
    }
}
