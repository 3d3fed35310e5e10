/*
 * Pumps fluid each running tick from the fluid handler of the block behind the front to the one
 * ahead, without storing any itself. pump() first simulates a drain limited by how far the front
 * is below its fill setting, then simulates a fill. Only after those succeed, and the FE fee is
 * covered, does it execute both, returning any shortfall to the source. The outcome of each
 * attempt is kept in found and the amount in moved, which status() and readout() report. setting
 * can be changed by stepping on interact or by a logic write, and it is saved with the energy.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The gas pump. It moves fluid from the block straight behind it to the block
 * straight in front, filling the front only up to its setting, and pays FE for
 * every tick it moves something.
 */
public class GasPumpBlockEntity extends MachineBlockEntity implements OxygenMachine, LogicTarget {

    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_SETTING = "Setting";

    private final GasEnergy energy = GasEnergy.taking(
            () -> OxygenRules.store(10_000L, machineGrade()),
            () -> OxygenRules.speed(1_000L, machineGrade()),
            this::running, this::m_6596_);
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    /** How full the pump fills the front, in percent. */
    private int setting = 100;
    /** mb moved last pump for the headline figure; never saved. */
    private long moved;
    /** The status the last pump found. */
    private int found = 137;
    /**
     * Countdown fed through MachineRules.quietAfter every tick; its value alone decides whether
     * the block is lit.
     */
    private int quiet = 40;

    public GasPumpBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.PUMP.type(), pos, state);
    }

    @Override
    public String name() {
        return "gas_pump";
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(null, null, side -> true, null);
    }

    int status() {
        // A tick that moved fluid gives 136. If the last attempt was ready but stored energy is
        // below the fee, the result is 105. A ready attempt that still moved nothing gives 137.
        // Any other outcome is passed through from found.
        if (moved > 0) return 136;
        if (found == 136 && energy.energy() < OxygenRules.speed(20L, machineGrade())) {
            return 105;
        }
        return found == 136 ? 137 : found;
    }

    @Override
    public MachineReadout readout() {
        return controlled(new MachineReadout(this::status, energy::energy, energy::capacity,
                () -> 0L, () -> 0L, () -> moved, () -> setting));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.PUMP, id, inv, this);
    }

    // --- server tick ----------------------------------------------------------

    @Override
    public void serverTick() {
        energy.tick();
        // Reset every tick, so a stopped pump reports 0 moved, while found keeps the last
        // attempt's result.
        moved = 0;
        if (running()) {
            moved = pump();
        }
        quiet = MachineRules.quietAfter(moved > 0, quiet);
        light(MachineRules.lit(quiet));
        chime(energy.energy(), energy.capacity());
    }

    /**
     * One pump cycle. Simulates the drain and fill first, then executes them.
     *
     * @return mb moved
     */
    long pump() {
        // Without a level, nothing is touched and found is left unchanged.
        if (f_58857_ == null) return 0L;
        Direction front = front();
        BlockEntity behind = f_58857_.m_7702_(f_58858_.m_121945_(front.m_122424_()));
        BlockEntity ahead = f_58857_.m_7702_(f_58858_.m_121945_(front));

        // Each neighbour is asked on its face toward the pump: the one behind on the front
        // direction, the one ahead on its opposite.
        IFluidHandler from = behind == null ? null
                : behind.getCapability(ForgeCapabilities.FLUID_HANDLER, front).orElse(null);
        IFluidHandler to = ahead == null ? null
                : ahead.getCapability(ForgeCapabilities.FLUID_HANDLER, front.m_122424_()).orElse(null);
        if (from == null || to == null) {
            found = 137;
            return 0;
        }

        // how full the destination is, summed over all the tanks its handler exposes
        long held = 0, capacity = 0;
        // Sums over all tanks, so a multi-tank handler is judged by its total fill, not tank by
        // tank.
        for (int tank = 0; tank < to.getTanks(); tank++) {
            held += to.getFluidInTank(tank).getAmount();
            capacity += to.getTankCapacity(tank);
        }
        int grade = machineGrade();
        long want = OxygenRules.pumpRoom(held, capacity, setting,
                OxygenRules.speed(1000L, grade));
        // Nothing is wanted, so the front is recorded the same way as one that cannot accept the
        // fluid (138).
        if (want <= 0) {
            found = 138;
            return 0;
        }

        // The wanted amount is a long but drain takes an int, so it is capped at
        // Integer.MAX_VALUE.
        FluidStack offered = from.drain((int) Math.min(Integer.MAX_VALUE, want),
                IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty()) {
            found = 137;
            return 0;
        }
        int fits = to.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (fits <= 0) {
            found = 138;
            return 0;
        }
        // Set before the fee check, so an attempt that is ready but short of energy still records
        // 136, letting status() report 105.
        found = 136;

        long fee = OxygenRules.speed(20L, grade);
        // Returning here leaves both handlers untouched, since only simulations have run so far.
        if (energy.energy() < fee) return 0;

        // Draws only the amount the simulated fill accepted, of the same fluid that was offered.
        FluidStack drawn = from.drain(new FluidStack(offered, fits), IFluidHandler.FluidAction.EXECUTE);
        if (drawn.isEmpty()) return 0;
        int put = to.fill(drawn, IFluidHandler.FluidAction.EXECUTE);
        if (put < drawn.getAmount()) {
            // the fill came up short — put the remainder back
            from.fill(new FluidStack(drawn, drawn.getAmount() - put),
                    IFluidHandler.FluidAction.EXECUTE);
        }
        // The fee is charged only after something has landed. If the fill put nothing, the whole
        // draw has already been handed back above.
        if (put <= 0) return 0;
        energy.set(energy.energy() - fee);
        return put;
    }

    // --- computer control -----------------------------------------------------

    /**
     * {@code fill} sets the fill setting from a percentage, clamped to 10..100 and
     * snapped to the nearest ten.
     */
    @Override
    public boolean logicWrite(String key, double value) {
        if (!"fill".equals(key)) return false;
        // Clamped to 10..100, then rounded to tens: 47 gives 4.7, rounds to 5, becomes 50; 3
        // becomes 10; 250 becomes 100.
        int share = (int) Math.round(Math.max(10.0, Math.min(100.0, value)) / 10.0) * 10;
        // Compares the snapped value before pumpSetting, so an unchanged setting skips the change
        // hook, but the key still counts as handled.
        if (share != setting) {
            setting = OxygenRules.pumpSetting(share);
            m_6596_();
        }
        return true;
    }

    /** Steps to the next fill setting and reports it. */
    @Override
    public void interact(Player player, InteractionHand hand) {
        setting = OxygenRules.nextPumpSetting(setting);
        this.m_6596_();
        say(player, "gas_pump.setting", figure(setting), figure(energy.energy()));
    }

    // --- IO table -------------------------------------------------------------

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[0];
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) return energyCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> energy);
    }

    // --- persistence ----------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (energy.energy() > 0) tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
        // Unlike energy, the setting is always written, even at its default.
        tag.m_128405_(TAG_SETTING, setting);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        // An absent key falls back to 100. A stored value is passed through pumpSetting rather
        // than trusted as is.
        setting = tag.m_128441_(TAG_SETTING)
                ? OxygenRules.pumpSetting(tag.m_128451_(TAG_SETTING))
                : 100;
    }
}
