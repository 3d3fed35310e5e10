/*
 * Stores a long energy count for one battery block and offers it through IEnergyStorage faces: a
 * take-only face and a give-only face when the block stands alone, or Grand faces that forward to
 * a home part when it belongs to an eight-part form. Each server tick either runs the
 * single-battery path (show last tick's counts, refill the per-tick budgets, clamp, push to
 * neighbours) or hands over to grandTick. In grandTick only the home part (octant 0) refills the
 * shared budgets, spreads energy over all parts through share, and every 20 ticks evens charge
 * with touching banks. Budgets are spent both by outside callers through the faces and by the
 * battery's own push, so they are refilled before pushing. joinGrand and leaveGrand switch the
 * part value, keep and restore the battery's own redstone mode, and renew capabilities so
 * neighbours see the matching faces.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraftforge.items.ItemStackHandler;

/** The Qi battery: stores energy alone or as a part of a Grand Qi Battery. */
public class QiBatteryBlockEntity extends MachineBlockEntity {
    /**
     * Key for the stored energy; m_183515_ writes it only when energy is positive.
     */
    public static final String TAG_ENERGY = "Energy";
    /** A Grand Qi Battery part's own redstone mode, kept aside while it stands in the Grand form. */
    public static final String TAG_OWN_REDSTONE_MODE = "OwnRedstoneMode";

    /**
     * Kept within capacity() on every standalone tick and on load; while in a Grand form, each
     * part holds the share that share last gave it.
     */
    private long energy;

    /** Energy this tick may still take in and give out. */
    private long budgetIn;
    /**
     * Drawn down both by the output face and by push, so the two together never give more than
     * perTick() between two standalone ticks.
     */
    private long budgetOut;

    /**
     * What the battery moved so far this tick, and what it moved in the last tick — the latter is
     * what its readout shows.
     */
    private long movedIn;
    private long movedOut;
    /**
     * Filled from movedIn at the start of each tick, before movedIn is zeroed, so status, the
     * readout and interact always see a whole finished tick.
     */
    private long returnIn;
    private long returnOut;

    /** Quiet-tick count that decides when the lit face goes dark. */
    private int idle = 40;

    /**
     * The redstone mode this battery held on its own before it joined a Grand, to be put back
     * when it stands alone again. {@code -1} while it stands alone.
     */
    private int ownMode = -1;

    /** The Grand Qi Battery's budget for this tick, kept by its home part. */
    private long grandBudgetIn;
    /**
     * Only the home part's copies are used, because both Grand faces route through grandFirst();
     * the other parts never refill theirs.
     */
    private long grandBudgetOut;

    /** Grand Qi Battery bookkeeping, gathered by the home part as the parts move energy. */
    private long grandMovedIn;
    private long grandMovedOut;
    /**
     * Read by grandFigure on the home part, so every part's readout and chat report show the home
     * part's figure for the last tick.
     */
    private long grandReturnIn;
    private long grandReturnOut;

    /**
     * Starts at 40 and is set back to 40 when the parts cannot be gathered; non-home parts light
     * their faces from the home part's value.
     */
    private int grandIdle = 40;

    /** Ticks since the home part last evened with the banks around it. */
    private int bankClock;

    /**
     * What this part last read the bank to hold, for its readout to show without walking the
     * bank for itself. One battery is no bank at all.
     */
    private int bankBatteries = 1;
    /**
     * Written by bank() into every home part it reaches; readers use these figures only while
     * bankBatteries is above 1 (see bankHolder).
     */
    private long bankEnergy;
    private long bankCapacity;
    /** The game time of the last reading. */
    private long bankAt = Long.MIN_VALUE;

