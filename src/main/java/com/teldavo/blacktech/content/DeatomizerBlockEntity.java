/*
 * Runs a machine that takes one item at a time from a single input slot, spends energy on each
 * tick of work, and after a grade-dependent number of ticks removes one item and adds the atoms it
 * yields to an internal count. Each server tick first moves stored atoms out as oxygen atom items
 * into the single output slot, and only then does one tick of work, so room freed in the store can
 * be used in the same tick. The input, the output and the energy are exposed per side through
 * capabilities, and the same fields feed the readout, the menu and the saved tag. Grade-scaled
 * limits come from OxygenRules on every call, so a grade change applies at once.
 */
package com.teldavo.blacktech.content;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Takes items apart into oxygen atoms, keeps the atoms in a store, and moves them out as oxygen atom items.
 */
public class DeatomizerBlockEntity extends MachineBlockEntity implements OxygenMachine {
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_PROGRESS = "Progress";
    static final String TAG_ATOMS = "Atoms";
    static final String TAG_INPUT = "Input";
    static final String TAG_OUTPUT = "Output";

    /**
     * Capacity and per-tick intake are both suppliers, so they follow machineGrade() each time
     * they are read. running and m_6596_ are handed on as callbacks.
     */
    private final GasEnergy energy = GasEnergy.taking(
            () -> OxygenRules.store(10000L, machineGrade()),
            () -> OxygenRules.speed(1000L, machineGrade()), this::running, this::m_6596_);

    /**
     * Ticks of work done on the current piece. It resets to 0 when a piece finishes or when the
     * input yields nothing.
     */
    private int progress;
    /**
     * Atoms taken apart but not yet moved to the output slot. Loading clamps it to at least 0.
     */
    private long atoms;
    /**
     * Whether the last tick did work. status() reports 119 from this before any other check.
     */
    private boolean workedLast;
    /**
     * Passed through MachineRules.quietAfter on every tick, and its value picks the light through
     * MachineRules.lit.
     */
    private int quiet = 40;

