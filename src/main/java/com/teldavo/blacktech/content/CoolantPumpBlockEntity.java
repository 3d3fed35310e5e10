/*
 * Runs a pump that, on each server tick while running, may draw one fluid source block from the
 * pond below and then passes held fluid into neighbouring fluid handlers on every face but the
 * floor. serverTick calls draw, which gates on PumpRules.draws before nearestSource flood-searches
 * the pond, and then push, which spends one per-tick budget across the faces. The energy and fluid
 * capabilities are inner handlers over the same forgeEnergy, coolant and coolantFluid fields that
 * the tick updates. Stored amounts are longs, saved under the TAG_ keys and clamped to the grade
 * on load.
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The coolant pump: it draws source blocks from the pond beneath it, paying
 * Forge Energy for each, and hands the fluid on to the fluid handlers beside
 * and above it.
 *
 * <p>Draws run on the grade's pace ({@link PumpRules#draws}); {@link #handed}
 * counts what was passed on each tick for the readout.
 */
public class CoolantPumpBlockEntity extends MachineBlockEntity {
    /**
     * NBT key for forgeEnergy, written and read as a long.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";

    /** Coolant held, in mB of {@link #coolantFluid}. */
    static final String TAG_COOLANT = "Coolant";

    /** The fluid held, by registry id. */
    static final String TAG_COOLANT_FLUID = "CoolantFluid";

    /** Forge Energy stored in raw FE — never truncated to client UI ints. */
    private long forgeEnergy;

    /** Coolant stored, in mB. */
    private long coolant;

    /**
     * Registry id of the held fluid as text. It is cleared whenever coolant reaches zero and
     * overwritten by each draw with the fluid actually taken.
     */
    private String coolantFluid = "";

    /** Whether a fluid source was in reach at all — the "find coolant" half of
     *  the status — distinct from a full tank, which is its own word. */
    private boolean found = true;

    /** Coolant handed out to neighbours this tick. */
    private long handed;

    /** Ticks since the pump last did anything worth the lamp. */
    private int quiet = 40;

