/*
 * Runs a gas mixer that draws on four kept gas stores and an FE store, and turns them into raw air
 * batch by batch. Each server tick, while the machine is running, it hands the current amounts,
 * batch progress, free raw-air room and stored energy to OxygenRules.mix. The result tells it how
 * much FE to spend, the new progress, and, when a batch finishes, what to take from each feed and
 * how much raw air to add. Raw air is then pushed out through the faces that give relative to the
 * front. The same front-relative face tests choose which fluid view, inlet or outlet,
 * getCapability hands to a neighbour. status() and figureA() read this state back for the readout.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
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

/**
 * The gas mixer. It takes oxygen, nitrogen, argon and carbon dioxide, mixes them
 * {@linkplain OxygenRules#mix a batch at a time} on FE, and keeps the raw air it makes.
 * <p>
 * The four kept gases come in through the inlet faces; raw air goes out through the
 * faces {@link OxygenRules#givesFront} allows, and is pushed out every running tick.
 */
public class GasMixerBlockEntity extends MachineBlockEntity implements OxygenMachine, OxygenMachine.FourGases {

    /**
     * The persistence code writes each of these keys only when its value is positive, so loading
     * depends on a missing key reading back as zero.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_RAW_AIR = "RawAir";
    static final String TAG_WORK = "Work";
    static final String TAG_OXYGEN = "Oxygen";
    static final String TAG_NITROGEN = "Nitrogen";
    static final String TAG_ARGON = "Argon";
    static final String TAG_CARBON_DIOXIDE = "CarbonDioxide";

    /**
     * Capacity and rate scale with machineGrade() from bases of 10 000 and 1 000. They are passed
     * as suppliers rather than fixed numbers, so the grade is read whenever GasEnergy asks.
     */
    private final GasEnergy energy = GasEnergy.taking(
            () -> OxygenRules.store(10_000L, machineGrade()),
            () -> OxygenRules.speed(1_000L, machineGrade()),
            this::running, this::m_6596_);

    /** The raw air it makes and keeps. */
    private final GasStore raw = new GasStore(3, () -> OxygenRules.store(10_000L, machineGrade()), this::m_6596_);

    /** The four gases it takes delivery of. */
    private final GasStore[] kept = new GasStore[OxygenRules.REFINED.length];

    /** Progress through the current mixing batch. */
    private long work;

    /** Whether energy was spent on mixing last tick. */
    private boolean mixedLast;

    /**
     * Countdown fed through MachineRules.quietAfter every tick; its value alone decides whether
     * the block is lit.
     */
    private int quiet = 40;

