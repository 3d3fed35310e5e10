/*
 * Runs one valve block of a multiblock steam turbine. Every valve re-reads its formation through
 * Turbines.find on a clock, which tells it the lead position (first) and its outward face. Only
 * the valve whose own position equals first keeps the turbine's make-up, steam and energy. Each
 * tick that lead turns steam into energy, pushes energy out through the port valves, and drives
 * the rotor shafts' look. The other valves expose fluid or energy capabilities on their outward
 * face that forward to the lead through lead(). When the lead changes, adopt and handOver move
 * stored steam and energy between valves.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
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
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One valve of a formed spirit turbine. The lead valve — the one standing at the formation's first corner —
 * runs the turbine for all of them; every other valve routes its doors to the lead.
 */
public class TurbineValveBlockEntity extends BlockEntity implements MenuProvider, Heard {

    /**
     * NBT keys. Steam and the fluid id are written only together, and each key is written only
     * when its value is non-default.
     */
    public static final String TAG_STEAM = "Steam";
    public static final String TAG_STEAM_FLUID = "SteamFluid";
    public static final String TAG_ENERGY = "Energy";
    private static final String TAG_FIRST = "First";
    private static final String TAG_OUTWARD = "Outward";
    private static final String TAG_THROTTLE = "Throttle";

    /**
     * Position of the lead valve. Null means unformed, and getCapability then exposes nothing
     * extra.
     */
    private BlockPos first;
    /**
     * The face that capabilities are offered on and that ports push energy through.
     */
    private Direction outward;

    /**
     * Counted in the same units as FluidStack amounts, since fill adds them directly. Only the
     * lead keeps steam for long; other valves hold it until a lead adopts it.
     */
    private long steam;
    /**
     * Reset to this marker every time steam reaches zero, so a drained tank accepts any steam
     * fluid next.
     */
    private Fluid steamFluid = Fluids.f_76191_;
    private long energy;

    /**
     * Make-up fields, set only on the lead by read(). A non-lead read clears box and the lists.
     */
    private FormationRules.Box box;
    private int shafts;
    private int blades;
    private int coils;
    private int vents;
    private int valves;
    private long chamber;

    /**
     * Starts at 1, the same value for which read() returns early. faultX..faultZ hold the position
     * reported by the last failed find.
     */
    private int fault = 1;
    private int faultX;
    private int faultY;
    private int faultZ;

    /** This turbine's valves (incl. self), trimmed to real ones. */
    private final List<BlockPos> linked = new ArrayList<>();
    /** This turbine's standing shafts, tier 0 = lowest. */
    private final List<BlockPos> rotor = new ArrayList<>();

    /**
     * Starts at 20 so the first tick already reaches readEvery() (20 while unformed) and reads at
     * once.
     */
    private int clock = 20;
    private int stillTicks = 40;

    /**
     * Last tick's passed steam and made energy, shown in the readout.
     */
    private long flowLast;
    private long madeLast;

    /** The shared governor: stepped through any valve, read by the lead every tick. */
    private int throttle = 0;

    /** This port's spirit-energy run (spirit ports only). */
    private SpiritRun spiritRun;

    /** Set when the chunk holding this valve unloads, so removal then leaves the turbine standing. */
    private boolean unloaded;

    /** Last paced spin step, and the span (side) it was paced at — both {@code -1} = never paced. */
    private int spinLast = -1;
    private int spanLast = -1;

