/*
 * Holds one duct's gas as a kind number and a non-negative amount, with the rule that an empty
 * duct has kind 0. VentLines drives it: share stores the line's new reading, serverTick reports to
 * the line once per second, and loading or unloading on the server marks the lines as changed. On
 * machine faces the same count is shown as a one-tank fluid handler whose fills and drains commit
 * through share.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * A duct's amount of gas — a block-local count of one kind, kept for its
 * {@linkplain VentLines vent line}.
 *
 * <p>On its machine faces it doubles as a gas port, presenting the held gas through
 * {@link ForgeCapabilities#FLUID_HANDLER}.</p>
 */
public class DuctBlockEntity extends BlockEntity {

    static final String TAG_GAS = "Gas";
    static final String TAG_HELD = "Held";

    /**
     * gas is the kind number, held the amount; gas counts only while held is positive.
     */
    private int gas = 0;
    private long held;

    public DuctBlockEntity(BlockPos pos, BlockState state) {
        this(BlackTechVents.DUCT_TYPE.get(), pos, state);
    }

    protected DuctBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** What this duct displays: its contents when held, nothing when empty. */
    public int gas() {
        return this.held > 0 ? this.gas : 0;
    }

    public long held() {
        return this.held;
    }

    /** Take the vent line's new reading for itself (server side). */
    void share(int gas, long held) {
        // Negative amounts clamp to 0 and an empty reading stores kind 0, so share(3, -5) leaves
        // both at 0; the entity is marked for saving only when a value changes.
        long values = Math.max(0, held);
        int kind = values > 0 ? gas : 0;
        if (kind != this.gas || values != this.held) {
            this.gas = kind;
            this.held = values;
            m_6596_();
        }
    }

    public void serverTick() {
        // Runs only when the level's time value is a multiple of 20, so at most once every 20
        // ticks.
        if (this.f_58857_ == null || this.f_58857_.m_46467_() % 20L != 0) {
            return;
        }
        // Once a second the vent line is updated from this duct.
        VentLines.second(this.f_58857_, this.f_58858_);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            VentLines.changed(this.f_58857_);
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            VentLines.changed(this.f_58857_);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // gas() is written rather than the field, so an empty duct saves kind 0.
        tag.m_128405_(TAG_GAS, gas());
        tag.m_128356_(TAG_HELD, this.held);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.gas = tag.m_128451_(TAG_GAS);
        // Loading repeats share's rules: a negative amount becomes 0 and an empty duct gets kind
        // 0.
        this.held = Math.max(0, tag.m_128454_(TAG_HELD));
        if (this.held <= 0) {
            this.gas = 0;
        }
    }

    // === Machine face ============================================================================

    /**
     * Whether {@code side} is a joined face whose neighbour is neither a duct nor a vent
     * segment; such a face exposes the fluid port.
     */
    protected boolean machineFace(Direction side) {
        // The link is read from the block's current state, so a face is a port only while it is
        // JOIN.
        if (side == null || this.f_58857_ == null) {
            return false;
        }
        BlockState state = m_58900_();
        if (!(state.m_60734_() instanceof DuctBlock)
                || DuctBlock.link(state, side.m_122411_()) != DuctLink.JOIN.ordinal()) {
            return false;
        }
        BlockState there = this.f_58857_.m_8055_(this.f_58858_.m_121945_(side));
        return !(there.m_60734_() instanceof DuctBlock)
                && !(there.m_60734_() instanceof VentSegmentBlock);
    }

    private final IFluidHandler port = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // Amounts above Integer.MAX_VALUE are reported as Integer.MAX_VALUE, since a
            // FluidStack amount is an int.
            return DuctBlockEntity.this.held <= 0 ? FluidStack.EMPTY
                    : new FluidStack(GasStore.fluidOf(DuctBlockEntity.this.gas),
                    (int) Math.min(Integer.MAX_VALUE, DuctBlockEntity.this.held));
        }

        @Override
        public int getTankCapacity(int tank) {
            return (int) VentRules.blockCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            int kind = GasStore.kindOf(stack);
            // Kind 0 is refused; VentRules.takes then decides against what the duct already holds.
            return kind > 0 && kind < OxygenRules.GASES.size()
                    && VentRules.takes(gas(), held, kind);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource == null || resource.isEmpty() || !isFluidValid(0, resource)) {
                return 0;
            }
            // Only free room is taken: with 100 of room and an offer of 250, fill returns 100, and
            // a simulated call returns the same without changing held.
            long room = Math.max(0, VentRules.blockCapacity() - held);
            int taken = (int) Math.min(room, resource.getAmount());
            if (taken > 0 && action.execute()) {
                share(GasStore.kindOf(resource), held + taken);
            }
            return Math.max(0, taken);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource == null || resource.isEmpty() || held <= 0
                    || GasStore.kindOf(resource) != gas) {
                return FluidStack.EMPTY;
            }
            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            if (held <= 0 || maxDrain <= 0) {
                return FluidStack.EMPTY;
            }
            // With held 30 and maxDrain 50, given is 30, and share then leaves the duct empty with
            // kind 0.
            int given = (int) Math.min(held, maxDrain);
            FluidStack out = new FluidStack(GasStore.fluidOf(gas), given);
            if (action.execute()) {
                share(gas, held - given);
            }
            return out;
        }
    };

    private LazyOptional<IFluidHandler> portCap = LazyOptional.of(() -> port);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Other capabilities, non-machine faces and null sides fall back to super.
        if (cap == ForgeCapabilities.FLUID_HANDLER && machineFace(side)) {
            return portCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.portCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // An invalidated LazyOptional stays invalid, so a new one is built around the same port.
        this.portCap = LazyOptional.of(() -> port);
    }
}