    private final ItemStackHandler input = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only stacks that yield atoms may be inserted, so the input never holds an item that
            // work() would refuse at insertion time.
            return atomsOf(stack) > 0;
        }

        @Override
        protected void onContentsChanged(int slot) {
            DeatomizerBlockEntity.this.m_6596_();
        }
    };

    private final ItemStackHandler output = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Nothing may be inserted from outside. emptyAtoms fills the slot through
            // setStackInSlot, which does not consult this check.
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            DeatomizerBlockEntity.this.m_6596_();
        }
    };

    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> input);
    private LazyOptional<IItemHandler> outputCap = LazyOptional.of(() -> output);

    public DeatomizerBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.DEATOMIZER.type(), pos, state);
    }

    @Override
    public String name() {
        return "deatomizer";
    }

    /** How many oxygen atoms taking one of the stack's items apart yields, judged by its item id and tags. */
    public static long atomsOf(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        // The registry key may be null, and the null is passed on to OxygenRules.atomsOf rather
        // than being turned into zero here.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        Set<String> tags = new HashSet<>();
        stack.m_204131_().forEach(tag -> tags.add(tag.f_203868_().toString()));
        // For block items the block's tags are gathered into the same set, so a tag found on both
        // item and block counts once.
        if (stack.m_41720_() instanceof BlockItem block) {
            block.m_40614_().m_49966_().m_204343_().forEach(tag -> tags.add(tag.f_203868_().toString()));
        }
        return OxygenRules.atomsOf(id == null ? null : id.toString(), tags);
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(side -> side == Direction.UP, side -> side == Direction.DOWN, side -> side != Direction.UP && side != Direction.DOWN, null);
    }

    @Override
    protected IItemHandler itemsOut() {
        return output;
    }

    @Override
    public IItemHandler windowSlot() {
        return input;
    }

    @Override
    public IItemHandler windowOutput() {
        return output;
    }

    /**
     * Room left in the store. Its size is 2000 scaled by grade, not the 10000 base used for energy
     * capacity.
     */
    long atomRoom() {
        return MachineRules.room(atoms, OxygenRules.store(2000L, machineGrade()));
    }

    int needed() {
        return OxygenRules.ticks(200, machineGrade());
    }

    /** Readout status code: 119 working, 120 nothing to take apart, 106 atom store full, 105 short of energy. */
    int status() {
        // The checks run in a fixed order: a tick that worked wins, then an empty or yieldless
        // input, then a store too full for one whole piece, then energy below one tick's cost.
        long piece = atomsOf(input.getStackInSlot(0));
        if (workedLast) {
            return 119;
        }
        if (piece <= 0) {
            return 120;
        }
        if (atomRoom() < piece) {
            return 106;
        }
        if (energy.energy() < OxygenRules.speed(100L, machineGrade())) {
            return 105;
        }
        return 119;
    }

    /** Figure A: the energy a tick of work needs when short of energy, otherwise the atoms the piece yields. */
    long figureA() {
        // This calls status() again, which repeats the yield lookup. At 105 the figure is the
        // per-tick cost; at any other code it is the piece's yield, which is 0 when the input is
        // empty.
        if (status() == 105) {
            return OxygenRules.speed(100L, machineGrade());
        }
        return atomsOf(input.getStackInSlot(0));
    }

    @Override
    public MachineReadout readout() {
        // Every figure is a supplier, so the readout sees live state. The last one packs the ticks
        // left together with the atom count.
        return controlled(new MachineReadout(this::status, energy::energy, energy::capacity, () -> progress,
                this::needed, this::figureA,
                () -> OxygenRules.pack(MachineRules.ticksLeft(progress, needed()), atoms)));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.DEATOMIZER, id, inventory, this);
    }

    @Override
    public void serverTick() {
        energy.tick();
        boolean worked = false;
        // When the machine is not running, energy still ticks but no atoms move and worked stays
        // false, so quietAfter counts it as an idle tick.
        if (running()) {
            // Emptying comes first so that a store filled by a finished piece does not block the
            // next tick's work.
            emptyAtoms();
            worked = work();
        }
        workedLast = worked;
        quiet = MachineRules.quietAfter(worked, quiet);
        light(MachineRules.lit(quiet));
        chime(atoms, OxygenRules.store(2000L, machineGrade()));
    }

    void emptyAtoms() {
        if (atoms <= 0) {
            return;
        }
        ItemStack held = output.getStackInSlot(0);
        // Room is 64 for an empty slot, otherwise the held stack's max size minus its count. For
        // example, 60 atom items held with a max of 64 leaves room 4.
        int room = held.m_41619_() ? 64 : held.m_41741_() - held.m_41613_();
        // Any other item in the output slot blocks emptying completely.
        if (!held.m_41619_() && !held.m_150930_(BlackTechOxygen.OXYGEN_ATOMS.get())) {
            return;
        }
        // This moves the smaller of room and atoms. For example, room 4 with 150 atoms moves 4 and
        // leaves 146. The cast to int is bounded by room.
        int moved = (int) Math.min(room, atoms);
        if (moved <= 0) {
            return;
        }
        output.setStackInSlot(0, new ItemStack(BlackTechOxygen.OXYGEN_ATOMS.get(), (held.m_41619_() ? 0 : held.m_41613_()) + moved));
        atoms -= moved;
        m_6596_();
    }

    boolean work() {
        ItemStack piece = input.getStackInSlot(0);
        long made = atomsOf(piece);
        // One tick of work always costs the grade-scaled speed of 100, whatever the piece is.
        long cost = OxygenRules.speed(100L, machineGrade());
        if (made <= 0) {
            // An empty or yieldless input throws away partial progress, so removing the piece
            // midway loses the ticks already spent.
            if (progress != 0) {
                progress = 0;
                m_6596_();
            }
            return false;
        }
        // Waiting for room or energy returns false without touching progress, so a stalled piece
        // resumes where it stopped. The store must have room for a piece's whole yield before any
        // tick on it begins.
        if (atomRoom() < made || energy.energy() < cost) {
            return false;
        }
        energy.set(energy.energy() - cost);
        // Energy is spent on every tick, but the piece is consumed only on the tick where progress
        // reaches needed(). With needed() at 200, ticks 1 to 199 only spend energy; tick 200
        // shrinks the stack by one, adds its yield and resets progress.
        if (++progress >= needed()) {
            piece.m_41774_(1);
            // The shrunk stack is put back through setStackInSlot, so the input's change callback
            // fires.
            input.setStackInSlot(0, piece);
            atoms += made;
            progress = 0;
        }
        m_6596_();
        return true;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "deatomizer.stores", figure(atoms), figure(energy.energy()));
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[]{input, output};
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is offered only on sides that takesEnergy accepts. For items, takesItems is
        // checked first, so a side that both takes and gives sees only the input handler.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
            return energyCap.cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            if (takesItems(side)) {
                return inputCap.cast();
            }
            if (givesItems(side)) {
                return outputCap.cast();
            }
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        // The cached optionals are invalidated here and rebuilt in reviveCaps, because an
        // invalidated LazyOptional stays invalid.
        super.invalidateCaps();
        energyCap.invalidate();
        inputCap.invalidate();
        outputCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> energy);
        inputCap = LazyOptional.of(() -> input);
        outputCap = LazyOptional.of(() -> output);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Zero energy, progress and atoms are left out of the tag, while both item handlers are
        // always written.
        if (energy.energy() > 0) {
            tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
        }
        if (progress > 0) {
            tag.m_128405_(TAG_PROGRESS, progress);
        }
        if (atoms > 0) {
            tag.m_128356_(TAG_ATOMS, atoms);
        }
        tag.m_128365_(TAG_INPUT, input.serializeNBT());
        tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        // Negative saved progress and atoms are clamped to 0. Energy is passed to energy.set
        // exactly as read.
        progress = Math.max(0, tag.m_128451_(TAG_PROGRESS));
        atoms = Math.max(0, tag.m_128454_(TAG_ATOMS));
        // Each handler is restored only when its key passes the guard. Otherwise the current slot
        // contents stay as they are.
        if (tag.m_128441_(TAG_INPUT)) {
            input.deserializeNBT(tag.m_128469_(TAG_INPUT));
        }
        if (tag.m_128441_(TAG_OUTPUT)) {
            output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
        }
    }
}
