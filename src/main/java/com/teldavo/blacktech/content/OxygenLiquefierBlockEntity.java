/*
 * Runs an oxygen liquefier that takes gaseous oxygen into a one-slot gas store through its
 * non-front faces and turns it into a plain liquid counter, spending energy each server tick.
 * Liquid is then pushed into the block in front, and liquid plus received spiritual energy is
 * condensed into a counted stack of items. Players take those items by hand, and other blocks take
 * them through an extract-only item handler. Capabilities are chosen per side relative to front().
 * All counters go to and from NBT, with every value clamped on load.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

public class OxygenLiquefierBlockEntity extends MachineBlockEntity implements OxygenMachine {
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_OXYGEN = "Oxygen";
    static final String TAG_LIQUID_OXYGEN = "LiquidOxygen";
    static final String TAG_WORK = "Work";
    static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
    static final String TAG_CONDENSING = "Condensing";
    static final String TAG_CONDENSE_WORK = "CondenseWork";
    static final String TAG_CONDENSED = "Condensed";

    /**
     * Capacity and rate both scale with machineGrade(), and the supplier is also handed running()
     * and m_6596_.
     */
    private final GasEnergy energy = GasEnergy.taking(
            () -> OxygenRules.store(10000L, machineGrade()),
            () -> OxygenRules.speed(1000L, machineGrade()), this::running, this::m_6596_);
    private final GasStore oxygen = new GasStore(1,
            () -> OxygenRules.store(20000L, machineGrade()), this::m_6596_);
    /**
     * Liquid oxygen held as a bare number rather than a tank; give(), condense() and the drain
     * methods lower it, and only the liquefy step raises it.
     */
    private long liquid;
    /**
     * Liquefying progress carried from tick to tick; it is replaced by whatever
     * OxygenRules.liquefy returns.
     */
    private long work;
    /**
     * This flag and condensedLast record what the last serverTick did, and status() reads them.
     */
    private boolean workedLast;
    /**
     * Countdown kept by MachineRules.quietAfter and turned into the lit state by MachineRules.lit.
     */
    private int quiet = 40;
    private long spirit;
    private long gathered;
    /**
     * Condensing progress and the count of finished items; condensed is mirrored by the Units
     * slot.
     */
    private int condenseWork;
    private int condensed;
    private boolean condensedLast;
    private final GasStore.Faces inlet = new GasStore.Faces(new GasStore[] { oxygen },
            new boolean[] { true }, new boolean[] { false }, this::running);
    /**
     * The outlet shows only the liquid tank, while the other view, used when no side is given,
     * shows the gas inlet as tank 0 and liquid as tank 1.
     */
    private final IFluidHandler outlet = new Liquid(false);
    private final IFluidHandler all = new Liquid(true);
    private final SpiritualEnergy spiritIn = new Spirit();
    private final IItemHandler units = new Units();
    /**
     * These optionals are rebuilt in reviveCaps because an invalidated LazyOptional stays invalid.
     */
    private LazyOptional<IFluidHandler> inletCap = LazyOptional.of(() -> inlet);
    private LazyOptional<IFluidHandler> outletCap = LazyOptional.of(() -> outlet);
    private LazyOptional<IFluidHandler> allCap = LazyOptional.of(() -> all);
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spiritIn);
    private LazyOptional<IItemHandler> unitsCap = LazyOptional.of(() -> units);

    public OxygenLiquefierBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.LIQUEFIER.type(), pos, state);
    }

    @Override
    public String name() {
        return "oxygen_liquefier";
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(null, null, side -> true, null);
    }

    /**
     * Uses the same base of 10000 as the energy store, scaled by grade.
     */
    long liquidCapacity() {
        return OxygenRules.store(10000L, machineGrade());
    }

    // Status code shown by the machine readout.
    int status() {
        // The checks run in priority order, and the first match wins: with no condensing or work
        // last tick and 500 oxygen stored, the result is 112 even if the liquid store is also
        // full.
        if (condensedLast) {
            return 141;
        }
        if (workedLast) {
            return 124;
        }
        if (oxygen.amount() < 861L) {
            return 112;
        }
        if (liquid >= liquidCapacity()) {
            return 106;
        }
        if (energy.energy() < OxygenRules.speed(80L, machineGrade())) {
            return 105;
        }
        return 124;
    }

    /**
     * Calls status() again, so the value always matches the code shown. For 141 it packs
     * condensing percent with the item count, for 105 it gives the energy needed, and otherwise it
     * packs speed(100, grade) with 861.
     */
    long figureA() {
        int grade = machineGrade();
        int status = status();
        if (status == 141) {
            return OxygenRules.pack(CondensedOxygen.Rules.percent(condenseWork,
                    CondensedOxygen.ticksPerUnit(grade)), condensed);
        }
        if (status == 105) {
            return OxygenRules.speed(80L, grade);
        }
        return OxygenRules.pack(OxygenRules.speed(100L, grade), 861L);
    }

    @Override
    public MachineReadout readout() {
        // The readout holds suppliers, so every value is read fresh each time it is shown.
        return controlled(new MachineReadout(this::status, energy::energy, energy::capacity,
                oxygen::amount, oxygen::capacity, this::figureA,
                () -> OxygenRules.pack(liquid, liquidCapacity())));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.LIQUEFIER, id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Runs before the liquefy step so that step sees energy after the store's own tick update.
        energy.tick();
        boolean worked = false;
        boolean condensedNow = false;
        if (running()) {
            // Room is floored at zero, so a store above capacity, such as 10500 against 10000,
            // gets 0 room instead of a negative one.
            OxygenRules.Liquefied tick = OxygenRules.liquefy(oxygen.amount(), work,
                    Math.max(0L, liquidCapacity() - liquid), energy.energy(), machineGrade());
            // Energy is taken, and the tick counts as work, only when the rule charged something.
            if (tick.fe() > 0L) {
                energy.set(energy.energy() - tick.fe());
                worked = true;
            }
            if (tick.work() != work) {
                work = tick.work();
                m_6596_();
            }
            // Oxygen is spent and liquid added together, so the two always move in the same step.
            if (tick.oxygen() > 0L) {
                oxygen.spend(tick.oxygen());
                liquid += tick.liquid();
                m_6596_();
            }
            // Output is pushed before condensing, so condense() works with the liquid left after
            // the neighbour filled.
            give();
            condensedNow = condense();
        }
        // Both flags are written even when not running, so a stopped machine reports no activity
        // on the next status() call.
        workedLast = worked;
        condensedLast = condensedNow;
        quiet = MachineRules.quietAfter(worked || condensedNow, quiet);
        light(MachineRules.lit(quiet));
        chime(liquid, liquidCapacity());
    }

    private boolean condense() {
        int grade = machineGrade();
        // Every counter goes through the rule, and its result is applied back here; liquid and
        // spirit are floored at zero so they never go negative.
        CondensedOxygen.Rules.Condensed tick = CondensedOxygen.Rules.condense(liquid, gathered,
                condenseWork, spirit, condensed, CondensedOxygen.ticksPerUnit(grade),
                CondensedOxygen.sePerUnit());
        if (!tick.worked()) {
            return false;
        }
        liquid = Math.max(0L, liquid - tick.liquid());
        gathered = tick.gathered();
        condenseWork = tick.work();
        spirit = Math.max(0L, spirit - tick.se());
        condensed += tick.made();
        m_6596_();
        return true;
    }

    private void give() {
        // Nothing to push, or no level yet.
        if (liquid <= 0L || f_58857_ == null) {
            return;
        }
        Direction front = front();
        BlockPos at = f_58858_.m_121945_(front);
        // An unloaded position is skipped, so pushing never reaches into unloaded chunks.
        if (!f_58857_.m_46749_(at)) {
            return;
        }
        BlockEntity there = f_58857_.m_7702_(at);
        if (there == null) {
            return;
        }
        // The neighbour is asked for the face that touches this machine, which is the opposite of
        // front.
        IFluidHandler h = there.getCapability(ForgeCapabilities.FLUID_HANDLER, front.m_122424_()).resolve().orElse(null);
        if (h == null) {
            return;
        }
        // The push is capped by stored liquid, the graded rate and the int range: 300 stored at a
        // rate of 1000 offers 300.
        int budget = (int) Math.min(Math.min(liquid, OxygenRules.speed(1000L, machineGrade())), Integer.MAX_VALUE);
        int given = h.fill(new FluidStack(BlackTechOxygen.LIQUID_OXYGEN.get(), budget), IFluidHandler.FluidAction.EXECUTE);
        // Only the amount the neighbour actually accepted is removed.
        if (given > 0) {
            liquid -= given;
            m_6596_();
        }
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // An empty hand takes every condensed item at once; the count is zeroed before the item is
        // given.
        if (condensed > 0 && player.m_21120_(hand).m_41619_()) {
            int taken = condensed;
            condensed = 0;
            m_6596_();
            ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(OxygenCanisters.CONDENSED_OXYGEN.get(), taken));
            say(player, "oxygen_liquefier.took", figure(taken));
            return;
        }
        // The shorter message is used only when no condensing state exists at all.
        if (spirit <= 0L && condensed <= 0 && condenseWork <= 0) {
            say(player, "oxygen_liquefier.stores", figure(oxygen.amount()),
                    figure(liquid), figure(energy.energy()));
            return;
        }
        say(player, "oxygen_liquefier.condensing", figure(oxygen.amount()),
                figure(liquid), figure(energy.energy()), figure(spirit), figure(condensed));
    }

    @Override
    protected ItemStackHandler[] held() {
        // No item inventories are held; condensed items live only in the condensed counter.
        return new ItemStackHandler[0];
    }

    @Override
    protected int fluidShows(boolean gas, Direction side) {
        // Only the gas view shows faces; liquid shows on none.
        if (!gas) {
            return 0;
        }
        int face = OxygenMachine.face(side);
        int front = front().m_122411_();
        return FaceRules.show(OxygenRules.takesButFront(face, front), OxygenRules.givesFront(face, front));
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy and spiritual energy share the same side test.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
            return energyCap.cast();
        }
        if (cap == BlackTechSpirit.SPIRIT && takesEnergy(side)) {
            return spiritCap.cast();
        }
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            // With no side given, callers get the two-tank view that both fills gas and drains
            // liquid.
            if (side == null) {
                return allCap.cast();
            }
            int face = OxygenMachine.face(side);
            int front = front().m_122411_();
            // The front is tested first, so a face that both gives and takes counts as the outlet.
            if (OxygenRules.givesFront(face, front)) {
                return outletCap.cast();
            }
            if (OxygenRules.takesButFront(face, front)) {
                return inletCap.cast();
            }
        }
        // Condensed items can be pulled with no side or from any face that takes input.
        if (cap == ForgeCapabilities.ITEM_HANDLER
                && (side == null || OxygenRules.takesButFront(OxygenMachine.face(side), front().m_122411_()))) {
            return unitsCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        inletCap.invalidate();
        outletCap.invalidate();
        allCap.invalidate();
        energyCap.invalidate();
        spiritCap.invalidate();
        unitsCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        inletCap = LazyOptional.of(() -> inlet);
        outletCap = LazyOptional.of(() -> outlet);
        allCap = LazyOptional.of(() -> all);
        energyCap = LazyOptional.of(() -> energy);
        spiritCap = LazyOptional.of(() -> spiritIn);
        unitsCap = LazyOptional.of(() -> units);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only positive values are written, and m_142466_ reads every key back and clamps it.
        if (energy.energy() > 0L) {
            tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
        }
        if (oxygen.amount() > 0L) {
            tag.m_128356_(TAG_OXYGEN, oxygen.amount());
        }
        if (liquid > 0L) {
            tag.m_128356_(TAG_LIQUID_OXYGEN, liquid);
        }
        if (work > 0L) {
            tag.m_128356_(TAG_WORK, work);
        }
        if (spirit > 0L) {
            tag.m_128356_(TAG_SPIRITUAL_ENERGY, spirit);
        }
        if (gathered > 0L) {
            tag.m_128356_(TAG_CONDENSING, gathered);
        }
        if (condenseWork > 0) {
            tag.m_128405_(TAG_CONDENSE_WORK, condenseWork);
        }
        if (condensed > 0) {
            tag.m_128405_(TAG_CONDENSED, condensed);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        oxygen.load(1, tag.m_128454_(TAG_OXYGEN));
        // Liquid is clamped to the current graded capacity, the other counters are floored at
        // zero, and condensed is kept within 0 to 64 to match the slot limit: 80 saved items load
        // as 64.
        liquid = MachineRules.clamp(tag.m_128454_(TAG_LIQUID_OXYGEN), liquidCapacity());
        work = Math.max(0L, tag.m_128454_(TAG_WORK));
        spirit = Math.max(0L, tag.m_128454_(TAG_SPIRITUAL_ENERGY));
        gathered = Math.max(0L, tag.m_128454_(TAG_CONDENSING));
        condenseWork = Math.max(0, tag.m_128451_(TAG_CONDENSE_WORK));
        condensed = Math.max(0, Math.min(64, tag.m_128451_(TAG_CONDENSED)));
    }

    /**
     * Receive-only buffer for spiritual energy that condense() spends from.
     */
    private final class Spirit implements SpiritualEnergy {
        @Override
        public long stored() {
            return spirit;
        }

        @Override
        public long capacity() {
            return CondensedOxygen.seBuffer(machineGrade());
        }

        @Override
        public long receive(long amount, boolean raw, boolean simulate) {
            // Raw input, non-positive amounts and a stopped machine all accept nothing.
            if (raw || amount <= 0L || !running()) {
                return 0L;
            }
            // Acceptance is limited by the room MachineRules.room reports, and a simulated call
            // changes nothing.
            long taken = Math.min(amount, MachineRules.room(spirit, capacity()));
            if (!simulate && taken > 0L) {
                spirit += taken;
                m_6596_();
            }
            return Math.max(0L, taken);
        }

        @Override
        public long extract(long amount, boolean simulate) {
            return 0L;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    }

    /**
     * A single extract-only slot that mirrors the condensed counter; nothing can be inserted.
     */
    private final class Units implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // A new stack is built on each call, so changing it never changes the counter.
            return slot == 0 && condensed > 0
                    ? new ItemStack(OxygenCanisters.CONDENSED_OXYGEN.get(), condensed) : ItemStack.f_41583_;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // The request is clamped to 0 through condensed, so asking for 10 with 3 stored gives
            // 3, and a stopped machine gives nothing.
            int out = Math.min(Math.max(0, amount), condensed);
            if (slot != 0 || out <= 0 || !running()) {
                return ItemStack.f_41583_;
            }
            if (!simulate) {
                condensed -= out;
                m_6596_();
            }
            return new ItemStack(OxygenCanisters.CONDENSED_OXYGEN.get(), out);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    }

    /**
     * A fluid view over the gas inlet and the liquid counter; the flag chooses whether the gas
     * tank is included.
     */
    private final class Liquid implements IFluidHandler {
        private final boolean withOxygen;

        Liquid(boolean withOxygen) {
            this.withOxygen = withOxygen;
        }

        @Override
        public int getTanks() {
            return withOxygen ? 2 : 1;
        }

        private boolean isLiquid(int tank) {
            // In the one-tank view every index means liquid, and in the two-tank view index 0 is
            // the gas inlet.
            return !withOxygen || tank == 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            if (!isLiquid(tank)) {
                return inlet.getFluidInTank(0);
            }
            // The amount reported is clamped to the int range.
            return liquid <= 0L
                    ? FluidStack.EMPTY
                    : new FluidStack(BlackTechOxygen.LIQUID_OXYGEN.get(), (int) Math.min(liquid, Integer.MAX_VALUE));
        }

        @Override
        public int getTankCapacity(int tank) {
            if (!isLiquid(tank)) {
                return inlet.getTankCapacity(0);
            }
            return (int) Math.min(liquidCapacity(), Integer.MAX_VALUE);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            if (!isLiquid(tank)) {
                return inlet.isFluidValid(0, stack);
            }
            return stack.getFluid().m_6212_(BlackTechOxygen.LIQUID_OXYGEN.get());
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            // Only the combined view fills, and it fills gas through the inlet; the outlet accepts
            // nothing.
            return withOxygen ? inlet.fill(resource, action) : 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            // Draining by stack accepts only liquid oxygen and then drains from the liquid counter
            // in both views.
            if (resource.isEmpty() || !resource.getFluid().m_6212_(BlackTechOxygen.LIQUID_OXYGEN.get())) {
                return FluidStack.EMPTY;
            }
            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            // Draining needs a running machine, stored liquid and a positive request.
            if (!running() || liquid <= 0L || maxDrain <= 0) {
                return FluidStack.EMPTY;
            }
            int out = (int) Math.min(liquid, maxDrain);
            if (action.execute()) {
                liquid -= out;
                m_6596_();
            }
            return new FluidStack(BlackTechOxygen.LIQUID_OXYGEN.get(), out);
        }
    }
}