    /**
     * Receive-only energy face: it accepts nothing while the machine is not running, and it never
     * gives energy back.
     */
    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (!running()) return 0;
            // The offer is capped three ways: by the caller's maxReceive, by the room
            // MachineRules.room reports against the grade's buffer, and by the grade's per-call
            // take. For example, an offer of 500 with room 200 and take 1000 accepts 200. The
            // Math.max keeps a negative room from becoming a negative acceptance.
            long room = MachineRules.room(forgeEnergy, PumpRules.bufferAt(machineGrade()));
            int taken = (int) Math.max(0, Math.min(
                    Math.min(maxReceive, room), PumpRules.takeAt(machineGrade())));
            if (!simulate && taken > 0) {
                forgeEnergy += taken;
                m_6596_();
            }
            return taken;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // The interface speaks int, so a long store above Integer.MAX_VALUE reports as
            // Integer.MAX_VALUE while the true amount stays in forgeEnergy.
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, PumpRules.bufferAt(machineGrade()));
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    /**
     * Single-tank, drain-only fluid face over coolant and coolantFluid. Because fill always
     * refuses, the tank only grows through draw.
     */
    private final IFluidHandler tank = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // The tank index is ignored, since there is only tank 0.
            return stackOf(coolant);
        }

        @Override
        public int getTankCapacity(int tank) {
            return (int) Math.min(Integer.MAX_VALUE, PumpRules.tankAt(machineGrade()));
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return false;                    // the face pumps, it is not fed
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            FluidStack held = stackOf(coolant);
            // A typed drain succeeds only for the fluid already held. It then defers to the amount
            // drain, so the running check and the bookkeeping live in one place.
            if (resource == null || resource.isEmpty() || held.isEmpty()
                    || !resource.isFluidEqual(held)) return FluidStack.EMPTY;
            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            if (!running()) return FluidStack.EMPTY;
            // The amount is clamped to between zero and what is held, so a negative request gives
            // nothing and an oversize one gives at most the whole tank.
            FluidStack given = stackOf(Math.max(0, Math.min(maxDrain, coolant)));
            if (given.isEmpty()) return given;
            if (action.execute()) {
                coolant -= given.getAmount();
                // Emptying the tank forgets the fluid id, so stackOf returns EMPTY and the next
                // source search sees an empty tank.
                if (coolant <= 0) coolantFluid = "";
                m_6596_();
            }
            return given;
        }
    };

    /**
     * Reassigned in reviveCaps after invalidateCaps, which is why neither optional is final.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    private LazyOptional<IFluidHandler> tankCap = LazyOptional.of(() -> tank);

    public CoolantPumpBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechGenerators.COOLANT_PUMP_TYPE.get(), pos, state);
    }

    /** Every face but the floor is open; a null side counts as open too. */
    public static boolean takesPower(Direction face) {
        // The same test picks the faces for the fluid capability, for push targets and for
        // fluidShows, not only for power.
        return face == null || face != Direction.DOWN;
    }

    @Override
    public String name() {
        return "coolant_pump";
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(null, null, CoolantPumpBlockEntity::takesPower, null);
    }

    // A malformed or empty id is just "no fluid yet".
    private Fluid fluid() {
        ResourceLocation id = ResourceLocation.m_135820_(coolantFluid);
        return id == null ? null : ForgeRegistries.FLUIDS.getValue(id);
    }

    private FluidStack stackOf(long amount) {
        Fluid fluid = fluid();
        // A non-positive amount or an unknown fluid yields EMPTY. Above Integer.MAX_VALUE the
        // stack is capped, because a FluidStack amount is an int.
        if (fluid == null || amount <= 0) return FluidStack.EMPTY;
        return new FluidStack(fluid, (int) Math.min(Integer.MAX_VALUE, amount));
    }

    /** The held fluid's coolant kind, as the reactor grades it. */
    int coolantKind() {
        // Grades a nominal 1000 mB of the held fluid; with an empty tank the reactor is asked
        // about FluidStack.EMPTY.
        return SpiritReactorBlockEntity.coolantKind(stackOf(1000));
    }

    int status() {
        return PumpRules.status(forgeEnergy, found, coolant, PumpRules.tankAt(machineGrade()));
    }

    @Override
    public MachineReadout readout() {
        // Each value is a supplier, so the screen follows the live fields. handed shows only the
        // latest tick's hand-out, because serverTick zeroes it first.
        return controlled(new MachineReadout(
                this::status,
                () -> forgeEnergy,
                () -> PumpRules.bufferAt(machineGrade()),
                () -> coolant,
                () -> PumpRules.tankAt(machineGrade()),
                () -> PumpRules.kelvin(coolantKind()),
                () -> handed));
    }

    public AbstractContainerMenu m_7208_(int windowId, Inventory inventory, Player player) {
        return new CoolantPumpMenu(windowId, inventory, this);
    }

    @Override
    public void serverTick() {
        boolean changed = false;
        boolean drew = false;
        // Zeroed on every tick, even when the pump is stopped, so the readout never shows a stale
        // hand-out.
        handed = 0;
        if (running()) {
            // Drawing comes before pushing so that fluid taken this tick can be passed on in the
            // same tick.
            drew = draw();
            changed = drew;
            // The compound assignment always calls push, whatever draw returned.
            changed |= push();
        }
        // Activity means a draw or any hand-out; MachineRules.quietAfter turns that into the
        // counter the lamp reads.
        quiet = MachineRules.quietAfter(drew || handed > 0, quiet);
        light(MachineRules.lit(quiet));
        if (changed) m_6596_();
    }

    /**
     * Draws one source block into the tank.
     *
     * <p>The source found is <b>consumed</b> (replaced with air) and its
     * 1000 mB cost 1000 Forge Energy.
     */
    boolean draw() {
        if (f_58857_ == null) return false;
        // Pace, room and energy are checked before the costlier scan.
        if (!PumpRules.draws(
                f_58857_.m_46467_(), PumpRules.paceAt(machineGrade()), coolant, PumpRules.tankAt(machineGrade()), forgeEnergy)) return false;
        BlockPos source = nearestSource();
        // found changes only once the pace gate has passed, so between draws it keeps the last
        // scan's answer.
        found = source != null;
        if (source == null) return false;
        net.minecraft.world.level.material.FluidState picked = f_58857_
                .m_6425_(source);
        // Take whatever fluid the source holds.
        ResourceLocation id = ForgeRegistries.FLUIDS.getKey(picked.m_76152_());
        // An unregistered fluid aborts before the block is touched, so nothing is consumed or paid
        // for.
        if (id == null) return false;
        f_58857_.m_7731_(source, Blocks.f_50016_.m_49966_(), 3);
        // The id is overwritten with the fluid actually taken. Whether a different fluid may enter
        // a non-empty tank was already decided by PumpRules.takes during the search.
        coolantFluid = id.toString();
        coolant += 1000L;
        // The flat 1000 FE charge follows the pace gate, which has already been given forgeEnergy
        // to check.
        forgeEnergy -= 1000L;
        return true;
    }

    /**
     * The nearest source block the pump may take, or null.
     *
     * <p>Flood-searches the fluid directly below the pump, within
     * {@link PumpRules#within} range and over at most a thousand blocks, and
     * returns the first source of that fluid that {@link PumpRules#takes}
     * allows.
     */
    BlockPos nearestSource() {
        if (f_58857_ == null) return null;
        // The search is seeded only from the block directly below, so a pump with no fluid beneath
        // it finds nothing even if a pond lies beside it.
        BlockPos start = f_58858_.m_7495_();
        net.minecraft.world.level.material.FluidState star = f_58857_
                .m_6425_(start);
        if (star.m_76178_()) return null;          // nothing below the pump
        net.minecraft.world.level.material.Fluid water = star.m_76152_();
        // A flowing block below is graded as its source fluid through sourceOf, so standing over a
        // current still identifies the pond's kind. A kind of 0 means the reactor does not rate
        // the fluid as coolant.
        int carried = SpiritReactorBlockEntity.coolantKind(
                new FluidStack(star.m_76170_()
                        ? water
                        : sourceOf(water),
                        1000));
        if (carried == 0) return null;             // not a fluid the pump carries at all
        net.minecraft.world.level.material.Fluid wanted = fluid();
        // Breadth-first order means the first acceptable source found is among the fewest steps
        // from the start.
        java.util.ArrayDeque<BlockPos> frontier = new java.util.ArrayDeque<>();
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        frontier.add(start);
        seen.add(start);
        // seen counts every position queued, not just those visited, so the search stops once just
        // over a thousand distinct positions have been queued.
        while (!frontier.isEmpty() && seen.size() <= 1000) {
            BlockPos spot = frontier.poll();
            net.minecraft.world.level.material.FluidState here = f_58857_
                    .m_6425_(spot);
            // Dry spots, or spots whose fluid fails m_6212_ against the pond's fluid, are skipped
            // without queuing their neighbours. This keeps the flood inside connected fluid of the
            // pond's kind.
            if (here.m_76178_()
                    || !here.m_76152_().m_6212_(water)) continue;
            // A source block of the pond's fluid that the pump may take.
            if (here.m_76170_()
                    && f_58857_.m_8055_(spot)
                            .m_60734_() instanceof
                            net.minecraft.world.level.block.LiquidBlock
                    && PumpRules.takes(coolant <= 0,
                            wanted != null && wanted == here.m_76152_(), carried)) return spot;
            // Flowing blocks and rejected sources still get expanded, so the flood can cross them
            // to reach sources beyond.
            for (Direction dir : Direction.values()) {
                BlockPos nbr = spot.m_121945_(dir);
                // Offsets are measured from the pump, not from the start block, so
                // PumpRules.within bounds a region around the pump.
                int dx = nbr.m_123341_() - f_58858_.m_123341_();
                int dy = nbr.m_123342_() - f_58858_.m_123342_();
                int dz = nbr.m_123343_() - f_58858_.m_123343_();
                // seen.add returns false for a repeat, so each position is queued at most once.
                if (PumpRules.within(dx, dy, dz) && seen.add(nbr)) frontier.add(nbr);
            }
        }
        return null;
    }

    private static net.minecraft.world.level.material.Fluid sourceOf(net.minecraft.world.level.material.Fluid fluid) {
        // A flowing fluid maps to the fluid m_5613_ returns; any other fluid is returned as it is.
        return fluid instanceof net.minecraft.world.level.material.FlowingFluid
                ? ((net.minecraft.world.level.material.FlowingFluid) fluid).m_5613_()
                : fluid;
    }

    /** Offers the held coolant to the fluid handlers on every face but the
     *  floor, up to the grade's push budget per tick. */
    boolean push() {
        if (f_58857_ == null || coolant <= 0) return false;
        // One budget is shared by all faces in Direction.values() order, so an earlier face can
        // take the whole budget before later ones are offered any.
        long budget = PumpRules.pushAt(machineGrade());
        boolean changed = false;
        for (Direction side : Direction.values()) {
            if (!takesPower(side)) continue;
            if (budget <= 0 || coolant <= 0) break;
            BlockEntity be = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (be == null) continue;
            IFluidHandler out = be.getCapability(ForgeCapabilities.FLUID_HANDLER, side.m_122424_()).orElse(null);
            if (out == null) continue;
            // Each offer is the smaller of the remaining budget and the remaining tank; for
            // example, a budget of 500 with 300 held offers 300.
            FluidStack offer = stackOf(Math.min(budget, coolant));
            if (offer.isEmpty()) break;
            // Filled with EXECUTE and no simulation first; whatever amount the neighbour reports
            // as taken is what leaves the tank.
            int taken = out.fill(offer, IFluidHandler.FluidAction.EXECUTE);
            if (taken > 0) {
                coolant -= taken;
                budget -= taken;
                handed += taken;
                changed = true;
            }
        }
        // A fully drained tank forgets its fluid, just as drain does.
        if (coolant <= 0) coolantFluid = "";
        return changed;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "coolant_pump.stores", figure(forgeEnergy),
                figure(coolant), PumpRules.kelvin(coolantKind()));
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[0];     // a pump has no item side
    }

    @Override
    protected int fluidShows(boolean gas, Direction face) {
        // Gas never shows on any face, and the liquid shows only where takesPower allows, so never
        // on the floor.
        return gas ? 0 : FaceRules.show(false, takesPower(face));
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy sides come from takesEnergy and the fluid side from takesPower, so a null side
        // also gets the tank. Other requests fall through to the base.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) return energyCap.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER && takesPower(side)) return tankCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // An invalidated LazyOptional stays invalid, so reviveCaps must build fresh ones.
        energyCap.invalidate();
        tankCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> energy);
        tankCap = LazyOptional.of(() -> tank);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128356_(TAG_COOLANT, coolant);
        tag.m_128359_(TAG_COOLANT_FLUID, coolantFluid);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clamping runs after the base has loaded, so a store saved larger than the grade's buffer
        // or tank is trimmed to fit.
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), PumpRules.bufferAt(machineGrade()));
        coolant = MachineRules.clamp(tag.m_128454_(TAG_COOLANT), PumpRules.tankAt(machineGrade()));
        coolantFluid = tag.m_128461_(TAG_COOLANT_FLUID);
    }
}
