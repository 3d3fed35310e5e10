/*
 * Turns lava into stored Forge Energy and sends it out. Lava arrives by a bucket in the input slot
 * (emptied by pour), a bucket used on the block (interact puts it in that slot) or a fluid handler
 * fill. Each server tick, while running, pour, burn and push run in that order, so a bucket poured
 * this tick can burn at once and energy made this tick can leave at once. forgeEnergy and lava are
 * the shared state, bounded by buffer and tankSize, which GeneratorRules derives from the machine
 * grade. The side rules decide which capability each face exposes.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The lava heat engine. Lava goes in, by bucket or by fluid handler, and is
 * burned into Forge Energy up to what its grade can buffer.
 *
 * <p>It accepts no energy of its own: {@code canReceive} is false and
 * {@code receiveEnergy} always returns 0. Stored energy can be extracted, and
 * is pushed each tick into neighbours on its energy faces.
 */
public class LavaHeatEngineBlockEntity extends MachineBlockEntity {
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_LAVA = "Lava";
    static final String TAG_INPUT = "Input";
    static final String TAG_OUTPUT = "Output";

    // --- buffers ----------------------------------------------------------
    private long forgeEnergy;
    /**
     * Lava held, in millibuckets: pour adds 1000 per bucket and the readout divides by 1000 for
     * whole buckets.
     */
    private long lava;
    /** Ticks left before the light lets go. */
    private int quiet = 40;

