/*
 * Runs a machine that takes raw air in and, while running, spends energy to split it into four
 * kept stores; the fourth store holds raw air again. Each server tick charges the energy buffer
 * and asks OxygenRules.skim for one step from the raw amount, progress, free room, energy, rate,
 * cost and shares. It then applies that step and pushes from at most one kept store through the
 * sides picked by OxygenRules.givesFront. Capacities and speeds are suppliers over machineGrade(),
 * so they follow grade changes without rebuilding any store. Fluid access is split by side into a
 * fill-only view of raw air, a drain-only view of the kept stores, and a combined view for unsided
 * queries.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.OxygenConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.ItemStackHandler;

public class RareGasColumnBlockEntity extends MachineBlockEntity implements OxygenMachine, OxygenMachine.FourGases {

    /**
     * Capacity and transfer speed are re-read from the grade on each use; this::running gates
     * intake and m_6596_ is called back when the amount changes.
     */
    private final GasEnergy energy = GasEnergy.taking(
            () -> OxygenRules.store(20000L, machineGrade()),
            () -> OxygenRules.speed(1000L, machineGrade()),
            this::running, this::m_6596_);
    private final FumeStore raw = new FumeStore(BlackTechOxygen.RAW_AIR, BlackTechOxygen.RAW_AIR_TAG,
            () -> OxygenRules.store(20000L, machineGrade()), this::m_6596_);
    /**
     * One store per entry of OxygenRules.COLUMN_GASES, in that order; save and load map indices 0
     * to 3 to the Neon, Krypton, Xenon and RestAir keys.
     */
    private final FumeStore[] kept = new FumeStore[OxygenRules.COLUMN_GASES.size()];
    /**
     * Step progress, kept within 0 to 10000 on load and shown packed against 10000 in the readout.
     */
    private long work;
    /**
     * True when the last tick spent energy; status() then reports 148 before checking anything
     * else.
     */
    private boolean skimmedLast;
    /**
     * Countdown fed to MachineRules.quietAfter each tick, and its result decides whether the block
     * is lit.
     */
    private int quiet = 40;
    private final FumeStore.Faces inlet;
    private final FumeStore.Faces outlet;
    private final FumeStore.Faces all;
    private LazyOptional<IFluidHandler> inletCap;
    private LazyOptional<IFluidHandler> outletCap;
    private LazyOptional<IFluidHandler> allCap;
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_RAW_AIR = "RawAir";
    static final String TAG_WORK = "Work";
    static final String TAG_NEON = "Neon";
    static final String TAG_KRYPTON = "Krypton";
    static final String TAG_XENON = "Xenon";
    static final String TAG_REST_AIR = "RestAir";

    public RareGasColumnBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.COLUMN.type(), pos, state);
        // base and name are fresh locals per pass, so each lambda captures its own store size and
        // fluid name.
        for (int i = 0; i < kept.length; i++) {
            long base = OxygenRules.COLUMN_STORES[i];
            String name = OxygenRules.COLUMN_GASES.get(i);
            // Index 3 stores raw air with the raw-air tag; the other indices store the substance
            // named in COLUMN_GASES and accept fluids in the matching forge tag.
            kept[i] = i == 3
                    ? new FumeStore(BlackTechOxygen.RAW_AIR, BlackTechOxygen.RAW_AIR_TAG,
                            () -> OxygenRules.store(base, machineGrade()), this::m_6596_)
                    : new FumeStore(() -> BlackTechSubstances.ALL.get(name).still(), FluidTags.create(new ResourceLocation("forge", name)),
                            () -> OxygenRules.store(base, machineGrade()), this::m_6596_);
        }
        // Tank order in every face view is raw first, then kept 0 to 3; the flag arrays below line
        // up with this order.
        FumeStore[] stores = {raw, kept[0], kept[1], kept[2], kept[3]};
        boolean[] taking = {true, false, false, false, false};
        boolean[] giving = {false, true, true, true, true};
        boolean[] none = {false, false, false, false, false};
        // Fill-only view of raw air, drain-only view of the kept stores, and a view with both for
        // unsided queries.
        inlet = new FumeStore.Faces(stores, taking, none, this::running);
        outlet = new FumeStore.Faces(stores, none, giving, this::running);
        all = new FumeStore.Faces(stores, taking, giving, this::running);
        inletCap = LazyOptional.of(() -> inlet);
        outletCap = LazyOptional.of(() -> outlet);
        allCap = LazyOptional.of(() -> all);
    }

    @Override public String name() { return "rare_gas_column"; }

    @Override
    protected MachineSides faces() {
        return new MachineSides(null, null, f -> true, null);
    }

    @Override
    public long keptFigure(int index) {
        // Out-of-range indices read as an empty store rather than throwing.
        if (index < 0 || index >= kept.length) return 0L;
        return OxygenRules.pack(kept[index].amount(), kept[index].capacity());
    }

    private long[] rooms() {
        long[] r = new long[kept.length];
        for (int i = 0; i < kept.length; i++) r[i] = kept[i].room();
        return r;
    }

    private long cost() {
        return OxygenRules.speed(OxygenConfig.columnPower(), machineGrade());
    }

    int status() {
        // Checks run in priority order, so a tick that spent energy hides any other shortage.
        if (skimmedLast) return 148;
        // Below 10000 raw air the machine reports 118, whatever the room and energy.
        if (raw.amount() < 10000L) return 118;
        long[] rooms = rooms();
        long[] shares = OxygenConfig.columnShares();
        for (int i = 0; i < kept.length; i++) {
            // The raw-air remainder at index 3 is skipped, so a full remainder store never reports
            // 106; any other store with less room than its share does.
            if (i != 3 && rooms[i] < shares[i]) return 106;
        }
        if (energy.energy() < cost()) return 105;
        return 148;
    }

    long figureA() {
        int grade = machineGrade();
        // Calls status() again; while energy is short the figure is the per-step cost, otherwise
        // the grade-scaled rate packed against 10000.
        if (status() == 105) return cost();
        return OxygenRules.pack(OxygenRules.speed(OxygenConfig.columnRate(), grade), 10000L);
    }

    @Override
    public MachineReadout readout() {
        return controlled(new MachineReadout(this::status, energy::energy, energy::capacity,
                raw::amount, raw::capacity, this::figureA, () -> OxygenRules.pack(work, 10000L)));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.COLUMN, id, inventory, this);
    }

    @Override
    public void serverTick() {
        // The buffer is ticked before the step, so energy gathered this tick can already pay for
        // it.
        energy.tick();
        boolean churned = false;
        if (running()) {
            OxygenRules.Skimmed step = OxygenRules.skim(raw.amount(), work, rooms(), energy.energy(),
                    OxygenRules.speed(OxygenConfig.columnRate(), machineGrade()), cost(),
                    OxygenConfig.columnShares());
            // Only spent energy counts as activity; a step that only moves progress does not light
            // the block.
            if (step.fe() > 0) { energy.set(energy.energy() - step.fe()); churned = true; }
            if (step.work() != work) { work = step.work(); m_6596_(); }
            // Outputs are credited only when raw air was consumed, using the step's per-store
            // amounts in kept order.
            if (step.raw() > 0) {
                raw.spend(step.raw());
                for (int i = 0; i < kept.length; i++) kept[i].add(step.made()[i]);
            }
            give();
        }
        // Set even when not running, so a stopped machine clears the flag on its next tick.
        skimmedLast = churned;
        quiet = MachineRules.quietAfter(churned, quiet);
        light(MachineRules.lit(quiet));
        // The fill figure passed to chime leaves out the raw-air remainder at index 3, counting
        // only the first three stores.
        long stored = 0, room = 0;
        for (int i = 0; i < kept.length; i++) {
            if (i != 3) { stored += kept[i].amount(); room += kept[i].capacity(); }
        }
        chime(stored, room);
    }

    private void give() {
        // Amounts and capacities are snapshotted before any push so the ordering is computed once.
        long[] amounts = new long[kept.length];
        long[] capacities = new long[kept.length];
        for (int i = 0; i < kept.length; i++) {
            amounts[i] = kept[i].amount();
            capacities[i] = kept[i].capacity();
        }
        int front = front().m_122411_();
        long push = OxygenRules.speed(1000L, machineGrade());
        // Tries stores from fullest to emptiest and returns after the first push that moves
        // anything, so at most one store empties per tick, at the grade-scaled rate.
        for (int from : OxygenRules.fullestFirst(amounts, capacities)) {
            if (kept[from].push(f_58857_, f_58858_, face -> OxygenRules.givesFront(face, front), push) > 0) return;
        }
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "rare_gas_column.stores", figure(raw.amount()), figure(kept[0].amount()),
                figure(kept[1].amount()), figure(kept[2].amount()), figure(kept[3].amount()), figure(energy.energy()));
    }

    @Override
    protected ItemStackHandler[] held() { return new ItemStackHandler[0]; }

    @Override
    protected int fluidShows(boolean tank, Direction side) {
        // Only the tank view has face markings; other views show nothing on any side.
        if (!tank) return 0;
        int sign = OxygenMachine.face(side);
        int front = front().m_122411_();
        return FaceRules.show(OxygenRules.takesButFront(sign, front), OxygenRules.givesFront(sign, front));
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is exposed only on sides takesEnergy allows, otherwise the lookup falls through
        // to the parent.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) return energyCap.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            // An unsided query gets the combined view with both filling and draining.
            if (side == null) return allCap.cast();
            int sign = OxygenMachine.face(side);
            int front = front().m_122411_();
            // Outlet is checked first, so a side that passes both tests only drains; sides passing
            // neither fall through to the parent.
            if (OxygenRules.givesFront(sign, front)) return outletCap.cast();
            if (OxygenRules.takesButFront(sign, front)) return inletCap.cast();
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
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Fresh LazyOptionals are needed because invalidated ones stay invalid; the backing views
        // and buffer are reused.
        inletCap = LazyOptional.of(() -> inlet);
        outletCap = LazyOptional.of(() -> outlet);
        allCap = LazyOptional.of(() -> all);
        energyCap = LazyOptional.of(() -> energy);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Zero values are left out of the tag; load relies on an absent key reading back as zero.
        if (energy.energy() > 0) tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
        if (raw.amount() > 0) tag.m_128356_(TAG_RAW_AIR, raw.amount());
        if (work > 0) tag.m_128356_(TAG_WORK, work);
        if (kept[0].amount() > 0) tag.m_128356_(TAG_NEON, kept[0].amount());
        if (kept[1].amount() > 0) tag.m_128356_(TAG_KRYPTON, kept[1].amount());
        if (kept[2].amount() > 0) tag.m_128356_(TAG_XENON, kept[2].amount());
        if (kept[3].amount() > 0) tag.m_128356_(TAG_REST_AIR, kept[3].amount());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        raw.load(tag.m_128454_(TAG_RAW_AIR));
        // Progress is clamped to 0 to 10000 so a bad tag cannot push it out of range.
        work = Math.max(0L, Math.min(10000L, tag.m_128454_(TAG_WORK)));
        kept[0].load(tag.m_128454_(TAG_NEON));
        kept[1].load(tag.m_128454_(TAG_KRYPTON));
        kept[2].load(tag.m_128454_(TAG_XENON));
        kept[3].load(tag.m_128454_(TAG_REST_AIR));
    }
}
