/*
 * Turns water into oxygen and hydrogen, using grade-scaled energy, with three GasStores and a
 * GasEnergy that all scale with machineGrade. Each serverTick runs energy.tick, then, while
 * running, tops water up from the input slot and from a source block below. It then applies one
 * OxygenRules.split step and pushes both gases out of the faces chosen relative to front(). Pipes
 * reach the stores through GasStore.Faces views that allow fill or drain per store, and
 * getCapability picks the view by side. splitLast, quiet and the store amounts feed the readout,
 * the light and the chime. The stores and slots are saved to and loaded from NBT.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Water Splitter. Splits water into oxygen and hydrogen. Water comes in from pipes, from a
 * water source block below, from a water bucket in the input slot, or by right-click with a
 * water bucket; empty buckets come out of the output slot.
 */
public class WaterSplitterBlockEntity extends MachineBlockEntity implements OxygenMachine {
    /**
     * Keys shared by the save and load methods below, so renaming one stops existing saved values
     * from loading.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy", TAG_WATER = "Water",
            TAG_OXYGEN = "Oxygen", TAG_HYDROGEN = "Hydrogen";
    static final String TAG_INPUT = "Input", TAG_OUTPUT = "Output";

    /**
     * Capacity and intake are given as suppliers of grade-scaled values; running and m_6596_ are
     * passed in alongside them.
     */
    private final GasEnergy energy = GasEnergy.taking(
            () -> OxygenRules.store(10000L, machineGrade()),
            () -> OxygenRules.speed(1000L, machineGrade()),
            this::running, this::m_6596_);
    /**
     * Hydrogen gets twice the base capacity of oxygen, which matches status wanting speed(20) of
     * hydrogen room against speed(10) of oxygen room. The first argument of each store (7, 1, 2)
     * is the same number that add and load pass for that store, so each pair must stay in step.
     */
    private final GasStore water = new GasStore(7, () -> OxygenRules.store(10000L, machineGrade()), this::m_6596_);
    private final GasStore oxygen = new GasStore(1, () -> OxygenRules.store(10000L, machineGrade()), this::m_6596_);
    private final GasStore hydrogen = new GasStore(2, () -> OxygenRules.store(20000L, machineGrade()),
            this::m_6596_);

    /**
     * True when the last serverTick converted any water; status reports it before every other
     * state.
     */
    private boolean splitLast;
    /**
     * Fed through MachineRules.quietAfter on every tick and read back by MachineRules.lit for the
     * light.
     */
    private int quiet = 40;

