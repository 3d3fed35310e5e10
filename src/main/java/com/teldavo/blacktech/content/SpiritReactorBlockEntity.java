/*
 * Runs a generator that refines stones from one slot into a stored spiritual-energy figure, burns
 * that figure into a forge-energy buffer while spending coolant, and offers the buffer to
 * neighbouring energy receivers. The coolant is either water or a fluid carrying the
 * ruined-coolant tag. Each server tick, serverTick calls takeStone, burn and push in that order
 * while the machine is running. The item, fluid and energy capabilities read and change the same
 * long fields as the tick, and call m_6596_ when they change them. Every limit comes from
 * ReactorRules at the current machineGrade, and saved values are clamped to those limits again on
 * load.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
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
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Spirit Reactor's innards. It keeps a store of spiritual energy refined from stones and
 * a tank of coolant, and burns the energy into the forge energy it gives out.
 *
 * <p>A stone goes in the top, coolant goes in any side but the top, and forge energy comes
 * out of the sides a generator gives energy on.
 */
public class SpiritReactorBlockEntity extends MachineBlockEntity {

    /**
     * Keys that m_183515_ writes and m_142466_ reads; renaming one means previously saved values
     * are no longer found under it.
     */
    static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_WATER = "Water";
    static final String TAG_RUINED = "Ruined";
    static final String TAG_RUINED_FLUID = "RuinedFluid";
    static final String TAG_HEAT_CARRIED = "HeatCarried";
    static final String TAG_STONES = "Stones";

    /** The fluids the reactor takes as ruined coolant. Any fluid carrying this tag counts. */
    public static final TagKey<Fluid> RUINED_COOLANTS =
            FluidTags.create(new ResourceLocation("teldavo_black_tech", "reactor_coolants"));

    /** 2 for ruined coolant, 1 for water, 0 for anything else. */
    public static int coolantKind(FluidStack stack) {
        // Null or empty stacks are settled here, before the fluid is ever inspected.
        if (stack == null || stack.isEmpty()) return 0;
        // The ruined tag is tested first, so a fluid carrying both tags counts as ruined coolant
        // (2), not water.
        if (stack.getFluid().m_205067_(RUINED_COOLANTS)) return 2;
        return stack.getFluid().m_205067_(FluidTags.f_13131_) ? 1 : 0;
    }

    /**
     * A null side is accepted along with the top, so an unsided query still reaches the stone
     * slot.
     */
    public static boolean takesStones(Direction side) {
        return side == null || side == Direction.UP;
    }

    /**
     * Null is accepted here too; every real side except UP takes coolant.
     */
    public static boolean takesCoolant(Direction side) {
        return side == null || side != Direction.UP;
    }

    /**
     * Bounded by ReactorRules.storeAt for the current grade; takeStone, burn and the loader all
     * clamp to it.
     */
    private long spiritualEnergy;
    /**
     * Bounded by ReactorRules.bufferAt; filled by burn and drained by push and by external
     * extractEnergy.
     */
    private long forgeEnergy;
    /**
     * Water and ruined coolant are kept as two separate amounts, each bounded by tankAt; coolant()
     * decides which one a burn draws from.
     */
    private long water;
    private long ruined;
    /** The registry name of the ruined coolant on board. */
    private String ruinedFluid = "";
    /** Heat carried over from one tick to the next. */
    private long carry;
    /** Ticks left before the machine shows unlit. */
    private int quiet = 40;

