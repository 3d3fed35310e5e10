/*
 * Runs one phase-change machine. Fluid offered through a handler fixes a pair from PhaseRules and
 * fills the input tank. serverTick passes the tanks, the work accumulator and the energy buffer to
 * PhaseRules.boil or liquefy, then applies the amounts it returns. Product leaves when give pushes
 * it into the block in front, or when a neighbour drains the outlet handler. The pair index, both
 * tank amounts and the accumulator are shared by the tick, the three Handler instances, the
 * readout and the save code, and every change to them calls m_6596_.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The phase-change machine, in two kinds.
 *
 * <h3>Kinds</h3>
 * The cryocondenser takes a gas and gives back its liquid. The vaporizer
 * takes a liquid and gives back its gas. Which one a machine is is fixed
 * when it is constructed.
 *
 * <h3>Tanks</h3>
 * An input tank and an output tank. While both are empty the input takes
 * any fluid that belongs to a pair; after that only its own pair.
 *
 * <h3>Work</h3>
 * Each tick with enough energy, a fixed cost is drawn and the work
 * accumulator gains the rate. Every time it reaches the pair's expansion
 * factor one step of the change happens, and the remainder carries over.
 *
 * <h3>Capability plumbing</h3>
 * Fluid leaves through the front face; every other face takes fluid in.
 */
public abstract class PhaseChangerBlockEntity extends MachineBlockEntity implements OxygenMachine {
    /**
     * NBT keys. Energy and the amounts are written only when positive. Pair holds the gas name
     * rather than the index, and the load looks the name up again with ofGas.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_PAIR = "Pair";
    static final String TAG_INPUT = "PhaseIn";
    static final String TAG_OUTPUT = "PhaseOut";
    static final String TAG_WORK = "Work";

    /** true: boils liquid to gas. false: condenses gas to liquid. */
    private final boolean boils;

    /** Energy buffer, taking power while the machine runs. */
    private final GasEnergy energy = GasEnergy.taking(
            () -> OxygenRules.store(10_000L, machineGrade()),
            () -> OxygenRules.speed(1_000L, machineGrade()),
            this::running, this::m_6596_);

    /** Which pair, as its index in PAIRS. -1 when nothing is staged. */
    private int pair = -1;

    /** Fluid waiting in the input tank. */
    private long input;
    /** Product waiting for a pipe. */
    private long output;
    /** Work accumulator; one step of the change costs expansion(). */
    private long work;

    /**
     * Set at the end of every serverTick to whether energy was charged that tick. status reports
     * the working code first whenever this is true.
     */
    private boolean workedLast;
    /**
     * Counter fed through MachineRules.quietAfter each tick and read by MachineRules.lit to set
     * the block's light. It starts at 40.
     */
    private int quiet = 40;

    /**
     * Three views of the same two tanks. inlet only fills, outlet only drains, and all does both;
     * getCapability hands out all when the side is null.
     */
    private final IFluidHandler inlet = new Handler(true, false);
    private final IFluidHandler outlet = new Handler(false, true);
    private final IFluidHandler all = new Handler(true, true);

    /**
     * These are rebuilt in reviveCaps, because an invalidated LazyOptional cannot be used again.
     */
    private LazyOptional<IFluidHandler> inletCap = LazyOptional.of(() -> inlet);
    private LazyOptional<IFluidHandler> outletCap = LazyOptional.of(() -> outlet);
    private LazyOptional<IFluidHandler> allCap = LazyOptional.of(() -> all);
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    /**
     * The kind picks the block entity type here and is never changed afterwards.
     */
    protected PhaseChangerBlockEntity(BlockPos pos, BlockState state, boolean boils) {
        super(boils ? BlackTechOxygen.Machine.VAPORIZER.type() : BlackTechOxygen.Machine.CRYO.type(), pos, state);
        this.boils = boils;
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(null, null, side -> true, null);
    }

    /**
     * Boiling gets a 10,000 base for the input and 20,000 for the output; condensing gets the
     * reverse. OxygenRules.store scales both bases by grade.
     */
    long inputCapacity() { return OxygenRules.store(boils ? 10_000L : 20_000L, machineGrade()); }
    long outputCapacity() { return OxygenRules.store(boils ? 20_000L : 10_000L, machineGrade()); }

