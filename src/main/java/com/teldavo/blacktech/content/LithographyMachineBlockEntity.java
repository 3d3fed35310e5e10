/*
 * Runs a machine that, while running, pays an energy cost on every tick that has a wafer in and
 * room out. It counts progress toward a grade-dependent number of ticks and, on reaching it, swaps
 * one wafer for one more logic chip. serverTick drives this each tick and feeds the result to the
 * quiet counter, light and chime. status and figureA turn the same state into readout values. The
 * two item handlers and the energy store are exposed per side through capabilities and are written
 * to and read from the tag.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The lithography machine: spends energy each tick of a cycle and turns one
 * silicon wafer into one logic chip per cycle.
 */
public class LithographyMachineBlockEntity extends MachineBlockEntity implements OxygenMachine {

    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_PROGRESS = "Progress";
    static final String TAG_INPUT = "Input";
    static final String TAG_OUTPUT = "Output";

    /**
     * Capacity and per-tick speed are suppliers, so they follow machineGrade() as it changes;
     * running and m_6596_ are handed to it as well.
     */
    private final GasEnergy energy =
            GasEnergy.taking(() -> OxygenRules.store(20_000L, machineGrade()),
                    () -> OxygenRules.speed(1_000L, machineGrade()), this::running,
                    this::m_6596_);

    /**
     * progress counts working ticks toward needed(), workedLast records whether the last tick
     * worked, and quiet starts at 40 and is updated each tick by MachineRules.quietAfter.
     */
    private int progress;
    private boolean workedLast;
    private int quiet = 40;