    /**
     * Holds one slot; isItemValid turns away anything StoneWorth does not call a stone, so
     * insertItem from any source leaves such stacks outside.
     */
    private final ItemStackHandler stones = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return StoneWorth.isStone(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            SpiritReactorBlockEntity.this.m_6596_();
        }
    };

    private final IEnergyStorage energy = new IEnergyStorage() {
        // Nothing puts charge in from outside.
        @Override public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // A reactor switched off gives nothing out.
            if (!running()) return 0;
            // The amount is capped by both the caller's maxExtract and the grade's push rate, and
            // MachineRules.pushed then weighs it against the buffer.
            int moved = MachineRules.pushed(forgeEnergy, Math.min(maxExtract, ReactorRules.pushAt(machineGrade())));
            // A simulated extraction reports the amount but leaves the buffer untouched.
            if (!simulate && moved > 0) {
                forgeEnergy -= moved;
                SpiritReactorBlockEntity.this.m_6596_();
            }
            return moved;
        }

        // The long buffer is clamped to int for the Forge API, so a buffer of 3,000,000,000
        // reports 2,147,483,647.
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, forgeEnergy); }

        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, ReactorRules.bufferAt(machineGrade())); }

        @Override public boolean canExtract() { return true; }

        @Override public boolean canReceive() { return false; }
    };

    private final IFluidHandler tank = new IFluidHandler() {
        @Override public int getTanks() { return 2; }

        @Override
        public FluidStack getFluidInTank(int which) {
            // Index 0 is the water tank; every other index reads the ruined tank.
            if (which == 0) {
                return water <= 0
                        ? FluidStack.EMPTY
                        : new FluidStack(Fluids.f_76193_, (int) Math.min(Integer.MAX_VALUE, water));
            }
            // The fluid is looked up from its stored name on every call, so if no fluid is found
            // the tank reads empty even while ruined is above zero.
            Fluid fluid = ruinedFluid();
            return ruined <= 0 || fluid == null
                    ? FluidStack.EMPTY
                    : new FluidStack(fluid, (int) Math.min(Integer.MAX_VALUE, ruined));
        }

        @Override
        public int getTankCapacity(int which) {
            return (int) Math.min(Integer.MAX_VALUE, ReactorRules.tankAt(machineGrade()));
        }

        @Override
        public boolean isFluidValid(int which, FluidStack stack) {
            int kind = coolantKind(stack);
            // Water is accepted only in tank 0 and ruined coolant only in tank 1.
            return which == 0 ? kind == 1 : kind == 2;
        }

        @Override
        public int fill(FluidStack stack, FluidAction action) {
            int kind = coolantKind(stack);
            if (kind == 0) return 0;
            long capacity = ReactorRules.tankAt(machineGrade());
            boolean ruinedTank = kind == 2;
            // The other tank's amount is passed in as well, so ReactorRules.filled can weigh both
            // tanks against the single capacity.
            long filled = ReactorRules.filled(stack.getAmount(),
                    ruinedTank ? ruined : water,
                    ruinedTank ? water : ruined,
                    capacity);
            // With a simulate action the fillable amount is still returned, but nothing is stored.
            if (filled > 0 && action.execute()) {
                if (ruinedTank) {
                    ruined += filled;
                    // Each ruined fill overwrites the stored name, so if two tagged fluids are
                    // filled one after the other, the whole amount is reported as the later one.
                    ResourceLocation id = ForgeRegistries.FLUIDS.getKey(stack.getFluid());
                    if (id != null) ruinedFluid = id.toString();
                } else {
                    water += filled;
                }
                SpiritReactorBlockEntity.this.m_6596_();
            }
            return (int) Math.min(Integer.MAX_VALUE, filled);
        }

        // Both drain methods always return empty, so coolant can never be pulled back out.
        @Override public FluidStack drain(FluidStack stack, FluidAction action) { return FluidStack.EMPTY; }

        @Override public FluidStack drain(int maxDrain, FluidAction action) { return FluidStack.EMPTY; }
    };

    /**
     * These are not final because reviveCaps replaces them after invalidateCaps has closed the old
     * ones.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<IFluidHandler> tankCap = LazyOptional.of(() -> tank);
    private LazyOptional<IItemHandler> stoneCap = LazyOptional.of(() -> stones);

    public SpiritReactorBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechGenerators.SPIRIT_REACTOR_TYPE.get(), pos, state);
    }

    @Override protected MachineSides faces() {
        // Stones enter only from the top, and energy faces follow GeneratorRules.givesEnergy.
        return new MachineSides(SpiritReactorBlockEntity::takesStones, null, null, GeneratorRules::givesEnergy);
    }

    public ItemStackHandler stones() { return stones; }

    // The kind and amount of coolant on board.

    int coolant() { return ReactorRules.coolantOf(water, ruined); }

    /**
     * Kind 2 reads the ruined tank; every other kind, including 0, reads water.
     */
    long coolantHeld() { return coolant() == 2 ? ruined : water; }

    /**
     * Free buffer space is divided by the forge-per-spiritual rate, giving the room in
     * spiritual-energy units; integer division rounds down.
     */
    long roomInSe() {
        return MachineRules.room(forgeEnergy, ReactorRules.bufferAt(machineGrade()))
                / Energies.Rules.rate(Energies.forgeEnergyPerSpiritualEnergy);
    }

    /**
     * Makes the same calculation as burn() but changes nothing, so status and the readout can show
     * what one tick would burn right now.
     */
    long burning() {
        int kind = coolant();
        long heat = ReactorRules.carried(
                coolantHeld(),
                ReactorRules.intakeAt(machineGrade()),
                kind,
                ReactorRules.clampCarry(carry, kind));
        return ReactorRules.burnt(spiritualEnergy, ReactorRules.ratingAt(machineGrade()), roomInSe(), heat);
    }

    /** What the reactor is doing, or why it is idle. */
    int status() {
        return ReactorRules.status(spiritualEnergy, coolant(), roomInSe(), burning());
    }

    @Override
    public MachineReadout readout() {
        // Each supplier reads the live fields whenever it is asked, so the readout follows the
        // machine without being rebuilt.
        return controlled(new MachineReadout(
                this::status,
                () -> spiritualEnergy, () -> ReactorRules.storeAt(machineGrade()),
                this::coolantHeld, () -> ReactorRules.tankAt(machineGrade()),
                () -> Energies.forgeEnergyOf(burning()), this::burning));
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new SpiritReactorMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        boolean changed = false;
        boolean burnt = false;
        // A machine switched off takes no stone, burns nothing and pushes nothing.
        if (running()) {
            // A stone is refined before the burn so its energy can burn in the same tick, and push
            // runs last so freshly made energy can leave at once.
            changed = takeStone();
            burnt = burn();
            changed |= burnt;
            changed |= push();
        }
        // The light fades a moment after the burning stops, rather than with it, so
        // an intermittent feed does not flick the model between textures tick by tick.
        quiet = MachineRules.quietAfter(burnt, quiet);
        light(MachineRules.lit(quiet));
        // m_6596_ is called once for the whole tick instead of once per step.
        if (changed) m_6596_();
        // chime runs on every tick, even while the machine is switched off.
        chime(forgeEnergy, ReactorRules.bufferAt(machineGrade()));
    }

    /** Refine the stone in the top slot into spiritual energy, if there is room and it is paying. */
    boolean takeStone() {
        ItemStack stack = stones.getStackInSlot(0);
        long qi = StoneWorth.qiOf(stack);
        // A non-stone or worthless stack leaves every store alone.
        if (qi <= 0) return false;
        long worth = MachineRules.stoneWorth(qi, Energies.qiPerSpiritualEnergy);
        // The stone stays in the slot unless MachineRules.takesStone accepts its worth against the
        // room left in the store.
        if (!MachineRules.takesStone(worth, MachineRules.room(spiritualEnergy, ReactorRules.storeAt(machineGrade()))))
            return false;
        // The stack is written back through setStackInSlot so the handler's change hook fires.
        stack.m_41774_(1);
        stones.setStackInSlot(0, stack);
        spiritualEnergy = MachineRules.clamp(spiritualEnergy + worth, ReactorRules.storeAt(machineGrade()));
        return true;
    }

    /** Burn spiritual energy into forge energy, as far as the store, the buffer and the coolant's heat allow. */
    boolean burn() {
        int kind = coolant();
        long held = coolantHeld();
        // The saved carry is clamped for the current coolant kind before use, so heat built up
        // under one coolant is bounded again when the kind changes.
        long before = ReactorRules.clampCarry(carry, kind);
        long heat = ReactorRules.carried(held, ReactorRules.intakeAt(machineGrade()), kind, before);
        long burnt = ReactorRules.burnt(spiritualEnergy, ReactorRules.ratingAt(machineGrade()), roomInSe(), heat);
        if (burnt <= 0) return false;
        // The spend is capped at the coolant held, so a tank can never go below zero here.
        long spent = Math.min(held, ReactorRules.spent(burnt, kind, before));
        carry = ReactorRules.carryAfter(burnt, kind, before);
        if (kind == 2) {
            ruined -= spent;
        } else {
            water -= spent;
        }
        // This check runs after every burn, so the ruined name is also cleared after a water burn
        // whenever the ruined tank is empty.
        if (ruined <= 0) ruinedFluid = "";
        spiritualEnergy -= burnt;
        forgeEnergy = MachineRules.clamp(forgeEnergy + Energies.forgeEnergyOf(burnt), ReactorRules.bufferAt(machineGrade()));
        return true;
    }

    /** Offer the buffered forge energy to the blocks on the faces a generator gives out of. */
    boolean push() {
        // With no level or an empty buffer there is nothing to offer.
        if (f_58857_ == null || forgeEnergy <= 0) return false;
        List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            if (!givesEnergy(side)) continue;
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (neighbour == null) continue;
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            // Each taker wraps a real, non-simulated receiveEnergy call, so whatever
            // MachineRules.push offers is committed at once.
            if (taker != null && taker.canReceive()) takers.add(offered -> taker.receiveEnergy(offered, false));
        }
        if (takers.isEmpty()) return false;
        long given = MachineRules.push(forgeEnergy, ReactorRules.pushAt(machineGrade()), takers);
        // Only the amount push reports as given is taken off; serverTick calls m_6596_ afterwards.
        forgeEnergy -= given;
        return given > 0;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (StoneWorth.isStone(held)) {
            int before = held.m_41613_();
            // A copy is inserted and the leftover goes back into the hand; holding 64 stones with
            // room for 10 leaves 54 in the hand, so taken is 10.
            ItemStack rest = stones.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, rest);
            int taken = before - rest.m_41613_();
            if (taken > 0) {
                // held still refers to the original stack, so its name can be read after the hand
                // has been replaced.
                say(player, "spirit_reactor.took", taken, held.m_41786_());
                m_6596_();
            } else {
                say(player, "spirit_reactor.full");
            }
            return;
        }
        // A tap with anything but a stone reads the stores.
        say(player, "spirit_reactor.stores",
                figure(spiritualEnergy), figure(forgeEnergy),
                figure(water), figure(ruined));
    }

    @Override protected ItemStackHandler[] held() { return new ItemStackHandler[] { stones }; }

    @Override protected int fluidShows(boolean gas, Direction side) {
        // No gas is ever shown; coolant shows on the sides that take it.
        return gas ? 0 : FaceRules.show(takesCoolant(side), false);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Each capability is given out only on the sides allowed for it; any other request falls
        // through to the superclass.
        if (cap == ForgeCapabilities.ENERGY && givesEnergy(side)) return energyCap.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER && takesCoolant(side)) return tankCap.cast();
        if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) return stoneCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating the lazy handles tells neighbours that hold them to drop their references.
        energyCap.invalidate();
        tankCap.invalidate();
        stoneCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> energy);
        tankCap = LazyOptional.of(() -> tank);
        stoneCap = LazyOptional.of(() -> stones);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128356_(TAG_WATER, water);
        tag.m_128356_(TAG_RUINED, ruined);
        tag.m_128359_(TAG_RUINED_FLUID, ruinedFluid);
        tag.m_128356_(TAG_HEAT_CARRIED, carry);
        tag.m_128365_(TAG_STONES, stones.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Each saved value is clamped to the current grade's limits; carry is only floored at
        // zero, because clampCarry needs the coolant kind at burn time.
        spiritualEnergy = MachineRules.clamp(tag.m_128454_(TAG_SPIRITUAL_ENERGY), ReactorRules.storeAt(machineGrade()));
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), ReactorRules.bufferAt(machineGrade()));
        water = MachineRules.clamp(tag.m_128454_(TAG_WATER), ReactorRules.tankAt(machineGrade()));
        ruined = MachineRules.clamp(tag.m_128454_(TAG_RUINED), ReactorRules.tankAt(machineGrade()));
        ruinedFluid = tag.m_128461_(TAG_RUINED_FLUID);
        carry = Math.max(0, tag.m_128454_(TAG_HEAT_CARRIED));
        // The slot is read only when the tag is present; otherwise it keeps its contents.
        if (tag.m_128441_(TAG_STONES)) stones.deserializeNBT(tag.m_128469_(TAG_STONES));
    }

    private Fluid ruinedFluid() {
        // If the stored string does not parse, null is returned and getFluidInTank treats the tank
        // as empty.
        ResourceLocation id = ResourceLocation.m_135820_(ruinedFluid);
        return id == null ? null : ForgeRegistries.FLUIDS.getValue(id);
    }

    @Override public String name() { return "spirit_reactor"; }
    @Override public Component m_5446_() { return m_58900_().m_60734_().m_49954_(); }
}