    /** The pair's expansion factor, for the display and for the math. */
    private long expansion() {
        // Falls back to 1 when no pair is held, so callers always get a positive factor.
        PhaseRules.Pair held = PhaseRules.pair(pair);
        return held == null ? 1L : held.expansion();
    }

    /**
     * The checks run in a fixed order: last tick's work wins, then missing input, then a full
     * output tank, then low energy. The input and room thresholds mirror the gates in PhaseRules:
     * boiling needs 1 input unit and expansion() of room, while condensing needs expansion() input
     * units and 1 unit of room.
     */
    int status() {
        if (workedLast) return boils ? 144 : 142;
        if (pair < 0 || (boils ? input < 1L : input < expansion()))
            return boils ? 145 : 143;
        if (MachineRules.room(output, outputCapacity()) < (boils ? expansion() : 1L))
            return 106;
        if (energy.energy() < OxygenRules.speed(80L, machineGrade())) return 105;
        return boils ? 144 : 142;
    }

    /**
     * Returns the per-tick energy cost while status is 105. Otherwise it packs pair + 1 with the
     * expansion factor through OxygenRules.pack.
     */
    long figureA() {
        if (status() == 105) return OxygenRules.speed(80L, machineGrade());
        long available = pair + 1L;
        return OxygenRules.pack(available, expansion());
    }

    @Override
    public MachineReadout readout() {
        // Every value is passed as a supplier, so the readout always reads the current fields.
        return controlled(new MachineReadout(
                this::status, energy::energy, energy::capacity,
                () -> input, this::inputCapacity, this::figureA,
                () -> OxygenRules.pack(output, outputCapacity())));
    }