    /**
     * Raw air sits at index 0 and the four kept gases at 1 to 4. Every flag array built in the
     * constructor is indexed in this same order.
     */
    private final GasStore[] stores;
    private final GasStore.Faces inlet, outlet, all;
    /**
     * Not final, because reviveCaps replaces these with fresh optionals.
     */
    private LazyOptional<IFluidHandler> inletCap, outletCap, allCap;
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    public GasMixerBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.MIXER.type(), pos, state);
        for (int i = 0; i < kept.length; i++) {
            // Copied into a local so the capacity lambda can capture it; the loop variable i is
            // not effectively final.
            long cap = OxygenRules.REFINED_STORES[i];
            kept[i] = new GasStore(OxygenRules.REFINED[i],
                    () -> OxygenRules.store(cap, machineGrade()), this::m_6596_);
        }
        stores = new GasStore[]{raw, kept[0], kept[1], kept[2], kept[3]};
        // Each array lines up with stores: index 0 is raw air, indices 1 to 4 are oxygen,
        // nitrogen, argon and carbon dioxide.
        boolean[] givesKept = {false, true, true, true, true};
        boolean[] noTakes = {false, false, false, false, false};
        boolean[] givesRaw = {true, false, false, false, false};
        // inlet takes the four kept gases, outlet only gives raw air, all does both
        inlet = new GasStore.Faces(stores, givesKept, noTakes, this::running);
        outlet = new GasStore.Faces(stores, noTakes, givesRaw, this::running);
        all = new GasStore.Faces(stores, givesKept, givesRaw, this::running);
        inletCap = LazyOptional.of(() -> inlet);
        outletCap = LazyOptional.of(() -> outlet);
        allCap = LazyOptional.of(() -> all);
    }

    @Override
    public String name() {
        return "gas_mixer";
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(null, null, side -> true, null);
    }

    @Override
    public long keptFigure(int store) {
        // An index outside 0..3 yields 0 instead of throwing.
        if (store < 0 || store >= kept.length) return 0L;
        return OxygenRules.pack(kept[store].amount(), kept[store].capacity());
    }

    // --- mixing requirements --------------------------------------------------

    /** Oxygen, nitrogen, argon, carbon dioxide — parallel to {@link OxygenRules#REFINED_SHARES}. */
    private long[] amounts() {
        // Builds a fresh snapshot on every call, so mix and status always see the current amounts.
        long[] held = new long[kept.length];
        for (int i = 0; i < kept.length; i++) held[i] = kept[i].amount();
        return held;
    }

    /**
     * Checks are tried in order. Mixing last tick gives 130 at once. Any feed below its share in
     * REFINED_SHARES gives 131. Less than 1000 of raw room gives 106. Energy below speed(40,
     * grade) gives 105. Otherwise the result is 130.
     */
    int status() {
        int grade = machineGrade();
        if (mixedLast) return 130;
        long[] held = amounts();
        for (int i = 0; i < kept.length; i++) {
            if (held[i] < OxygenRules.REFINED_SHARES[i]) return 131;
        }
        // there is a batch and we have the gas for it — only then is power the word
        if (raw.room() < 1000L) return 106;
        if (energy.energy() < OxygenRules.speed(40L, grade)) return 105;
        return 130;
    }

    /**
     * Calls status() again rather than caching it. When that returns 105, the figure is the
     * per-tick energy threshold. Otherwise it is speed(100, grade) packed against 1000.
     */
    long figureA() {
        int grade = machineGrade();
        if (status() == 105) {
            return OxygenRules.speed(40L, grade); // A = fuel
        }
        return OxygenRules.pack(OxygenRules.speed(100L, grade), 1000L);
    }

    @Override
    public MachineReadout readout() {
        return controlled(new MachineReadout(this::status, energy::energy, energy::capacity,
                raw::amount, raw::capacity, this::figureA,
                () -> OxygenRules.pack(work, 1000L))); // A = batch progress
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.MIXER, id, inv, this);
    }

    // --- server tick ----------------------------------------------------------

    @Override
    public void serverTick() {
        // The energy store ticks before the running check, so it keeps ticking even while the
        // machine is stopped.
        energy.tick();
        boolean mixed = false;
        if (running()) {
            // Everything after this follows from the returned Mixed. The stores and progress
            // change only through what it reports.
            OxygenRules.Mixed tick = OxygenRules.mix(amounts(), work, raw.room(), energy.energy(), machineGrade());
            // Only a positive fee counts as mixing. That flag later becomes mixedLast, which
            // status() checks first.
            if (tick.fe() > 0L) {
                energy.set(energy.energy() - tick.fe());
                mixed = true;
            }
            // The change hook runs only when progress actually moves, not on every running tick.
            if (tick.work() != work) {
                work = tick.work();
                this.m_6596_();
            }
            // A positive raw figure marks a finished batch. Its taken() array is parallel to kept,
            // so entry i is spent from kept[i].
            boolean landed = tick.raw() > 0L;
            if (landed) {
                // a finished batch spends the four feeds and lands raw air
                for (int i = 0; i < kept.length; i++) kept[i].spend(tick.taken()[i]);
                raw.add(3, tick.raw());
            }
            // push raw air out of the faces that give relative to the front
            int front = front().m_122411_();
            raw.push(this.f_58857_, this.f_58858_, side -> OxygenRules.givesFront(side, front),
                    OxygenRules.speed(1000L, machineGrade()));
        }
        // When the machine is not running, mixed stays false, so stopping clears mixedLast on the
        // next tick.
        mixedLast = mixed;
        quiet = MachineRules.quietAfter(mixed, quiet);
        light(MachineRules.lit(quiet));
        chime(raw.amount(), raw.capacity());
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "gas_mixer.stores", figure(kept[0].amount()), figure(kept[1].amount()),
                figure(kept[2].amount()), figure(kept[3].amount()), figure(raw.amount()), figure(energy.energy()));
    }

    // --- IO table -------------------------------------------------------------

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[0];
    }

    @Override
    protected int fluidShows(boolean here, Direction face) {
        // Gives 0 unless here is true; otherwise the face is judged by the same front-relative
        // take and give tests.
        if (!here) return 0;
        int side = OxygenMachine.face(face), front = front().m_122411_();
        return FaceRules.show(OxygenRules.takesButFront(side, front), OxygenRules.givesFront(side, front));
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is offered only on faces that takesEnergy allows.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) return energyCap.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            // A null side gets the combined view, which both takes the kept gases and gives raw
            // air.
            if (side == null) return allCap.cast();
            int f = OxygenMachine.face(side), front = front().m_122411_();
            // Giving is tested before taking, so a face that passes both tests is handed the
            // outlet.
            if (OxygenRules.givesFront(f, front)) return outletCap.cast();
            if (OxygenRules.takesButFront(f, front)) return inletCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // All four optionals are invalidated, so neighbours holding them stop using the old
        // handlers.
        inletCap.invalidate();
        outletCap.invalidate();
        allCap.invalidate();
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // New optionals are needed here because an invalidated LazyOptional stays invalid.
        inletCap = LazyOptional.of(() -> inlet);
        outletCap = LazyOptional.of(() -> outlet);
        allCap = LazyOptional.of(() -> all);
        energyCap = LazyOptional.of(() -> energy);
    }

    // --- persistence ----------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Zero values are skipped rather than written, which is why loading must treat an absent
        // key as zero.
        if (energy.energy() > 0) tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
        if (raw.amount() > 0) tag.m_128356_(TAG_RAW_AIR, raw.amount());
        if (kept[0].amount() > 0) tag.m_128356_(TAG_OXYGEN, kept[0].amount());
        if (kept[1].amount() > 0) tag.m_128356_(TAG_NITROGEN, kept[1].amount());
        if (kept[2].amount() > 0) tag.m_128356_(TAG_ARGON, kept[2].amount());
        if (kept[3].amount() > 0) tag.m_128356_(TAG_CARBON_DIOXIDE, kept[3].amount());
        if (work > 0) tag.m_128356_(TAG_WORK, work);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        raw.load(3, tag.m_128454_(TAG_RAW_AIR));
        kept[0].load(1, tag.m_128454_(TAG_OXYGEN));
        kept[1].load(4, tag.m_128454_(TAG_NITROGEN));
        kept[2].load(5, tag.m_128454_(TAG_ARGON));
        kept[3].load(6, tag.m_128454_(TAG_CARBON_DIOXIDE));
        // A negative stored progress is clamped up to 0.
        work = Math.max(0L, tag.m_128454_(TAG_WORK));
    }
}