    /** Water-bucket slot. */
    private final ItemStackHandler input = new ItemStackHandler(1) {
        // Matches only one item, and the slot limit of 1 means each pour handles exactly one
        // bucket.
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return stack.m_150930_(Items.f_42447_);
        }
        @Override public int getSlotLimit(int slot) { return 1; }
        @Override protected void onContentsChanged(int slot) { WaterSplitterBlockEntity.this.m_6596_(); }
    };
    /** Empty buckets out. */
    private final ItemStackHandler output = new ItemStackHandler(1) {
        // Nothing can be inserted here through the handler; pour writes the slot with
        // setStackInSlot, which does not consult isItemValid.
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
        @Override protected void onContentsChanged(int slot) { WaterSplitterBlockEntity.this.m_6596_(); }
    };

    /**
     * The order here sets the index of each flag in the Faces arrays: 0 water, 1 oxygen, 2
     * hydrogen. As the javadoc on all shows, the first array marks stores that accept fluid and
     * the second marks stores that give it.
     */
    private final GasStore[] stores = { water, oxygen, hydrogen };
    private final GasStore.Faces inlet = new GasStore.Faces(stores,
            new boolean[] { true, false, false }, new boolean[] { false, false, false }, this::running);
    private final GasStore.Faces oxygenOut = new GasStore.Faces(stores,
            new boolean[] { false, false, false }, new boolean[] { false, true, false }, this::running);
    private final GasStore.Faces hydrogenOut = new GasStore.Faces(stores,
            new boolean[] { false, false, false }, new boolean[] { false, false, true }, this::running);
    /** Sideless access: water in, oxygen and hydrogen out. */
    private final GasStore.Faces all = new GasStore.Faces(stores,
            new boolean[] { true, false, false }, new boolean[] { false, true, true }, this::running);

    /**
     * Not final, because reviveCaps replaces each of these after invalidateCaps.
     */
    private LazyOptional<IFluidHandler> inletCap = LazyOptional.of(() -> inlet);
    private LazyOptional<IFluidHandler> oxygenCap = LazyOptional.of(() -> oxygenOut);
    private LazyOptional<IFluidHandler> hydrogenCap = LazyOptional.of(() -> hydrogenOut);
    private LazyOptional<IFluidHandler> allCap = LazyOptional.of(() -> all);
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> input);
    private LazyOptional<IItemHandler> outputCap = LazyOptional.of(() -> output);

    public WaterSplitterBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.SPLITTER.type(), pos, state);
    }

    @Override public String name() { return "water_splitter"; }

    @Override protected MachineSides faces() {
        // Three side predicates: only UP, only DOWN, and every side, with the fourth left null.
        return new MachineSides(side -> side == Direction.UP, side -> side == Direction.DOWN, side -> true, null);
    }

    @Override protected IItemHandler itemsOut() { return output; }

    public IItemHandler windowSlot() { return input; }

    public IItemHandler windowOutput() { return output; }

    /** Work first, then each refusal in turn. */
    int status() {
        int grade = machineGrade();
        if (splitLast) return 103;
        if (water.amount() < OxygenRules.speed(10L, grade)) return 104;
        if (oxygen.room() < OxygenRules.speed(10L, grade)
                || hydrogen.room() < OxygenRules.speed(20L, grade))
            return 106;
        return energy.energy() < OxygenRules.speed(100L, grade)
                ? 105 : 103;
    }

    /** Oxygen stored, or the power a split needs when short of it. */
    long figureA() {
        // This readout value changes meaning with status: at 105 it holds the energy one split
        // needs, otherwise the oxygen stored, so a reader must check status first.
        return status() == 105 ? OxygenRules.speed(100L, machineGrade()) : oxygen.amount();
    }

    @Override public MachineReadout readout() {
        // Passes suppliers rather than values, so the readout reads the stores live; controlled
        // wraps it.
        return controlled(new MachineReadout(this::status, energy::energy, energy::capacity,
                water::amount, water::capacity, this::figureA, hydrogen::amount));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.SPLITTER, id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Runs on every tick, before the running check, so it happens even while the machine is
        // stopped.
        energy.tick();
        boolean split = false;
        if (running()) {
            // Topping water up before the split lets a bucket poured or drawn this tick be split
            // in the same tick.
            pour();
            draw();
            // The four results are water spent, oxygen made, hydrogen made and energy used, as
            // applied below; a zero in tick[0] leaves every store untouched.
            long[] tick = OxygenRules.split(water.amount(), oxygen.room(), hydrogen.room(),
                    energy.energy(), machineGrade());
            if (tick[0] > 0) {
                water.spend(tick[0]);
                oxygen.add(1, tick[1]);
                hydrogen.add(2, tick[2]);
                energy.set(energy.energy() - tick[3]);
                split = true;
            }
            // Output faces are picked from the front's index with the same predicates
            // getCapability and fluidShows use, so pushing and piping agree on sides.
            Direction front = front();
            int facing = front.m_122411_();
            // Each gas gets its own push with this same budget value.
            long budget = OxygenRules.speed(1000L, machineGrade());
            oxygen.push(f_58857_, f_58858_, side -> OxygenRules.splitterGivesOxygen(side, facing), budget);
            hydrogen.push(f_58857_, f_58858_, side -> OxygenRules.splitterGivesHydrogen(side, facing), budget);
        }
        // Written on every tick, so a stopped machine reads false.
        splitLast = split;

        // Quiet, light and chime update even when not running.
        quiet = MachineRules.quietAfter(split, quiet);
        light(MachineRules.lit(quiet));
        chime(oxygen.amount(), oxygen.capacity());
    }

    /** One water bucket for one empty bucket. */
    void pour() {
        // Needs the accepted item in the input slot and at least 1000 of water room, because a
        // pour always adds exactly 1000.
        if (!input.getStackInSlot(0).m_150930_(Items.f_42447_) || water.room() < 1000L) return;
        ItemStack under = output.getStackInSlot(0);
        // The output must be empty, or hold a non-full stack of the returned item. Example: 15 of
        // 16 becomes 16, and at 16 pouring waits until the slot is emptied.
        if (!under.m_41619_() && (!under.m_150930_(Items.f_42446_) || under.m_41613_() >= under.m_41741_())) return;
        // Both setters fire onContentsChanged, which calls m_6596_.
        input.setStackInSlot(0, ItemStack.f_41583_);
        output.setStackInSlot(0, new ItemStack(Items.f_42446_, under.m_41619_() ? 1 : under.m_41613_() + 1));
        // The room check above guarantees this 1000 fits.
        water.add(7, 1000L);
    }

    /** Lift one bucket of water out of a water source block under the machine. */
    void draw() {
        // The level is null before placement. The 1000 room check comes before the pickup so the
        // world block is never taken without space for it.
        if (f_58857_ == null || water.room() < 1000L) return;
        BlockPos below = f_58858_.m_7495_();
        FluidState fluid = f_58857_.m_6425_(below);
        // The fluid below must pass both checks, one of them the water tag, before the block is
        // touched.
        if (!fluid.m_76170_() || !fluid.m_205070_(FluidTags.f_13131_)) return;
        BlockState state = f_58857_.m_8055_(below);
        if (!(state.m_60734_() instanceof BucketPickup pickup)) return;
        // An empty result means nothing was taken, so no water is credited.
        ItemStack drawn = pickup.m_142598_(f_58857_, below, state);
        if (drawn.m_41619_()) return;
        water.add(7, 1000L);
    }

    @Override public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // A held bucket adds 1000 and is swapped for the empty item, unless the player's f_35937_
        // ability flag is set.
        if (held.m_150930_(Items.f_42447_)) {
            if (water.room() < 1000L) {
                say(player, "water_splitter.no_room");
                return;
            }
            water.add(7, 1000L);
            if (!player.m_150110_().f_35937_) player.m_21008_(hand, new ItemStack(Items.f_42446_));
            say(player, "water_splitter.poured", figure(water.amount()));
            return;
        }
        // Any other held item only reports all four stores.
        say(player, "water_splitter.stores", figure(water.amount()), figure(oxygen.amount()),
                figure(hydrogen.amount()), figure(energy.energy()));
    }

    /**
     * Both item slots, input first.
     */
    @Override protected ItemStackHandler[] held() { return new ItemStackHandler[] { input, output }; }

    /** The splitter renders in both kinds -- what it gives in oxygen and hydrogen, what it
       takes in water. */
    @Override protected int fluidShows(boolean gas, Direction side) {
        // The gas view marks faces giving either gas, and the water view marks faces taking water.
        int face = OxygenMachine.face(side);
        int front = front().m_122411_();
        if (gas) {
            return FaceRules.show(false, OxygenRules.splitterGivesOxygen(face, front)
                    || OxygenRules.splitterGivesHydrogen(face, front));
        }
        return FaceRules.show(OxygenRules.splitterTakesWater(face, front), false);
    }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is checked first, then items. A side that both takes and gives items gets the
        // input handler, because that test comes first.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) return energyCap.cast();
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            if (takesItems(side)) return inputCap.cast();
            if (givesItems(side)) return outputCap.cast();
        }
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            // With no side, pipes get the combined view: water in, both gases out. A sided face is
            // tried as oxygen, then hydrogen, then water; if none matches, the request falls
            // through to super.
            if (side == null) return allCap.cast();
            int face = OxygenMachine.face(side);
            int front = front().m_122411_();
            if (OxygenRules.splitterGivesOxygen(face, front)) return oxygenCap.cast();
            if (OxygenRules.splitterGivesHydrogen(face, front)) return hydrogenCap.cast();
            if (OxygenRules.splitterTakesWater(face, front)) return inletCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override public void invalidateCaps() {
        super.invalidateCaps();
        // All seven are invalidated together; reviveCaps must rebuild each one, since an
        // invalidated LazyOptional stays invalid.
        inletCap.invalidate(); oxygenCap.invalidate(); hydrogenCap.invalidate(); allCap.invalidate();
        energyCap.invalidate(); inputCap.invalidate(); outputCap.invalidate();
    }

    @Override public void reviveCaps() {
        super.reviveCaps();
        inletCap = LazyOptional.of(() -> inlet);
        oxygenCap = LazyOptional.of(() -> oxygenOut);
        hydrogenCap = LazyOptional.of(() -> hydrogenOut);
        allCap = LazyOptional.of(() -> all);
        energyCap = LazyOptional.of(() -> energy);
        inputCap = LazyOptional.of(() -> input);
        outputCap = LazyOptional.of(() -> output);
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Store amounts are written only when positive. Loading reads a missing key as zero, so an
        // empty store round-trips to zero.
        if (energy.energy() > 0) tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
        if (water.amount() > 0) tag.m_128356_(TAG_WATER, water.amount());
        if (oxygen.amount() > 0) tag.m_128356_(TAG_OXYGEN, oxygen.amount());
        if (hydrogen.amount() > 0) tag.m_128356_(TAG_HYDROGEN, hydrogen.amount());
        tag.m_128365_(TAG_INPUT, input.serializeNBT());
        tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        water.load(7, tag.m_128454_(TAG_WATER));
        oxygen.load(1, tag.m_128454_(TAG_OXYGEN));
        hydrogen.load(2, tag.m_128454_(TAG_HYDROGEN));
        // The item slots load only when their key is present, so a tag without them leaves the
        // slots as they are.
        if (tag.m_128441_(TAG_INPUT)) input.deserializeNBT(tag.m_128469_(TAG_INPUT));
        if (tag.m_128441_(TAG_OUTPUT)) output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
    }
}