    // --- ports ------------------------------------------------------------
    private final ItemStackHandler input = new ItemStackHandler(1) {
        // Only lava buckets go in, whether they come from automation or from interact.
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return stack.m_150930_(Items.f_42448_);
        }
        @Override protected void onContentsChanged(int slot) { m_6596_(); }
    };
    /** Takes the empty buckets back, and nothing else goes in it. */
    private final ItemStackHandler output = new ItemStackHandler(1) {
        // Rejecting everything blocks insertion from outside. pour still fills the slot through
        // setStackInSlot, which does not consult isItemValid.
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
        @Override protected void onContentsChanged(int slot) { m_6596_(); }
    };

    /** Hands out stored energy and accepts none. */
    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override public int receiveEnergy(int max, boolean simulate) { return 0; }
        @Override public int extractEnergy(int max, boolean simulate) {
            // Extraction obeys the same running gate as the tick, and each call is capped at
            // pushBudget.
            if (!running()) return 0;
            int out = MachineRules.pushed(forgeEnergy, Math.min(max, pushBudget()));
            if (!simulate && out > 0) {
                forgeEnergy -= out;
                m_6596_();
            }
            return out;
        }
        // The store is a long, so anything past Integer.MAX_VALUE is reported as Integer.MAX_VALUE
        // to fit the int API.
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, forgeEnergy); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, buffer()); }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return false; }
    };

    /** Accepts lava. Drains nothing. */
    private final IFluidHandler tank = new IFluidHandler() {
        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int tank) {
            return lava <= 0 ? FluidStack.EMPTY
                    : new FluidStack(Fluids.f_76195_, (int) Math.min(Integer.MAX_VALUE, lava));
        }
        @Override public int getTankCapacity(int tank) {
            return (int) Math.min(Integer.MAX_VALUE, tankSize());
        }
        @Override public boolean isFluidValid(int tank, FluidStack stack) {
            // Any non-empty fluid in the lava tag is accepted, while getFluidInTank always reports
            // the contents as lava.
            return stack != null && !stack.isEmpty() && stack.getFluid().m_205067_(FluidTags.f_13132_);
        }
        @Override public int fill(FluidStack stack, FluidAction action) {
            if (!isFluidValid(0, stack)) return 0;
            // GeneratorRules.lavaFilled decides how much fits from the offered amount, the current
            // level and the tank size. The result is clamped to int for the API, and a simulated
            // fill reports the amount without adding it.
            int taken = (int) Math.min(Integer.MAX_VALUE,
                    GeneratorRules.lavaFilled(stack.getAmount(), lava, tankSize()));
            if (taken > 0 && action.execute()) {
                lava += taken;
                m_6596_();
            }
            return taken;
        }
        @Override public FluidStack drain(FluidStack stack, FluidAction action) { return FluidStack.EMPTY; }
        @Override public FluidStack drain(int maxDrain, FluidAction action) { return FluidStack.EMPTY; }
    };

    /**
     * These are not final because reviveCaps replaces each one after invalidateCaps has
     * invalidated the old one.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<IFluidHandler> tankCap = LazyOptional.of(() -> tank);
    private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> input);
    private LazyOptional<IItemHandler> outputCap = LazyOptional.of(() -> output);

    public LavaHeatEngineBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechGenerators.LAVA_HEAT_ENGINE_TYPE.get(), pos, state);
    }

    @Override public String name() { return "lava_heat_engine"; }
    @Override public Component m_5446_() { return m_58900_().m_60734_().m_49954_(); }

    @Override protected MachineSides faces() {
        return new MachineSides(GeneratorRules::takesFuel, GeneratorRules::givesBuckets,
                null, GeneratorRules::givesEnergy);
    }
    @Override protected IItemHandler itemsOut() { return output; }

    public ItemStackHandler input() { return input; }
    public ItemStackHandler output() { return output; }

    // --- tier readings ----------------------------------------------------

    long buffer() { return GeneratorRules.lavaBufferAt(machineGrade()); }
    long tankSize() { return GeneratorRules.lavaTankAt(machineGrade()); }
    long pushBudget() { return GeneratorRules.lavaPushAt(machineGrade()); }

    long room() { return MachineRules.room(forgeEnergy, buffer()); }

    /** Energy made per tick right now. */
    long rate() {
        // Follows the same call chain as burn without changing any state, so the readout shows
        // what burn would make from the current lava and room.
        long fpb = GeneratorRules.lavaFePerBucketAt(machineGrade());
        return GeneratorRules.lavaEnergy(
                GeneratorRules.lavaBurned(lava, GeneratorRules.lavaPerTickAt(machineGrade()), fpb, room()),
                fpb);
    }

    int status() { return GeneratorRules.lavaStatus(lava, room()); }

    @Override public MachineReadout readout() {
        // Math.max(1L, 1000L) is always 1000, so 2500 lava reads as 2 whole buckets.
        return controlled(new MachineReadout(this::status,
                () -> forgeEnergy, this::buffer,
                () -> lava, this::tankSize,
                this::rate,
                // tank level in whole buckets
                () -> lava / Math.max(1L, 1000L)));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new LavaHeatEngineMenu(id, inventory, this);
    }

    // --- ticking ------------------------------------------------------------

    @Override public void serverTick() {
        // ticked records whether pour, burn or push changed anything, so the block is marked
        // changed at most once per tick.
        boolean ticked = false;
        long burned = 0L;

        // Nothing is poured, burned or pushed while the machine is not running.
        if (running()) {
            ticked = pour();
            burned = burn();
            // burn returns at least 1 once any lava burned, so a burn that made no energy still
            // counts as a change and keeps the light on.
            ticked |= burned > 0L;
            ticked |= push();
        }

        // This runs even when the machine is not running, passing false, so the light winds down
        // and lets go after burning stops.
        quiet = MachineRules.quietAfter(burned > 0L, quiet);
        light(MachineRules.lit(quiet));
        if (ticked) m_6596_();
        chime(forgeEnergy, buffer());
    }

    /** Empties a lava bucket, if there is room for the bucket and the lava. */
    boolean pour() {
        ItemStack stack = input.getStackInSlot(0);
        // Pours only a lava bucket, and only when GeneratorRules.takesBucket allows another bucket
        // into the tank.
        if (!stack.m_150930_(Items.f_42448_) || !GeneratorRules.takesBucket(lava, tankSize())) return false;

        ItemStack empty = new ItemStack(Items.f_42446_);
        ItemStack held = output.getStackInSlot(0);
        // The empty bucket must fit: the output slot is empty, or it holds empty buckets below
        // their stack limit; otherwise the lava bucket stays where it is. Example: 16 empty
        // buckets already held block pouring.
        if (!held.m_41619_() && (!held.m_150930_(Items.f_42446_) || held.m_41613_() >= held.m_41741_())) {
            return false;
        }

        // The whole input slot is cleared in exchange for one bucket's 1000 of lava.
        input.setStackInSlot(0, ItemStack.f_41583_);
        // Places either a fresh empty bucket or a copy of the held stack one larger.
        output.setStackInSlot(0, held.m_41619_() ? empty : held.m_255036_(held.m_41613_() + 1));
        lava += 1000L;
        return true;
    }

    /** Burns a tick of lava into energy. Returns what was made, at least 1 once anything burned. */
    long burn() {
        long fpb = GeneratorRules.lavaFePerBucketAt(machineGrade());
        long burned = GeneratorRules.lavaBurned(
                lava, GeneratorRules.lavaPerTickAt(machineGrade()), fpb, room());
        // A zero from lavaBurned returns 0 and leaves lava and energy untouched.
        if (burned <= 0L) return 0L;
        long made = GeneratorRules.lavaEnergy(burned, fpb);
        lava -= burned;
        // Energy is clamped to buffer even if made would overshoot it.
        forgeEnergy = MachineRules.clamp(forgeEnergy + made, buffer());
        return Math.max(1L, made);
    }

    /** Pushes stored energy into the neighbours on the energy faces. */
    boolean push() {
        // A null level, before the block is in a world, or nothing stored, means there is nothing
        // to push.
        if (f_58857_ == null || forgeEnergy <= 0) return false;
        List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            if (!givesEnergy(side)) continue;
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (neighbour == null) continue;
            // Asks the neighbour for energy on its face that touches this block, which is the
            // opposite of side.
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_())
                    .orElse(null);
            if (taker != null && taker.canReceive()) {
                takers.add(offered -> taker.receiveEnergy(offered, false));
            }
        }
        if (takers.isEmpty()) return false;
        // MachineRules.push hands stored energy to the takers within pushBudget, and the total it
        // returns is removed from the store here.
        long pushed = MachineRules.push(forgeEnergy, pushBudget(), takers);
        forgeEnergy -= pushed;
        return pushed > 0L;
    }

    // --- interaction --------------------------------------------------------

    @Override public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (held.m_150930_(Items.f_42448_)) {
            // Inserts a copy and compares counts: a smaller remainder means the slot took the
            // bucket, and the player's hand is set to that remainder.
            ItemStack one = input.insertItem(0, held.m_41777_(), false);
            if (one.m_41613_() < held.m_41613_()) {
                player.m_21008_(hand, one);
                say(player, "lava_heat_engine.took");
                m_6596_();
            } else {
                say(player, "lava_heat_engine.full");
            }
            return;
        }
        // Any other item only reports the stored energy and lava.
        say(player, "lava_heat_engine.stores", figure(forgeEnergy), figure(lava));
    }

    @Override protected ItemStackHandler[] held() { return new ItemStackHandler[] { input, output }; }

    /** Shows no gas; shows the lava tank on the faces that take lava. */
    @Override protected int fluidShows(boolean gas, Direction side) {
        return gas ? 0
                : FaceRules.show(GeneratorRules.takesLava(side), false);
    }

    // --- capabilities -------------------------------------------------------

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Each capability is offered only on the faces the side rules allow; every other face
        // falls through to the superclass.
        if (cap == ForgeCapabilities.ENERGY && givesEnergy(side)) return energyCap.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER && GeneratorRules.takesLava(side)) return tankCap.cast();
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            // If a face both takes and gives items, the input handler is the one returned.
            if (takesItems(side)) return inputCap.cast();
            if (givesItems(side)) return outputCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
        tankCap.invalidate();
        inputCap.invalidate();
        outputCap.invalidate();
    }

    /**
     * Rebuilt so that later getCapability calls hand out valid optionals after invalidateCaps.
     */
    @Override public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> energy);
        tankCap = LazyOptional.of(() -> tank);
        inputCap = LazyOptional.of(() -> input);
        outputCap = LazyOptional.of(() -> output);
    }

    // --- NBT -----------------------------------------------------------------

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128356_(TAG_LAVA, lava);
        tag.m_128365_(TAG_INPUT, input.serializeNBT());
        tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded amounts are clamped to non-negative, and a missing item tag leaves that slot as
        // it was.
        forgeEnergy = Math.max(0L, tag.m_128454_(TAG_FORGE_ENERGY));
        lava = Math.max(0L, tag.m_128454_(TAG_LAVA));
        if (tag.m_128441_(TAG_INPUT)) input.deserializeNBT(tag.m_128469_(TAG_INPUT));
        if (tag.m_128441_(TAG_OUTPUT)) output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
    }
}