    public TurbineValveBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechFormations.TURBINE_VALVE_TYPE.get(), pos, state);
    }

    /** Whether this valve is standing in a formed cage. */
    public boolean formed() {
        // Only first is checked. A valve can stay formed while its lead is unloaded, in which case
        // lead() returns null.
        return first != null;
    }

    /** Whether this block is an energy port (plain or spirit). */
    public boolean port() {
        // Kinds 10 and 11 both count as ports; spiritPort below accepts only 11.
        return m_58900_().m_60734_() instanceof TurbinePart part
                && (part.turbineKind() == 10 || part.turbineKind() == 11);
    }

    /** Whether this block is a spirit port. */
    public boolean spiritPort() {
        return m_58900_().m_60734_() instanceof TurbinePart part
                && part.turbineKind() == 11;
    }

    /** The lead's throttle, or 0 when there is no lead. */
    public int throttle() {
        // The lead answers for itself without a world lookup. Any other valve reads the shared
        // value stored on the lead.
        final TurbineValveBlockEntity lead = leads() ? this : lead();
        return lead == null ? 0 : lead.throttle;
    }

    /** Steps the lead's throttle to its next setting. */
    public void turnThrottle() {
        final TurbineValveBlockEntity lead = leads() ? this : lead();
        if (lead == null) return;
        // Stored only on the lead and saved with it, so stepping through any valve changes the one
        // governor run() reads.
        lead.throttle = TurbineRules.nextThrottle(lead.throttle);
        lead.m_6596_();
    }

    /** Whether this valve leads its turbine. */
    public boolean leads() {
        return first != null && first.equals(f_58858_);
    }

    /** The lead valve of this valve's turbine, or null when nothing of a formed cage stands there. */
    TurbineValveBlockEntity lead() {
        // Null when there is no level, the valve is unformed, the first position is not loaded, or
        // the block there is not a valve that still leads.
        if (f_58857_ == null || first == null || !f_58857_.m_46749_(first)) return null;
        return f_58857_.m_7702_(first) instanceof TurbineValveBlockEntity valve && valve.leads() ? valve : null;
    }

    public long steamCapacity() {
        // chamber is set only by the lead's read, so this is the turbine's figure only when called
        // on the lead.
        return TurbineRules.steamHeld(chamber, MachineNumbers.turbineSteamPerBlock);
    }

    public long energyCapacity() {
        return TurbineRules.energyHeld(coils, MachineNumbers.turbineCoilEnergy);
    }

    public void serverTick() {
        if (f_58857_ == null || f_58857_.m_5776_()) return;

        // Every valve re-reads, not only the lead, so a non-lead still notices when the cage
        // breaks or its lead moves.
        if (++clock >= readEvery()) {
            clock = 0;
            read();
        }

        boolean working = false;
        // Energy is pushed every tick after run, even when nothing ran, so earlier energy keeps
        // draining to takers.
        if (leads()) {
            working = run();
            push();
        } else {
            // A non-lead valve runs nothing — zero its readout so no old numbers linger.
            flowLast = 0;
            madeLast = 0;
        }
        // On a non-lead this calls spin(false). Its rotor list is empty, so only its own WORKING
        // flag is cleared.
        signal(working);
    }

    /** The re-read period, sized off the volume of the lead's box. */
    int readEvery() {
        // A non-lead has no box of its own, so it borrows the lead's box to match the lead's
        // cadence. The fallback is 20 ticks.
        FormationRules.Box read = box;
        if (read == null && first != null) {
            final TurbineValveBlockEntity lead = lead();
            if (lead != null) read = lead.box;
        }
        return read == null ? 20 : TurbineRules.readTicks(read.volume(), 20);
    }

    /** The turbine's width along X. Zero when nothing is formed. */
    private int side() {
        return box == null ? 0 : box.sizeX();
    }

    /**
     * Re-reads the formation. Every valve learns its lead and outward face; only the lead takes on the
     * turbine's make-up.
     */
    void read() {
        if (f_58857_ == null) return;
        TurbineRules.Found found = Turbines.find(f_58857_, f_58858_);

        // A fault of 1 leaves every field, including the formation, as it was.
        if (found.fault() == 1) return;

        // An incomplete cage unforms the valve and records where find stopped, for the readout.
        if (!found.whole()) {
            unform();
            fault = found.fault();
            faultX = found.faultX();
            faultY = found.faultY();
            faultZ = found.faultZ();
            m_6596_();
            return;
        }

        BlockPos lead = new BlockPos(found.firstX(), found.firstY(), found.firstZ());
        Direction out = Direction.m_122378_(found.outX(), found.outY(), found.outZ());
        // If the lead or the face changed, an old lead first drops its turbine. Caps are then
        // refreshed so neighbours re-query the new face.
        if (!lead.equals(first) || out != outward) {
            // A lead that no longer leads drops its turbine.
            if (leads() && !lead.equals(f_58858_)) Turbines.fall(f_58857_, f_58858_);
            first = lead;
            outward = out;
            refresh();
        }
        fault = 0;

        // A non-lead keeps first and outward for routing but no machine data.
        if (!lead.equals(f_58858_)) {
            // A non-lead read is diagnostic only — its machine stays zeroed.
            box = null;
            linked.clear();
            rotor.clear();
            m_6596_();
            return;
        }

        TurbineRules.Turbine turbine = found.turbine();
        box = Turbines.box(found);
        shafts = turbine.shafts();
        coils = turbine.coils();
        vents = turbine.vents();
        valves = turbine.valves();
        // The chamber size used by steamCapacity, computed from the box width and the turbine's y.
        chamber = TurbineRules.chamberBlocks(box.sizeX(), turbine.y());
        gather(turbine);

        // New make-up, new paces — the next run re-paces the blades.
        spinLast = -1;
        spanLast = -1;

        // Steam and energy are merged from other valves before clamping, so totals above the new
        // capacities are cut off.
        adopt();
        steam = MachineRules.clamp(steam, steamCapacity());
        if (steam <= 0) steamFluid = Fluids.f_76191_;
        energy = MachineRules.clamp(energy, energyCapacity());

        // Runs only after the lead's own fields are set.
        Turbines.stand(f_58857_, f_58858_, box);
        m_6596_();
    }

    /** Collect this turbine's valves and shafts, and count the blades on each shaft from its blockstate. */
    private void gather(TurbineRules.Turbine turbine) {
        linked.clear();
        rotor.clear();
        if (f_58857_ == null || box == null) return;

        // Scans the whole box. Positions that place() classes as 2 and hold a valve entity are
        // linked, including this valve itself.
        for (int y = box.y(); y <= box.maxY(); y++)
            for (int z = box.z(); z <= box.maxZ(); z++)
                for (int x = box.x(); x <= box.maxX(); x++)
                    if (FormationRules.place(box, x, y, z) == 2) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (f_58857_.m_7702_(pos) instanceof TurbineValveBlockEntity) linked.add(pos);
                    }

        // One entry per shaft, stacked upward from one block above the box floor at the turbine's
        // x/z offset. Example: a box with floor at y=64 puts tier 0 at y=65 and tier 1 at y=66.
        int[] perShaft = new int[shafts];
        for (int i = 0; i < shafts; i++) {
            BlockPos pos = new BlockPos(box.x() + turbine.x(), box.y() + 1 + i, box.z() + turbine.z());
            rotor.add(pos);
            perShaft[i] = RotorShaftBlock.blades(f_58857_.m_8055_(pos));
        }
        blades = TurbineRules.blades(perShaft);
    }

    /** Steam and energy adoption from the turbine's other valves. */
    private void adopt() {
        if (f_58857_ == null) return;
        // Unloaded valves are skipped and keep their contents for a later read.
        for (BlockPos pos : linked) {
            if (pos.equals(f_58858_) || !f_58857_.m_46749_(pos)) continue;
            if (!(f_58857_.m_7702_(pos) instanceof TurbineValveBlockEntity other)) continue;
            // A turbine holds one steam: only a matching fluid is taken over.
            if (other.steam > 0 && (steam <= 0 || other.steamFluid == steamFluid)) {
                steam += other.steam;
                steamFluid = other.steamFluid;

                other.steam = 0;
                other.steamFluid = Fluids.f_76191_;
                other.m_6596_();
            }

            // Energy has no kind, so it is always merged.
            if (other.energy > 0) {
                energy += other.energy;
                other.energy = 0;
                other.m_6596_();
            }
        }
    }

    /** Hands the lead's steam and energy to the first other loaded valve of its turbine. */
    void handOver() {
        // Only the lead hands over. Everything goes to the first loaded other valve, and the
        // method returns after that one valve.
        if (f_58857_ == null || f_58857_.m_5776_() || !leads()) return;
        if (steam <= 0 && energy <= 0) return;
        for (BlockPos pos : linked) {
            if (pos.equals(f_58858_) || !f_58857_.m_46749_(pos)) continue;
            if (!(f_58857_.m_7702_(pos) instanceof TurbineValveBlockEntity other)) continue;
            // Steam moves only if the receiver is empty or holds the same fluid; otherwise it
            // stays on the lead. Energy always moves.
            if (steam > 0 && (other.steam <= 0 || other.steamFluid == steamFluid)) {
                other.steam += steam;
                other.steamFluid = steamFluid;
                steam = 0;
                steamFluid = Fluids.f_76191_;
            }
            other.energy += energy;
            energy = 0;
            other.m_6596_();
            m_6596_();
            return;
        }
    }

    /** Drop any formation this valve stands in. */
    void unform() {
        // fall and spin(false) run before rotor is cleared, since spin walks the rotor list to
        // stop the shafts.
        if (f_58857_ != null && !f_58857_.m_5776_() && leads()) {
            Turbines.fall(f_58857_, f_58858_);
            spin(false);
        }
        // refresh and the save flag run only when a formation was actually dropped.
        boolean was = first != null;
        first = null;
        outward = null;
        box = null;
        linked.clear();
        rotor.clear();
        flowLast = 0;
        madeLast = 0;
        if (was) {
            refresh();
            m_6596_();
        }
    }

    /** One tick of the turbine: turns steam into energy. Returns whether anything passed. */
    private boolean run() {
        int carried = TurbineRules.carried(blades, coils);
        int grade = Turbines.dilutedGrade(steamFluid);
        int worth = TurbineRules.worth(grade, Turbines.isSpiritSteam(steamFluid),
                MachineNumbers.turbineDilutedPercent);
        // The size bonus applies only when dilutedGrade returns a grade of 0 or more.
        if (grade >= 0) worth = TurbineRules.sizedWorth(worth, side(),
                MachineNumbers.turbineSizeBonusPercent);

        // The rotor's steam intake is set by blades, coils and width, then scaled by the throttle
        // setting.
        long turned = TurbineRules.throttled(
                TurbineRules.rotorFlow(carried, side(), MachineNumbers.turbineBladeFlow),
                throttle,
                MachineNumbers.turbineHalfPercent,
                MachineNumbers.turbineTricklePercent);
        // Flow is the smaller of what the vents release from the tank and what the rotor turns.
        long flow = Math.min(TurbineRules.flow(steam, vents, MachineNumbers.turbineVentFlow), turned);

        // Passed steam is fitted to the free energy room, so a full store takes no steam.
        long passed = TurbineRules.fitted(flow, carried, MachineNumbers.turbineFePerMb,
                worth, MachineRules.room(energy, energyCapacity()));
        long made = TurbineRules.output(passed, carried, MachineNumbers.turbineFePerMb, worth);
        // Steam that would produce no energy is not consumed.
        if (made <= 0) passed = 0;

        flowLast = passed;
        madeLast = made;
        // Paced every tick, so an idle tick still passes through pace's keep-last-speed rule.
        pace(TurbineRules.spinStep(passed, turned));

        if (passed <= 0) return false;

        steam -= passed;
        if (steam <= 0) {
            steam = 0;
            steamFluid = Fluids.f_76191_;
        }
        energy += made;
        m_6596_();
        return true;
    }

    /** Offer the stored energy to whatever takes power outside each port. */
    private void push() {
        // Only non-port valves are skipped here. The lead itself counts when it is a port.
        if (f_58857_ == null || energy <= 0) return;
        List<MachineRules.Taker> takers = new ArrayList<>();
        for (BlockPos pos : linked) {
            if (!f_58857_.m_46749_(pos)) continue;
            if (!(f_58857_.m_7702_(pos) instanceof TurbineValveBlockEntity valve) || !valve.port()) continue;
            Direction out = valve.outward;
            if (out == null) continue;
            BlockPos beside = pos.m_121945_(out);
            if (!f_58857_.m_46749_(beside)) continue;
            BlockEntity neighbour = f_58857_.m_7702_(beside);
            // Skips valve neighbours so the turbine's own valves never pass energy between each
            // other.
            if (neighbour instanceof TurbineValveBlockEntity) continue;

            // Spirit ports pay out through their own spirit run.
            if (valve.spiritPort()) {
                long fePerSe = Energies.forgeEnergyPerSpiritualEnergy;
                // Created lazily and kept on the port valve itself, so its state carries across
                // ticks.
                if (valve.spiritRun == null) valve.spiritRun = new SpiritRun();
                SpiritRun run = valve.spiritRun;
                takers.add(offered -> {
                    long se = TurbineRules.spiritOf(offered, fePerSe);
                    if (se <= 0) return 0;
                    long given = SpiritRun.give(f_58857_, pos, out, run, se, false, false);
                    // The FE reported back is the spirit actually given times the rate, capped to
                    // int. Example: at a rate of 10 FE per spirit, 9 spirit given reports 90 FE.
                    return (int) Math.min(Integer.MAX_VALUE, given * fePerSe);
                });
                continue;
            }

            // Only plain ports need a block entity beside them; spirit ports went through
            // SpiritRun above.
            if (neighbour == null) continue;

            // Asks the neighbour from its face that touches this port, the opposite of out.
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, out.m_122424_()).orElse(null);
            if (taker == null || !taker.canReceive()) continue;
            takers.add(offered -> taker.receiveEnergy(offered, false));
        }
        if (takers.isEmpty()) return;

        // The energy taken by the takers is subtracted once, here.
        long given = MachineRules.push(energy, energy, takers);
        if (given <= 0) return;
        energy -= given;
        m_6596_();
    }

    /** Retune the run's sound and the blades' spin from what this tick produced. */
    private void signal(boolean working) {
        // stillTicks smooths working/idle over ticks, so the shown state depends on recent history
        // as well as this tick.
        stillTicks = SoundRules.still(stillTicks, working);
        spin(leads() && SoundRules.shown(stillTicks));
    }

    /**
     * Keep every shaft of the rotor turning at the current step, each at its own blade reach; shafts are
     * only repainted when the step or the span changes.
     */
    private void pace(int step) {
        // A zero step with no earlier pace shows speed 1, since max(1, -1) = 1.
        if (f_58857_ == null || m_58901_() || rotor.isEmpty()) return;
        int side = side();
        // Idle keeps the last pace (at least 1).
        int shown = step > 0 ? step : Math.max(1, spinLast);
        // Shafts are repainted only when the speed or the box width changed.
        if (shown == spinLast && side == spanLast) return;
        spinLast = shown;
        spanLast = side;
        for (int i = 0; i < rotor.size(); i++) {
            BlockPos pos = rotor.get(i);
            if (!f_58857_.m_46749_(pos)) continue;
            if (!(f_58857_.m_7702_(pos) instanceof RotorShaftBlockEntity shaft)) continue;
            // Each tier gets its own reach from the width and its index.
            shaft.turn(shown, TurbineRules.bladeReach(side, i));
        }
    }

    /** Set every standing shaft's SPINNING state and this valve's WORKING flag. */
    private void spin(boolean turning) {
        // WORKING is written only when the state has that property, differs from the request, and
        // the block in the world is still a turbine valve.
        if (f_58857_ == null || m_58901_()) return;
        BlockState state = m_58900_();
        if (state.m_61138_(MachineBlock.WORKING)
                && state.m_61143_(MachineBlock.WORKING) != turning
                && f_58857_.m_8055_(f_58858_).m_60734_() instanceof TurbineValveBlock) {
            f_58857_.m_7731_(f_58858_, state.m_61124_(MachineBlock.WORKING, turning), 3);
        }
        for (BlockPos pos : rotor) {
            if (!f_58857_.m_46749_(pos)) continue;
            BlockState shaft = f_58857_.m_8055_(pos);
            if (!(shaft.m_60734_() instanceof RotorShaftBlock)) continue;
            // Shafts already in the requested SPINNING state are not rewritten.
            if (shaft.m_61143_(RotorShaftBlock.SPINNING) == turning) continue;
            f_58857_.m_7731_(pos, shaft.m_61124_(RotorShaftBlock.SPINNING, turning), 3);
        }
    }

    /** Fills the lead's steam tank, which holds one steam fluid at a time. */
    int fill(FluidStack offered, IFluidHandler.FluidAction action) {
        if (!leads() || offered == null || offered.isEmpty()) return 0;
        Fluid fluid = offered.getFluid();
        if (!Turbines.isSteam(fluid)) return 0;
        // One fluid at a time: a different steam is refused while any steam is held.
        if (steam > 0 && fluid != steamFluid) return 0;

        long room = MachineRules.room(steam, steamCapacity());
        // Example: 1000 offered with room for 300 takes 300. A simulated fill reports the same 300
        // without storing it.
        int taken = (int) Math.min(offered.getAmount(), Math.min(room, Integer.MAX_VALUE));
        if (taken > 0 && action.execute()) {
            steam += taken;
            steamFluid = fluid;
            m_6596_();
        }
        // Never negative, even if room came back below zero.
        return Math.max(0, taken);
    }

    /** Draw from the lead's energy for the turbine's doors. */
    int give(int asked, boolean simulate) {
        // Energy is drawn only from the lead's own store.
        if (!leads()) return 0;
        int given = MachineRules.pushed(energy, Math.max(0, asked));
        if (!simulate && given > 0) {
            energy -= given;
            m_6596_();
        }
        return given;
    }

    // A port's energy door: extract-only, backed by this valve's lead.
    private final IEnergyStorage door = new IEnergyStorage() {
        public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }
        public int extractEnergy(int maxExtract, boolean simulate) {
            TurbineValveBlockEntity lead = lead();
            return lead == null ? 0 : lead.give(maxExtract, simulate);
        }
        // Long totals are capped to fit the int API.
        public int getEnergyStored() { TurbineValveBlockEntity lead = lead(); return lead == null ? 0 : (int) Math.min(Integer.MAX_VALUE, lead.energy); }
        public int getMaxEnergyStored() { TurbineValveBlockEntity lead = lead(); return lead == null ? 0 : (int) Math.min(Integer.MAX_VALUE, lead.energyCapacity()); }
        public boolean canExtract() { return lead() != null; }
        public boolean canReceive() { return false; }
    };

    /**
     * A one-tank view of the lead's steam. Draining always returns empty, so steam only enters
     * here.
     */
    private final IFluidHandler inlet = new IFluidHandler() {
        public int getTanks() { return 1; }
        public FluidStack getFluidInTank(int tank) {
            TurbineValveBlockEntity lead = lead();
            if (lead == null || lead.steam <= 0 || lead.steamFluid == Fluids.f_76191_) return FluidStack.EMPTY;
            return new FluidStack(lead.steamFluid, (int) Math.min(Integer.MAX_VALUE, lead.steam));
        }
        public int getTankCapacity(int tank) { TurbineValveBlockEntity lead = lead(); return lead == null ? 0 : (int) Math.min(Integer.MAX_VALUE, lead.steamCapacity()); }
        // Checks only that the fluid is steam. fill() additionally refuses a fluid that differs
        // from the one held.
        public boolean isFluidValid(int tank, FluidStack stack) { return stack != null && Turbines.isSteam(stack.getFluid()); }
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            TurbineValveBlockEntity lead = lead();
            return lead == null ? 0 : lead.fill(resource, action);
        }
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) { return FluidStack.EMPTY; }
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) { return FluidStack.EMPTY; }
    };

    private LazyOptional<IEnergyStorage> doorCap = LazyOptional.of(() -> door);
    private LazyOptional<IFluidHandler> inletCap = LazyOptional.of(() -> inlet);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Extras are offered only while formed, and only on the outward face or with no side.
        // Ports give energy; all other valves give the steam inlet.
        if (first != null && (side == null || side == outward)) {
            if (port()) {
                if (cap == ForgeCapabilities.ENERGY) return doorCap.cast();
            } else if (cap == ForgeCapabilities.FLUID_HANDLER) {
                return inletCap.cast();
            }
        }
        return super.getCapability(cap, side);
    }

    /** Renew the capabilities and notify the neighbours after a reshape. */
    private void refresh() {
        // Invalidating ends the holders that neighbours cached; reviving makes new ones; the block
        // update makes neighbours look again.
        invalidateCaps();
        reviveCaps();
        if (f_58857_ != null) f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        doorCap.invalidate();
        inletCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A LazyOptional stays dead once invalidated, so fresh ones must replace them.
        doorCap = LazyOptional.of(() -> door);
        inletCap = LazyOptional.of(() -> inlet);
    }

    @Override
    public String name() {
        return "spirit_turbine";
    }

    @Override
    public boolean heard() {
        // Only the lead counts as heard, so one turbine is heard once however many valves it has.
        return leads();
    }

    /**
     * Resolves the lead on every call, so readout values follow the lead while this valve is open.
     * With no lead they read 0.
     */
    private long ofLead(ToLongFunction<TurbineValveBlockEntity> number) {
        final TurbineValveBlockEntity lead = leads() ? this : lead();
        return lead == null ? 0 : number.applyAsLong(lead);
    }

    /**
     * The supplier order fixes each value's index in the menu. The fault fields come from this
     * valve, not the lead, since a failed read never reaches a lead.
     */
    private final ContainerData readout = new FormationMenu.Readout(
            () -> ofLead(turbine -> turbine.steam),
            () -> ofLead(TurbineValveBlockEntity::steamCapacity),
            () -> ofLead(turbine -> turbine.flowLast),
            () -> ofLead(turbine -> turbine.madeLast),
            () -> ofLead(turbine -> turbine.energy),
            () -> ofLead(turbine -> turbine.blades),
            () -> ofLead(turbine -> turbine.coils),
            () -> ofLead(turbine -> turbine.vents),
            () -> ofLead(turbine -> turbine.box == null ? 0 : turbine.box.sizeX()),
            () -> ofLead(turbine -> turbine.box == null ? 0 : turbine.box.sizeY()),
            () -> ofLead(turbine -> turbine.box == null ? 0 : turbine.box.sizeZ()),
            () -> fault,
            () -> faultX,
            () -> faultY,
            () -> faultZ,
            () -> ofLead(TurbineValveBlockEntity::energyCapacity),
            () -> ofLead(turbine -> TurbineRules.carried(turbine.blades, turbine.coils)),
            () -> ofLead(turbine -> turbine.throttle));

    @Override
    public Component m_5446_() {
        return Component.m_237115_("container.teldavo_black_tech.spirit_turbine");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // The menu receives this valve's position and the readout above, so any valve opens the
        // same turbine view.
        return new FormationMenu(BlackTechFormations.SPIRIT_TURBINE_MENU.get(), id, "spirit_turbine",
                readout, ContainerLevelAccess.m_39289_(f_58857_, f_58858_), m_58900_().m_60734_());
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Steam is saved only with a registered fluid id, so a tank is never saved without its
        // fluid.
        if (steam > 0 && steamFluid != Fluids.f_76191_) {
            ResourceLocation id = ForgeRegistries.FLUIDS.getKey(steamFluid);
            if (id != null) {
                tag.m_128356_(TAG_STEAM, steam);
                tag.m_128359_(TAG_STEAM_FLUID, id.toString());
            }
        }
        if (energy > 0) tag.m_128356_(TAG_ENERGY, energy);
        if (throttle != 0) tag.m_128405_(TAG_THROTTLE, throttle);

        // Formation links are saved only as a pair.
        if (first != null && outward != null) {
            tag.m_128365_(TAG_FIRST, NbtUtils.m_129224_(first));
            tag.m_128405_(TAG_OUTWARD, outward.m_122411_());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        // The stored throttle passes through TurbineRules.throttle before use.
        throttle = TurbineRules.throttle(tag.m_128451_(TAG_THROTTLE));
        steam = Math.max(0, tag.m_128454_(TAG_STEAM));
        // An id that does not parse, or names no registered fluid, leaves the tank empty with
        // steam 0.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_(TAG_STEAM_FLUID));
        Fluid fluid = id == null ? null : ForgeRegistries.FLUIDS.getValue(id);
        steamFluid = fluid != null && steam > 0 ? fluid : Fluids.f_76191_;
        if (steamFluid == Fluids.f_76191_) steam = 0;
        energy = Math.max(0, tag.m_128454_(TAG_ENERGY));

        // Without both keys the valve loads unformed, and the next read forms it again.
        if (tag.m_128441_(TAG_FIRST) && tag.m_128441_(TAG_OUTWARD)) {
            first = NbtUtils.m_129239_(tag.m_128469_(TAG_FIRST));
            outward = Direction.m_122376_(tag.m_128451_(TAG_OUTWARD));
        } else {
            first = null;
            outward = null;
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        unloaded = true;
    }

    @Override
    public void m_7651_() {
        // A lead being removed drops its turbine.
        if (!unloaded && f_58857_ != null && !f_58857_.m_5776_() && leads()) Turbines.fall(f_58857_, f_58858_);
        super.m_7651_();
    }
}