    /**
     * The menu is built for the same Machine entry that chose the block entity type in the
     * constructor.
     */
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return boils
                ? new OxygenMenu(BlackTechOxygen.Machine.VAPORIZER, id, inventory, this)
                : new OxygenMenu(BlackTechOxygen.Machine.CRYO, id, inventory, this);
    }

    // ── server tick, and push ────────────────────────────────────────

    @Override
    public void serverTick() {
        // The energy buffer ticks every time, whether or not the machine is running.
        energy.tick();
        boolean worked = false;
        if (running()) {
            if (pair >= 0) {
                int grade = machineGrade();
                long room = MachineRules.room(output, outputCapacity());
                // The rate is added to the accumulator each charged tick. The cost uses the same
                // speed(80) threshold that status and figureA check.
                long rate = OxygenRules.speed(100L, grade);

                long cost = OxygenRules.speed(80L, grade);
                // The accumulator and the input, room and energy figures go in together, and
                // PhaseRules returns the whole outcome without touching this object.
                PhaseRules.Phased tick = boils
                        ? PhaseRules.boil(input, work, room, energy.energy(), rate, cost, expansion())
                        : PhaseRules.liquefy(input, work, room, energy.energy(), rate, cost, expansion());
                // A cost is charged whenever the gate passes, even on ticks where no step
                // completes. Such ticks still count as worked for the status and the light.
                if (tick.fe() > 0) { energy.set(energy.energy() - tick.fe()); worked = true; }
                // Only a changed accumulator calls m_6596_, so a stalled machine does not mark
                // itself every tick.
                if (tick.work() != work) { work = tick.work(); m_6596_(); }
                if (tick.taken() > 0) {
                    // The input is floored at zero as a guard. The made amount is added to output
                    // unchecked because the rules already limited it to the room.
                    input = Math.max(0, input - tick.taken());
                    output += tick.made();
                    m_6596_();
                }
            }
            // give runs even with no pair held, and returns at once when there is no output or no
            // product fluid.
            give();
        }
        // An emptied machine forgets its pair, so it can take any fluid again.
        if (pair >= 0 && input <= 0 && output <= 0) {
            pair = -1;
            work = 0;
            m_6596_();
        }

        // Updated only after the reset, so the light and the status both reflect this tick's
        // charge.
        workedLast = worked;
        quiet = MachineRules.quietAfter(worked, quiet);
        light(MachineRules.lit(quiet));
        chime(output, outputCapacity());
    }

    /**
     * Resolves the product by registry name in the teldavo_black_tech namespace: the gas when
     * boiling, the liquid when condensing. It returns the empty fluid when no pair is held or the
     * name is not registered, and callers treat that as nothing to give.
     */
    private Fluid made() {
        PhaseRules.Pair held = PhaseRules.pair(pair);
        if (held == null) return Fluids.f_76191_;
        Fluid fluid = ForgeRegistries.FLUIDS.getValue(new ResourceLocation(
                "teldavo_black_tech", boils ? held.gas() : held.liquid()));
        return fluid == null ? Fluids.f_76191_ : fluid;
    }

    /**
     * The mirror of made: the liquid when boiling and the gas when condensing, so the input tank
     * reports the fluid it accepts.
     */
    private Fluid taken() {
        PhaseRules.Pair held = PhaseRules.pair(pair);
        if (held == null) return Fluids.f_76191_;
        Fluid fluid = ForgeRegistries.FLUIDS.getValue(new ResourceLocation(
                "teldavo_black_tech", boils ? held.liquid() : held.gas()));
        return fluid == null ? Fluids.f_76191_ : fluid;
    }

    /** The pair a given fluid names, or -1 if no pair has it. */
    private int pairOf(FluidStack offered) {
        // A vaporizer looks the offered fluid up as a liquid name, a condenser as a gas name. Only
        // the m_135815_ part of the registry id is matched.
        if (offered == null || offered.isEmpty()) return -1;
        ResourceLocation id = ForgeRegistries.FLUIDS.getKey(offered.getFluid());
        if (id == null) return -1;
        return boils ? PhaseRules.ofLiquid(id.m_135815_()) : PhaseRules.ofGas(id.m_135815_());
    }

    /**
     * Pushes product into the block entity in front, asking for its handler on the face opposite
     * front.
     */
    private void give() {
        if (output <= 0 || f_58857_ == null) return;
        Fluid fluid = made();
        if (fluid == Fluids.f_76191_) return;
        Direction front = front();
        BlockPos at = f_58858_.m_121945_(front);
        // Returns early when m_46749_ is false for that position.
        if (!f_58857_.m_46749_(at)) return;
        BlockEntity there = f_58857_.m_7702_(at);
        if (there == null) return;
        IFluidHandler handler = there.getCapability(ForgeCapabilities.FLUID_HANDLER, front.m_122424_()).resolve().orElse(null);
        if (handler == null) return;
        // Offers at most speed(1000) per tick. For example, with 3,000 stored and a speed of
        // 1,000, it offers 1,000 and subtracts whatever fill reports.
        int budget = (int) Math.min(Math.min(output, OxygenRules.speed(1_000L, machineGrade())), Integer.MAX_VALUE);
        int given = handler.fill(new FluidStack(fluid, budget), IFluidHandler.FluidAction.EXECUTE);
        if (given > 0) { output -= given; m_6596_(); }
    }

    // ── the read ─────────────────────────────────────────────────────

    @Override
    public void interact(Player player, InteractionHand hand) {
        // With no pair, only the energy is reported. Otherwise the message gets the input fluid
        // and its amount, the output fluid and its amount, and the energy, in that order.
        PhaseRules.Pair held = PhaseRules.pair(pair);
        if (held == null) {
            say(player, name() + ".empty", figure(energy.energy()));
            return;
        }
        String ns = "teldavo_black_tech";
        say(player, name() + ".stores",
                Component.m_237115_("fluid_type." + ns + "." + (boils ? held.liquid() : held.gas())), figure(input),
                Component.m_237115_("fluid_type." + ns + "." + (boils ? held.gas() : held.liquid())), figure(output),
                figure(energy.energy()));
    }

    @Override
    protected ItemStackHandler[] held() { return new ItemStackHandler[0]; }

    @Override
    protected int fluidShows(boolean gas, Direction side) {
        // Returns 0 for any non-gas query.
        if (!gas) return 0;
        int face = OxygenMachine.face(side);
        int front = front().m_122411_();
        return FaceRules.show(OxygenRules.takesButFront(face, front), OxygenRules.givesFront(face, front));
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is offered only on sides where takesEnergy agrees.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) return energyCap.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            if (side == null) return allCap.cast();
            int face = OxygenMachine.face(side);
            int front = front().m_122411_();
            // The front face is tested first, so a face matching both rules gets the outlet.
            if (OxygenRules.givesFront(face, front)) return outletCap.cast();
            if (OxygenRules.takesButFront(face, front)) return inletCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // All four holders are invalidated with the parent's, so neighbours holding them drop
        // their references.
        inletCap.invalidate(); outletCap.invalidate(); allCap.invalidate(); energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        inletCap = LazyOptional.of(() -> inlet);
        outletCap = LazyOptional.of(() -> outlet);
        allCap = LazyOptional.of(() -> all);
        energyCap = LazyOptional.of(() -> energy);
    }

    // ── save ─────────────────────────────────────────────────────────

    @Override
    protected void m_183515_(CompoundTag tag) {
        // Fields at zero are left out, and the load side reads them back as zero.
        super.m_183515_(tag);
        if (energy.energy() > 0) tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
        PhaseRules.Pair held = PhaseRules.pair(pair);
        if (held != null) tag.m_128359_(TAG_PAIR, held.gas());
        if (input > 0) tag.m_128356_(TAG_INPUT, input);
        if (output > 0) tag.m_128356_(TAG_OUTPUT, output);
        if (work > 0) tag.m_128356_(TAG_WORK, work);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        // The pair comes back through its gas name. An unknown or missing name gives -1, which
        // then zeroes the tanks and the work.
        pair = PhaseRules.ofGas(tag.m_128461_(TAG_PAIR));
        // Saved amounts are clamped to the current capacities, which depend on grade.
        input = pair < 0 ? 0L : MachineRules.clamp(tag.m_128454_(TAG_INPUT), inputCapacity());
        output = pair < 0 ? 0L : MachineRules.clamp(tag.m_128454_(TAG_OUTPUT), outputCapacity());
        work = pair < 0 ? 0L : Math.max(0L, tag.m_128454_(TAG_WORK));
    }

    /** Both tanks behind one handler; tank 0 is the input, tank 1 the output. */
    private final class Handler implements IFluidHandler {
        /**
         * takes gates fill and isFluidValid; gives gates drain.
         */
        private final boolean takes;
        private final boolean gives;

        Handler(boolean takes, boolean gives) { this.takes = takes; this.gives = gives; }

        @Override public int getTanks() { return 2; }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // Tank 0 is the input and any other index the output. Amounts beyond int range are
            // clamped for the stack.
            long amount = tank == 0 ? input : output;
            Fluid fluid = tank == 0 ? taken() : made();
            if (amount <= 0 || fluid == Fluids.f_76191_) return FluidStack.EMPTY;
            return new FluidStack(fluid, (int) Math.min(amount, Integer.MAX_VALUE));
        }

        @Override
        public int getTankCapacity(int tank) {
            return (int) Math.min(tank == 0 ? inputCapacity() : outputCapacity(), Integer.MAX_VALUE);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // Only tank 0 of a filling handler ever accepts fluid.
            if (tank != 0 || !takes) return false;
            return PhaseRules.takes(pair, input, output, pairOf(stack));
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Refuses fluid while the machine is not running.
            if (!takes || !running() || resource.isEmpty()) return 0;
            int offered = pairOf(resource);
            // For example, with pair 2 loaded and pair 3 offered, takes returns false. Once both
            // tanks are empty, any pair is accepted.
            if (!PhaseRules.takes(pair, input, output, offered)) return 0;
            // Fills up to the free room in the input tank. A simulate returns the same count
            // without changing anything.
            int taken = (int) Math.min(resource.getAmount(), Math.min(
                    MachineRules.room(input, inputCapacity()), Integer.MAX_VALUE));
            if (taken <= 0) return 0;
            if (action.execute()) {
                // The first executed fill into an empty machine fixes the pair. Later fills can
                // only pass with the same index, so the pair never changes mid-load.
                pair = offered;
                input += taken;
                m_6596_();
            }
            return taken;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            // Matches by fluid identity against made(), then drains by amount.
            if (resource.isEmpty() || resource.getFluid() != made()) return FluidStack.EMPTY;
            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            // Handlers without gives, a stopped machine and an empty output tank all return an
            // empty stack.
            if (!gives || !running() || output <= 0 || maxDrain <= 0) return FluidStack.EMPTY;
            Fluid fluid = made();
            if (fluid == Fluids.f_76191_) return FluidStack.EMPTY;
            // maxDrain is an int, so the result fits in an int.
            int out = (int) Math.min(output, maxDrain);
            if (action.execute()) { output -= out; m_6596_(); }
            return new FluidStack(fluid, out);
        }
    }
}