    /** The wafer input; takes only silicon wafers. */
    private final ItemStackHandler input = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // While no silicon wafer is present in BlackTechSensors, nothing is accepted.
            return BlackTechSensors.SILICON_WAFER.isPresent()
                    && stack.m_150930_(BlackTechSensors.SILICON_WAFER.get());
        }

        @Override
        protected void onContentsChanged(int slot) {
            LithographyMachineBlockEntity.this.m_6596_();
        }
    };

    /** The finished logic chips; nothing can be put in from outside. */
    private final ItemStackHandler output = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false; // output only
        }

        @Override
        protected void onContentsChanged(int slot) {
            LithographyMachineBlockEntity.this.m_6596_();
        }
    };

    /**
     * Recreated in reviveCaps after invalidateCaps has invalidated them.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> this.energy);
    private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> this.input);
    private LazyOptional<IItemHandler> outputCap = LazyOptional.of(() -> this.output);

    public LithographyMachineBlockEntity(final BlockPos pos, final BlockState state) {
        super(BlackTechOxygen.Machine.LITHOGRAPHY.type(), pos, state);
    }

    @Override
    public String name() {
        return "lithography_machine";
    }

    /** Top, bottom, and the four sides between them. */
    @Override
    protected MachineSides faces() {
        return new MachineSides(s -> s == Direction.UP, s -> s == Direction.DOWN,
                s -> s != Direction.UP && s != Direction.DOWN, null);
    }

    /** Chips are given out from the output slot. */
    @Override
    protected IItemHandler itemsOut() {
        return this.output;
    }

    @Override
    public IItemHandler windowSlot() {
        return this.input;
    }

    @Override
    public IItemHandler windowOutput() {
        return this.output;
    }

    /** Ticks per chip at this machine's grade. */
    int needed() {
        // A base of 200 ticks, scaled by OxygenRules.ticks for the grade.
        return OxygenRules.ticks(200, machineGrade());
    }

    /** Whether another logic chip fits: the slot is empty, or it holds logic chips
        still under the stack limit. */
    boolean room() {
        final ItemStack held = this.output.getStackInSlot(0);
        // A full stack, or a stack of anything else, leaves no room; e.g. 63 chips under a limit
        // of 64 still have room for one more.
        return held.m_41619_() || (BlackTechSensors.LOGIC_CHIP.isPresent()
                && held.m_150930_(BlackTechSensors.LOGIC_CHIP.get())
                && held.m_41613_() < held.m_41741_());
    }

    /** The state code for the readout: working, no wafer, no room, or no energy. */
    int status() {
        // Order matters: a tick that worked reports 139 before any other check. Otherwise an empty
        // input, a full output and short energy each give their own code, and with none of them
        // the result is 139 again.
        if (this.workedLast) return 139;
        if (this.input.getStackInSlot(0).m_41619_()) return 140;
        if (!room()) return 106;
        // Compares against the same per-tick cost that work() pays, so this matches whether work
        // stops for energy.
        if (this.energy.energy() < OxygenRules.speed(40L, machineGrade())) {
            return 105;
        }
        return 139;
    }

    /** The energy a tick needs while short of energy, otherwise the seconds left
        on the current chip. */
    long figureA() {
        // Seconds are derived from the ticks still left between progress and needed().
        if (status() == 105) {
            return OxygenRules.speed(40L, machineGrade());
        }
        return MachineRules.secondsLeft(MachineRules.ticksLeft(this.progress, needed()));
    }

    @Override
    public MachineReadout readout() {
        // The readout is built from suppliers, so each read sees the current values; the last one
        // reports the chip count in the output slot.
        return controlled(new MachineReadout(this::status, this.energy::energy, this.energy::capacity,
                () -> this.progress, this::needed, this::figureA,
                () -> this.output.getStackInSlot(0).m_41613_()));
    }

    @Override
    public AbstractContainerMenu m_7208_(final int id, final Inventory inventory, final Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.LITHOGRAPHY, id, inventory, this);
    }

    @Override
    public void serverTick() {
        // The energy store ticks before work runs. When running() is false nothing is worked, but
        // the quiet counter, light and chime still update.
        this.energy.tick();
        boolean worked = false;
        if (running()) {
            worked = work();
        }
        this.workedLast = worked;
        this.quiet = MachineRules.quietAfter(worked, this.quiet);
        light(MachineRules.lit(this.quiet));
        chime(this.progress, needed());
    }

    boolean work() {
        // No wafer, no room, or no registered logic chip stops work before any energy is spent.
        if (this.input.getStackInSlot(0).m_41619_() || !room()
                || !BlackTechSensors.LOGIC_CHIP.isPresent()) {
            return false;
        }
        // The cost per working tick follows the grade. With too little stored, the tick does
        // nothing and progress stays where it is.
        final long cost = OxygenRules.speed(40L, machineGrade());
        if (this.energy.energy() < cost) return false;
        this.energy.set(this.energy.energy() - cost);
        this.progress++;
        // Energy is paid on every working tick, but output only appears on the tick progress
        // reaches needed(), which resets progress to 0.
        if (this.progress >= needed()) {
            this.progress = 0;
            // One wafer is taken by shrinking a copy and setting it back into the slot.
            final ItemStack used = this.input.getStackInSlot(0).m_41777_();
            used.m_41774_(1);
            this.input.setStackInSlot(0, used);
            final ItemStack made = this.output.getStackInSlot(0);
            // The output is replaced by a fresh stack of logic chips one larger; room() already
            // ensured the slot was empty or held chips below their limit.
            this.output.setStackInSlot(0, new ItemStack((ItemLike) BlackTechSensors.LOGIC_CHIP.get(),
                    (made.m_41619_() ? 0 : made.m_41613_()) + 1));
        }
        // Marked changed on every working tick, not only when a chip is made, because progress and
        // energy changed.
        m_6596_();
        return true;
    }

    @Override
    public void interact(final Player player, final InteractionHand hand) {
        say(player, "lithography_machine.stores", figure(this.input.getStackInSlot(0).m_41613_()),
                figure(this.output.getStackInSlot(0).m_41613_()), figure(this.energy.energy()));
    }

    /** The item handlers this machine holds. */
    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[]{this.input, this.output};
    }

    @Override
    public <T> LazyOptional<T> getCapability(final Capability<T> cap, final Direction side) {
        // Energy is offered only on sides takesEnergy accepts. Items go to the input on sides that
        // take items, otherwise to the output on sides that give them, and other sides fall back
        // to the parent.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
            return this.energyCap.cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            if (takesItems(side)) return this.inputCap.cast();
            if (givesItems(side)) return this.outputCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.energyCap.invalidate();
        this.inputCap.invalidate();
        this.outputCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // New LazyOptionals are needed because the old ones were invalidated and stay that way.
        this.energyCap = LazyOptional.of(() -> this.energy);
        this.inputCap = LazyOptional.of(() -> this.input);
        this.outputCap = LazyOptional.of(() -> this.output);
    }

    @Override
    protected void m_183515_(final CompoundTag tag) {
        super.m_183515_(tag);
        // Energy and progress are written only when above zero; a missing key reads back as 0, so
        // loading restores them either way.
        if (this.energy.energy() > 0) {
            tag.m_128356_(TAG_FORGE_ENERGY, this.energy.energy());
        }
        if (this.progress > 0) {
            tag.m_128405_(TAG_PROGRESS, this.progress);
        }
        tag.m_128365_(TAG_INPUT, this.input.serializeNBT());
        tag.m_128365_(TAG_OUTPUT, this.output.serializeNBT());
    }

    @Override
    public void m_142466_(final CompoundTag tag) {
        super.m_142466_(tag);
        this.energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        // Negative saved progress is clamped to 0.
        this.progress = Math.max(0, tag.m_128451_(TAG_PROGRESS));
        // A slot is only replaced when its tag exists, so a tag without it leaves the current
        // contents.
        if (tag.m_128441_(TAG_INPUT)) {
            this.input.deserializeNBT(tag.m_128469_(TAG_INPUT));
        }
        if (tag.m_128441_(TAG_OUTPUT)) {
            this.output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
        }
    }
}