    /** The face energy may be put in through. */
    private final IEnergyStorage input = new IEnergyStorage() {
        // Refuses everything while not running; otherwise takes what MachineRules.received allows
        // from the offer, the room left under capacity() and the budget left, so a second caller
        // in the same tick finds the budget the first one already spent.
        @Override
        public int receiveEnergy(int offer, boolean simulate) {
            if (!running()) return 0;
            int taken = MachineRules.received(offer, MachineRules.room(energy, capacity()), budgetIn);
            // A simulated call reports the same amount but changes neither energy, budget nor
            // counts.
            if (!simulate && taken > 0) {
                energy += taken;
                budgetIn -= taken;
                movedIn += taken;
                m_6596_();
            }
            return taken;
        }

        @Override public int extractEnergy(int amount, boolean simulate) { return 0; }
        // Energy is a long, so the reported figures are capped; 3,000,000,000 stored reports as
        // 2147483647.
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, energy); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, capacity()); }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    /** The face energy may be drawn out through. */
    private final IEnergyStorage output = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int offer, boolean simulate) { return 0; }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            if (!running()) return 0;
            // The request is first cut to the budget left this tick, then MachineRules.pushed sets
            // it against what is held.
            int given = MachineRules.pushed(energy, Math.min(amount, budgetOut));
            if (!simulate && given > 0) {
                energy -= given;
                budgetOut -= given;
                movedOut += given;
                m_6596_();
            }
            return given;
        }

        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, energy); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, capacity()); }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return false; }
    };

    /** The Grand Qi Battery's input face, run by its home part. */
    private final IEnergyStorage grandInput = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int offer, boolean simulate) {
            // running() is checked on this part, while budget and books belong to the home part,
            // so all eight faces share one per-tick limit; with no valid home nothing is taken.
            if (!running()) return 0;
            QiBatteryBlockEntity home = grandFirst();
            return home == null ? 0 : home.grandReceive(offer, simulate);
        }

        @Override public int extractEnergy(int amount, boolean simulate) { return 0; }
        // Reports grandStored from this part's view, which counts only loaded parts in their
        // places.
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, grandStored()); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, grandCapacity()); }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    /** The Grand Qi Battery's output face, run by its home part. */
    private final IEnergyStorage grandOutput = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int offer, boolean simulate) { return 0; }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            if (!running()) return 0;
            QiBatteryBlockEntity home = grandFirst();
            // Same routing as grandInput: the home part's grandExtract decides, and nothing is
            // given without a home part.
            return home == null ? 0 : home.grandExtract(amount, simulate);
        }

        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, grandStored()); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, grandCapacity()); }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return false; }
    };

    /**
     * Not final because reviveCaps builds fresh optionals after invalidateCaps has invalidated the
     * old ones.
     */
    private LazyOptional<IEnergyStorage> inputCap = LazyOptional.of(() -> input);
    private LazyOptional<IEnergyStorage> outputCap = LazyOptional.of(() -> output);
    private LazyOptional<IEnergyStorage> grandInputCap = LazyOptional.of(() -> grandInput);
    private LazyOptional<IEnergyStorage> grandOutputCap = LazyOptional.of(() -> grandOutput);

    public QiBatteryBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.QI_BATTERY.get(), pos, state);
        // A fresh battery accepts current from the first tick, not after a tick of waiting for it.
        this.budgetIn = perTick();
        this.budgetOut = perTick();
    }

    /** The Qi stored within. */
    public long energy() { return energy; }

    @Override
    public String name() {
        return "qi_battery";
    }

    @Override
    protected MachineSides faces() {
        // Whether a face takes or gives energy is decided by MachineRules from the face and the
        // block's current front.
        Direction front = front();
        return new MachineSides(null, null, face -> MachineRules.batteryTakesEnergy(face, front),
                face -> MachineRules.batteryGivesEnergy(face, front));
    }

    /** The grade of the battery block, 0 if the block is not a Qi battery. */
    public int grade() {
        // Reads the grade from the block of the current state; a block that is not a
        // QiBatteryBlock gives grade 0.
        return m_58900_().m_60734_() instanceof QiBatteryBlock battery ? battery.grade() : 0;
    }

    /** What it may hold. */
    public long capacity() {
        // The base figure comes from MachineNumbers for this grade and is passed through
        // ImmortalBlocks.deepStore together with this block entity.
        return ImmortalBlocks.deepStore(this, MachineNumbers.batteryCapacity(grade()));
    }

    /** What it may move in and give out in one tick. */
    public long perTick() {
        return MachineNumbers.batteryPerTick(grade());
    }

    @Override
    public Component m_5446_() {
        // A part of a Grand Qi Battery is named for the Grand form of its grade.
        if (part() != 0) {
            // The grade is clamped into the list's range, so grade 0 picks the first entry and a
            // grade past the end picks the last.
            String grade = MachineNumbers.BATTERY_GRADES.get(
                    Math.max(0, Math.min(MachineNumbers.BATTERY_GRADES.size() - 1, grade())));
            return Component.m_237115_("container.teldavo_black_tech.grand_" + grade + "_qi_battery");
        }
        return m_58900_().m_60734_().m_49954_();
    }

    /** The readout status, from what moved in and out last tick. */
    int status() {
        // Built from last tick's returned figures, not from this tick's running counts.
        return MachineRules.batteryStatus(returnIn, returnOut);
    }

    @Override
    public MachineReadout readout() {
        // A part always shows the bank's readout, never its own figures, which grandTick keeps at
        // zero.
        if (part() != 0) return grandReadout();
        return controlled(new MachineReadout(this::status, () -> energy, this::capacity, () -> 0L, () -> 0L,
                () -> returnIn, () -> returnOut));
    }

    public AbstractContainerMenu m_7208_(int syncId, Inventory inventory, Player player) {
        return new QiBatteryMenu(syncId, inventory, this);
    }

    @Override
    public void serverTick() {
        // A part of a Grand Qi Battery is run by grandTick instead.
        if (grandTick()) return;

        // What last tick moved is shown; this tick's counts start at zero.
        returnIn = movedIn;
        returnOut = movedOut;
        movedIn = 0;
        movedOut = 0;
        // Budgets are refilled after the counts roll over, so each tick's limit spans from one
        // serverTick to the next, including calls that neighbours make in between.
        budgetIn = perTick();
        budgetOut = perTick();

        // Whatever the block's current capacity is, the energy held now obeys it.
        energy = MachineRules.clamp(energy, capacity());

        // m_6596_ is called only when the push actually moved something.
        if (running() && push()) m_6596_();
        // The idle count goes from whether anything moved last tick, and the light follows it
        // through MachineRules.lit.
        idle = MachineRules.quietAfter(returnIn > 0 || returnOut > 0, idle);
        light(MachineRules.lit(idle));
        chime(energy, capacity());
    }

    /** Fills the machines standing on the giving faces, within the moves it has left this tick. */
    boolean push() {
        // Nothing to do with no f_58857_, an empty store or an output budget that is already
        // spent.
        if (f_58857_ == null || energy <= 0 || budgetOut <= 0) return false;

        List<MachineRules.Taker> takers = new ArrayList<>(1);
        for (Direction face : Direction.values()) {
            if (!givesEnergy(face)) continue;
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(face));
            if (neighbour == null) continue;
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, face.m_122424_()).orElse(null);
            if (taker == null || !taker.canReceive()) continue;
            // Each taker calls the neighbour's receiveEnergy for real; MachineRules.push decides
            // how the energy and budget are split among them.
            takers.add(offer -> taker.receiveEnergy(offer, false));
        }
        if (takers.isEmpty()) return false;

        // The takers do not change this battery's fields, so energy, budget and counts are all
        // reduced here by the total that push reports.
        long given = MachineRules.push(energy, budgetOut, takers);
        energy -= given;
        budgetOut -= given;
        movedOut += given;
        return given > 0;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // Any part answers for the whole bank.
        if (part() != 0) {
            // Reports the bank's stored total, its capacity and the home part's last-tick figures
            // in and out.
            say(player, "qi_battery.grand_stores", m_5446_(),
                    figure(grandStored()), figure(grandCapacity()), figure(grandFigure(true)), figure(grandFigure(false)));
            return;
        }
        say(player, "qi_battery.stores", m_5446_(),
                figure(energy), figure(capacity()), figure(returnIn), figure(returnOut));
    }

    @Override
    protected ItemStackHandler[] held() {
        // The battery holds no items.
        return new ItemStackHandler[0];
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ENERGY) {
            // For a part, the side picks a Grand face or an empty optional, and never falls
            // through to super; a standalone side that neither gives nor takes does fall through.
            if (part() != 0) return grandFace(side).cast();
            if (givesEnergy(side)) return outputCap.cast();
            if (takesEnergy(side)) return inputCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        // All four optionals are invalidated, so holders of the old ones drop them; joinGrand and
        // leaveGrand follow this with reviveCaps.
        super.invalidateCaps();
        inputCap.invalidate();
        outputCap.invalidate();
        grandInputCap.invalidate();
        grandOutputCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        inputCap = LazyOptional.of(() -> input);
        outputCap = LazyOptional.of(() -> output);
        grandInputCap = LazyOptional.of(() -> grandInput);
        grandOutputCap = LazyOptional.of(() -> grandOutput);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (energy > 0) tag.m_128356_(TAG_ENERGY, energy);
        // Only written while a battery in a Grand form still keeps a mode of its own.
        if (ownMode >= 0) tag.m_128405_(TAG_OWN_REDSTONE_MODE, ownMode);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded energy is cut to the capacity of the block's current grade.
        energy = MachineRules.clamp(tag.m_128454_(TAG_ENERGY), capacity());
        // A saved mode is passed through MachineRules.redstoneMode; with no key the battery counts
        // as standing alone (-1).
        ownMode = tag.m_128441_(TAG_OWN_REDSTONE_MODE)
                ? MachineRules.redstoneMode(tag.m_128451_(TAG_OWN_REDSTONE_MODE)) : -1;
    }

    /** This part's value in a Grand form, 0 for a single battery. */
    public int part() {
        // Comes from the block state; 0 means a single battery.
        return QiBatteryBlock.part(m_58900_());
    }

    /** Whether this part is the home part of a Grand Qi Battery — the one that keeps its books. */
    private boolean first() {
        // The home part is the one whose octant is 0.
        return FormationRules.partOctant(part()) == 0;
    }

    /** What the whole bank may hold. */
    public long grandCapacity() {
        // Derived from one battery's capacity by FormationRules.
        return FormationRules.grandCapacity(capacity());
    }

    /** What the bank may move in and give out in one tick. */
    public long grandPerTick() {
        return MachineNumbers.grandBatteryPerTick(grade());
    }

    /** The home part of this battery's Grand form, or null where it is not loaded or no longer stands. */
    private QiBatteryBlockEntity grandFirst() {
        int part = part();
        // A single battery, or one with no f_58857_, has no home part.
        if (f_58857_ == null || part == 0) return null;
        BlockPos home = GrandQiBattery.corner(f_58858_, part);
        // When this part is itself the home corner it returns itself without further checks.
        if (home.equals(f_58858_)) return this;
        if (!f_58857_.m_46749_(home)) return null;
        // The block entity at the corner counts only if it is the same block and its part equals
        // the octant-0 value for this part's facing; anything else, such as a form that was broken
        // and rebuilt facing another way, gives null.
        return f_58857_.m_7702_(home) instanceof QiBatteryBlockEntity first
                && first.m_58900_().m_60713_(m_58900_().m_60734_())
                && first.part() == FormationRules.grandPart(0, FormationRules.partFront(part))
                ? first : null;
    }

    /** The parts of this bank, or null where they can't be had. */
    private QiBatteryBlockEntity[] grandParts() {
        // May be null; every caller checks for that before use.
        return GrandQiBattery.parts(f_58857_, f_58858_, part(), m_58900_().m_60734_());
    }

    /** What the parts together hold. */
    private static long held(QiBatteryBlockEntity[] parts) {
        long[] stored = new long[parts.length];
        for (int part = 0; part < parts.length; part++) stored[part] = parts[part].energy;
        // Adds the parts' stores through FormationRules.sum instead of a plain long sum.
        return FormationRules.sum(stored);
    }

    /** Spreads the total over the parts, marking the ones that changed. */
    private static void share(QiBatteryBlockEntity[] parts, long total) {
        // shares splits the total into one value per part; parts already holding their share are
        // left untouched, so m_6596_ is called only on the ones that change.
        long[] shares = FormationRules.shares(total, parts.length);
        for (int part = 0; part < parts.length; part++) {
            if (parts[part].energy == shares[part]) continue;
            parts[part].energy = shares[part];
            parts[part].m_6596_();
        }
    }

    /**
     * What this bank holds as the parts stand now, counting only loaded parts in their places;
     * empty octants count for nothing.
     */
    public long grandStored() {
        int part = part();
        // A single battery, or one with no f_58857_, reports only its own energy.
        if (f_58857_ == null || part == 0) return energy;
        BlockPos home = GrandQiBattery.corner(f_58858_, part);
        int rotation = FormationRules.partFront(part);
        long[] stored = new long[8];
        // An octant is counted only when its position is loaded, holds a battery entity, and that
        // battery's part matches the octant and rotation; otherwise it adds 0.
        for (int octant = 0; octant < 8; octant++) {
            BlockPos at = GrandQiBattery.at(home, octant);
            if (f_58857_.m_46749_(at)
                    && f_58857_.m_7702_(at) instanceof QiBatteryBlockEntity battery
                    && battery.part() == FormationRules.grandPart(octant, rotation)) {
                stored[octant] = battery.energy;
            }
        }
        return FormationRules.sum(stored);
    }

    /** What the bank took in or gave out last tick, kept by its home part — nothing without one. */
    private long grandFigure(boolean taken) {
        QiBatteryBlockEntity home = grandFirst();
        // With no home part both figures read as 0.
        if (home == null) return 0;
        return taken ? home.grandReturnIn : home.grandReturnOut;
    }

    private int grandStatus() {
        return MachineRules.batteryStatus(grandFigure(true), grandFigure(false));
    }

    /** Takes charge into the bank, spread over its parts. */
    private int grandReceive(int offer, boolean simulate) {
        QiBatteryBlockEntity[] parts = grandParts();
        // With no gathered parts nothing is taken.
        if (parts == null) return 0;
        long stored = held(parts);
        // The room is the bank's total capacity less what the parts hold now, and the limit is
        // this home part's Grand budget.
        int taken = MachineRules.received(offer, MachineRules.room(stored, grandCapacity()), grandBudgetIn);
        if (!simulate && taken > 0) {
            // The whole amount taken is charged to the budget and counted, but what is shared into
            // the parts is the figure FormationRules.bankKept gives for it, using bankKeeps of
            // this bank's bankBatteries reading.
            share(parts, stored + FormationRules.bankKept(taken, FormationRules.bankKeeps(bankBatteries)));
            grandBudgetIn -= taken;
            grandMovedIn += taken;
        }
        return taken;
    }

    /** Draws charge out of the bank, spread over its parts. */
    private int grandExtract(int amount, boolean simulate) {
        QiBatteryBlockEntity[] parts = grandParts();
        if (parts == null) return 0;
        long stored = held(parts);
        // The request is first cut to the bank's remaining output budget, then set against what
        // the parts hold.
        int given = MachineRules.pushed(stored, Math.min(amount, grandBudgetOut));
        if (!simulate && given > 0) {
            // The remainder is spread again over all parts, so they are drained evenly rather than
            // one at a time.
            share(parts, stored - given);
            grandBudgetOut -= given;
            grandMovedOut += given;
        }
        return given;
    }

    /** The Grand face on this side of this part: output, input or none. */
    private LazyOptional<IEnergyStorage> grandFace(Direction side) {
        int part = part();
        // A null side is given the output face.
        if (side == null) return grandOutputCap;
        int front = FormationRules.frontFace(FormationRules.partFront(part));
        int through = side.m_122411_();
        // The output face is tried first, so a side that FormationRules would count as both giving
        // and taking gives.
        if (FormationRules.grandGives(FormationRules.partOctant(part), through, front)) return grandOutputCap;
        if (FormationRules.grandTakes(FormationRules.partOctant(part), through, front)) return grandInputCap;
        return LazyOptional.empty();
    }

    /** Runs the bank from its home part alone; the other seven only light their faces while it does. */
    private boolean grandTick() {
        // Returns true when the Grand path has handled the tick, so serverTick must do nothing
        // more.
        int part = part();
        if (part == 0) {
            // A standalone battery still holding a kept mode takes it back here and clears it, so
            // this happens once.
            if (ownMode >= 0) {
                int mode = ownMode;
                ownMode = -1;
                adoptRedstoneMode(mode);
                m_6596_();
            }
            return false;
        }

        // A part's own figures stay at zero while it stands in the Grand form.
        movedIn = 0;
        movedOut = 0;
        returnIn = 0;
        returnOut = 0;
        // With no f_58857_ the tick still counts as handled, and nothing else runs.
        if (f_58857_ == null) return true;

        BlockPos home = GrandQiBattery.corner(f_58858_, part);
        int front = FormationRules.partFront(part);
        if (!first()) {
            QiBatteryBlockEntity first = grandFirst();
            // The form is undone only when the home position is loaded and holds no valid home
            // part; while it is unloaded the part just waits.
            if (first == null && f_58857_.m_46749_(home)) {
                // No home part stands where one should: the form is undone.
                GrandQiBattery.unform(f_58857_, home, front, null);
            } else {
                // A non-home part is lit only while a home part exists and its grandIdle says lit.
                light(first != null && MachineRules.lit(first.grandIdle));
            }
            return true;
        }

        // Only the home part checks the whole form and undoes it when broken.
        if (GrandQiBattery.broken(f_58857_, f_58858_, part, m_58900_().m_60734_())) {
            GrandQiBattery.unform(f_58857_, home, front, null);
            return true;
        }
        QiBatteryBlockEntity[] parts = grandParts();
        // With parts that cannot be gathered, the bank goes dark and its idle count starts over.
        if (parts == null) {
            grandIdle = 40;
            light(false);
            return true;
        }

        // Rolls the bank's counts over and refills its budgets in the same order as the
        // single-battery path.
        grandReturnIn = grandMovedIn;
        grandReturnOut = grandMovedOut;
        grandMovedIn = 0;
        grandMovedOut = 0;
        grandBudgetIn = grandPerTick();
        grandBudgetOut = grandPerTick();
        // The parts hold no more than the bank may.
        share(parts, MachineRules.clamp(held(parts), grandCapacity()));

        // Every 20 ticks the bank evens out with the banks touching it.
        if (++bankClock >= 20) {
            bankClock = 0;
            // Receives the parts already gathered this tick, so its evening works on current
            // shares.
            bank(parts);
        }

        // One control for the whole bank, wherever it is read.
        for (QiBatteryBlockEntity stand : parts) stand.adoptRedstoneMode(redstoneMode());

        // m_6596_ is called on the home part only when the push moved something.
        if (running() && grandPush(parts)) m_6596_();
        grandIdle = MachineRules.quietAfter(grandReturnIn > 0 || grandReturnOut > 0, grandIdle);
        light(MachineRules.lit(grandIdle));
        // Chimes on what the parts hold against the bank's capacity.
        chime(held(parts), grandCapacity());
        return true;
    }

    /**
     * Evens charge with the Grand batteries touching this one, and now and then reads what the
     * whole bank of them holds and may hold.
     */
    private void bank(QiBatteryBlockEntity[] parts) {
        if (f_58857_ == null) return;

        // Each touching pair is evened once, by the battery at the lower position.
        Set<BlockPos> done = new HashSet<>();
        // A neighbour counts only if it is loaded, the same block, and a Grand part.
        for (int[] offset : FormationRules.bankNeighbours()) {
            BlockPos at = f_58858_.m_7918_(offset[0], offset[1], offset[2]);
            if (!f_58857_.m_46749_(at)
                    || !(f_58857_.m_7702_(at) instanceof QiBatteryBlockEntity other)
                    || !other.m_58900_().m_60713_(m_58900_().m_60734_())
                    || other.part() == 0) continue;
            QiBatteryBlockEntity home = other.grandFirst();
            // Skips a missing home, this bank itself, a home already evened this round, and any
            // home whose position is not above this one by compareTo, so only the lower home of a
            // pair does the evening.
            if (home == null || home == this || !done.add(home.f_58858_)
                    || home.f_58858_.compareTo(f_58858_) <= 0) continue;
            QiBatteryBlockEntity[] far = home.grandParts();
            if (far == null) continue;
            // FormationRules.bankEven returns the new totals for this bank and the other one,
            // which are then spread over each bank's parts.
            long[] even = FormationRules.bankEven(held(parts), held(far));
            share(parts, even[0]);
            share(far, even[1]);
        }

        // Then, at most every 20 ticks, walk the bank and note its totals in every home part.
        if (bankAt != Long.MIN_VALUE && f_58857_.m_46467_() - bankAt < 20) return;
        ArrayDeque<QiBatteryBlockEntity> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        List<QiBatteryBlockEntity> found = new ArrayList<>();
        queue.add(this);
        seen.add(f_58858_);
        // A breadth-first walk over home parts only, deduped by position and stopped after 4000
        // have been found.
        while (!queue.isEmpty() && found.size() < 4000) {
            QiBatteryBlockEntity at = queue.poll();
            found.add(at);
            for (int[] offset : FormationRules.bankNeighbours()) {
                BlockPos near = at.f_58858_.m_7918_(offset[0], offset[1], offset[2]);
                if (!f_58857_.m_46749_(near) || !(f_58857_.m_7702_(near) instanceof QiBatteryBlockEntity other)) continue;
                if (!other.m_58900_().m_60713_(m_58900_().m_60734_()) || other.part() == 0) continue;
                QiBatteryBlockEntity home = other.grandFirst();
                // Parts are reached through their home, so each bank enters the queue once
                // whichever of its parts touches the walk.
                if (home != null && seen.add(home.f_58858_)) queue.add(home);
            }
        }
        long[] stored = new long[found.size()];
        long[] capacity = new long[found.size()];
        for (int part = 0; part < found.size(); part++) {
            // Each bank adds what its loaded parts hold and its full Grand capacity.
            stored[part] = found.get(part).grandStored();
            capacity[part] = found.get(part).grandCapacity();
        }
        long energy = FormationRules.sum(stored);
        long room = FormationRules.sum(capacity);
        long now = f_58857_.m_46467_();
        for (QiBatteryBlockEntity part : found) {
            // Every home reached gets the same reading; a bank alone finds only itself and stores
            // 1, which bankHolder treats as no bank.
            part.bankBatteries = found.size();
            part.bankEnergy = energy;
            part.bankCapacity = room;
            part.bankAt = now;
        }
    }

    /** The home part holding the last bank reading, or null where this battery is in no bank. */
    private QiBatteryBlockEntity bankHolder() {
        QiBatteryBlockEntity home = grandFirst();
        // Only a home part whose last reading found more than one bank counts.
        return home != null && home.bankBatteries > 1 ? home : null;
    }

    /** Gives the bank's charge out to the machines along the front. */
    private boolean grandPush(QiBatteryBlockEntity[] parts) {
        if (f_58857_ == null || grandBudgetOut <= 0) return false;
        long total = held(parts);
        // Nothing is given from an empty bank or when the output budget is spent.
        if (total <= 0) return false;

        Direction front = GrandQiBattery.front(part());
        int face = front.m_122411_();
        List<MachineRules.Taker> takers = new ArrayList<>(4);
        for (int octant = 0; octant < 8; octant++) {
            // Only the octants whose front face gives are used; parts is indexed by octant 0 to 7
            // here.
            if (!FormationRules.grandGives(octant, face, face)) continue;
            BlockPos beside = parts[octant].m_58899_().m_121945_(front);
            if (!f_58857_.m_46749_(beside)) continue;
            BlockEntity taker = f_58857_.m_7702_(beside);
            if (taker == null) continue;
            IEnergyStorage storage = taker.getCapability(ForgeCapabilities.ENERGY, front.m_122424_()).orElse(null);
            if (storage == null || !storage.canReceive()) continue;
            // Each taker calls the neighbour's receiveEnergy for real; MachineRules.push splits
            // the total and the budget among them.
            takers.add(offer -> storage.receiveEnergy(offer, false));
        }
        if (takers.isEmpty()) return false;

        long given = MachineRules.push(total, grandBudgetOut, takers);
        if (given <= 0) return false;
        // The parts are read again, since the takers' calls ran in between; the floor keeps the
        // total at 0 or more.
        share(parts, Math.max(0, held(parts) - given));
        grandBudgetOut -= given;
        grandMovedOut += given;
        return true;
    }

    private MachineReadout grandReadout() {
        // In a bank, the charge and room shown are the bank's totals as last read; otherwise this battery's.
        return new MachineReadout(this::grandStatus,
                () -> bankHolder() == null ? grandStored() : bankHolder().bankEnergy,
                () -> bankHolder() == null ? grandCapacity() : bankHolder().bankCapacity,
                () -> bankHolder() == null ? 0L : bankHolder().bankBatteries,
                () -> 0L, () -> grandFigure(true), () -> grandFigure(false))
                .controls(this::redstoneMode, this::running, this::grandNextRedstoneMode);
    }

    /** The bank keeps one redstone mode: cycling from any part cycles them all. */
    private void grandNextRedstoneMode() {
        // Cycles this part's mode, then copies it to every part; with no parts only this one
        // changes until grandTick copies the home part's mode.
        nextRedstoneMode();
        QiBatteryBlockEntity[] parts = grandParts();
        if (parts == null) return;
        for (QiBatteryBlockEntity part : parts) part.adoptRedstoneMode(redstoneMode());
    }

    /** A part counts as powered when any other part of its Grand form is. */
    @Override
    protected boolean alsoPowered() {
        int part = part();
        // A single battery, or one with no f_58857_, gains no power from elsewhere.
        if (f_58857_ == null || part == 0) return false;
        BlockPos home = GrandQiBattery.corner(f_58858_, part);
        for (int octant = 0; octant < 8; octant++) {
            BlockPos at = GrandQiBattery.at(home, octant);
            // Checks the other seven octant positions, loaded ones only, with m_276867_.
            if (!at.equals(f_58858_) && f_58857_.m_46749_(at) && f_58857_.m_276867_(at)) return true;
        }
        return false;
    }

    @Override
    public boolean heard() {
        // A quiet battery never sings.
        if (quiet()) return false;
        // A Grand bank sings once, out of its home part.
        int part = part();
        // Single batteries and the home part sing; the other seven parts never do.
        return part == 0 || FormationRules.partOctant(part) == 0;
    }

    /**
     * Joins this battery to a forming bank: its part, its share of what the bank holds, the
     * redstone control the bank keeps from now on. Its capabilities are renewed so neighbours
     * see the Grand faces.
     */
    void joinGrand(int part, long share, int mode) {
        if (f_58857_ == null) return;
        // Keeps the battery's own mode only the first time, so joining again never overwrites the
        // saved one.
        if (ownMode < 0) ownMode = redstoneMode();
        // The given share is cut to this part's own capacity.
        energy = MachineRules.clamp(share, capacity());
        // Sets the part value and turns LIT off in one state change with flag 3, before the bank's
        // mode is adopted.
        f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(QiBatteryBlock.PART, part).m_61124_(FacingMachineBlock.LIT, false), 3);
        adoptRedstoneMode(mode);
        // Capabilities are renewed after the state change, so part() already reports the new value
        // when neighbours ask again.
        invalidateCaps();
        reviveCaps();
        m_6596_();
    }

    /** Leaves the bank and stands alone again, with its own redstone mode back. */
    void leaveGrand() {
        // Does nothing for a battery that already stands alone.
        if (f_58857_ == null || part() == 0) return;
        int mode = ownMode;
        ownMode = -1;
        f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(QiBatteryBlock.PART, 0)
                .m_61124_(FacingMachineBlock.LIT, false), 3);
        // The kept mode is put back only when one was saved.
        if (mode >= 0) adoptRedstoneMode(mode);
        invalidateCaps();
        // Fresh optionals are built after part() reads 0, so neighbours get the standalone faces
        // again.
        reviveCaps();
        m_6596_();
    }
}
