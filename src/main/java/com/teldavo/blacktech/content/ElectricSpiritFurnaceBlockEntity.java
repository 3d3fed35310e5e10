/*
 * Smelts items by vanilla smelting recipes, holding one input stack and one output stack and
 * paying stored Forge Energy in small shares on each working tick until a run completes. Each
 * server tick resets the per-tick receive budget, and receiveEnergy draws that same budget down.
 * smelt() then uses the cached Smelt from lookup(), pays share(), advances progress and calls
 * finish() once the paced tick count is reached. The screen reads status, energy, progress and two
 * figures through suppliers. progress belongs to the item recorded in smelting, so swapping the
 * input item restarts the run, and load restores both together.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;

/**
 * The electric spirit furnace: smelts by vanilla smelting recipes, paying for
 * each step of the run with stored Forge Energy.
 */
public class ElectricSpiritFurnaceBlockEntity extends MachineBlockEntity {

    /**
     * Keys that saveAdditional writes and load reads; saved data under any other key is not read
     * back.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_PROGRESS = "Progress";
    static final String TAG_INPUT = "Input";
    static final String TAG_OUTPUT = "Output";

    /** What one input item becomes and how many ticks it takes. */
    public record Smelt(ItemStack result, int ticks) {}

    private long forgeEnergy;
    private int progress;

    /** The energy this furnace may still receive in the current tick. */
    private long budget = MachineNumbers.furnaceReceivePerTick(machineGrade());
    /** Idle counter that drives the lamp. */
    private int quiet = 40;
    /** The item the current progress belongs to. */
    private Item smelting;
    /** The cached lookup, with the item and furnace speed it was made under. */
    private Item lookedUp;
    private int lookedUpSpeed;
    private Smelt lookup;

    /** The input slot; only smeltable items go in. */
    private final ItemStackHandler input = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The grade-0 overload is enough here because only the existence of a recipe matters;
            // while level is still null smeltOf answers null, so nothing is accepted.
            return smeltOf(f_58857_, stack) != null; // only what has a smelt may be inserted
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Marks the entity dirty so that slot changes are saved.
            m_6596_();
        }
    };
    private final ItemStackHandler output = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // finish() fills this slot through setStackInSlot, which does not consult isItemValid.
            return false; // nothing can be put into the output
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    /** Receive-only Forge Energy storage, limited by the buffer and the per-tick budget. */
    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (!running()) {
                return 0; // not running: accept nothing
            }
            // The amount taken combines the request, the room left under this grade's buffer and
            // what remains of this tick's budget.
            int taken = MachineRules.received(
                    maxReceive, MachineRules.room(forgeEnergy, MachineNumbers.furnaceBuffer(machineGrade())), budget);
            // A simulated transfer changes nothing; only a real one adds to the store and shrinks
            // the budget, so later sources in the same tick see less.
            if (!simulate && taken > 0) {
                forgeEnergy += taken;
                budget -= taken;
                m_6596_();
            }
            return taken;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0; // the energy serves the smelt alone
        }

        @Override
        public int getEnergyStored() {
            // The store is a long, but IEnergyStorage reports an int, so larger values are
            // reported as Integer.MAX_VALUE.
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, MachineNumbers.furnaceBuffer(machineGrade()));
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
     * These holders are replaced in reviveCaps after invalidateCaps; in the combined wrapper, slot
     * 0 is the input and slot 1 is the output.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> input);
    private LazyOptional<IItemHandler> outputCap = LazyOptional.of(() -> output);
    private LazyOptional<IItemHandler> bothCap =
            LazyOptional.of(() -> new CombinedInvWrapper(new IItemHandlerModifiable[] {input, output}));

    public ElectricSpiritFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) BlackTechMachines.ELECTRIC_SPIRIT_FURNACE.get(), pos, state);
    }

    public long forgeEnergy() {
        return forgeEnergy;
    }

    public ItemStackHandler input() {
        return input;
    }

    public ItemStackHandler output() {
        return output;
    }

    @Override
    public String name() {
        return "electric_spirit_furnace";
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    /** Tooltip lines for a grade: smelt time and energy per item, then intake per tick and buffer. */
    public static void gradeLines(int grade, List<Component> tooltip) {
        // 200 is the standard furnace cooking time, so the first line shows an ordinary recipe's
        // time at this grade.
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".electric_spirit_furnace.grade",
                        figure(MachineNumbers.furnaceSmeltTicks(200, grade)), figure(MachineNumbers.furnacePerItem))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".electric_spirit_furnace.store",
                        figure(MachineNumbers.furnaceReceivePerTick(grade)), figure(MachineNumbers.furnaceBuffer(grade)))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected MachineSides faces() {
        // Per-face rules for taking items, giving items and taking energy; the fourth rule is left
        // null.
        return new MachineSides(MachineRules::furnaceTakesItems, MachineRules::furnaceGivesItems,
                MachineRules::furnaceTakesEnergy, null);
    }

    @Override
    protected IItemHandler itemsOut() {
        return output;
    }

    // ===== what the furnace makes of a stack =====

    /** What this stack becomes and how many ticks it takes, or null if no smelt answers. */
    public static Smelt smeltOf(Level level, ItemStack stack) {
        return smeltOf(level, stack, 0);
    }

    public static Smelt smeltOf(Level level, ItemStack stack, int grade) {
        if (level == null || stack.m_41619_()) {
            return null;
        }
        // Matching runs on a one-item copy, so the caller's stack is never altered and its count
        // plays no part.
        SimpleContainer box = new SimpleContainer(stack.m_255036_(1));
        Optional<SmeltingRecipe> recipe = level.m_7465_().m_44015_(RecipeType.f_44108_, box, level);
        if (recipe.isEmpty()) {
            return null;
        }
        // A recipe whose assembled result is empty counts as no smelt; otherwise the recipe's
        // cooking time is scaled by the grade.
        ItemStack result = recipe.get().m_5874_(box, level.m_9598_());
        return result.m_41619_() ? null
                : new Smelt(result, MachineNumbers.furnaceSmeltTicks(recipe.get().m_43753_(), grade));
    }

    /** The smelt for this input stack, looked up again only when the item or furnace speed changes. */
    Smelt lookup(ItemStack in) {
        // Clearing the cache on an empty slot makes the next item always trigger a fresh lookup.
        if (in.m_41619_()) {
            lookedUp = null;
            lookup = null;
        } else if (in.m_41720_() != lookedUp || MachineNumbers.furnaceSpeed != lookedUpSpeed) {
            lookedUp = in.m_41720_();
            lookedUpSpeed = MachineNumbers.furnaceSpeed;
            lookup = smeltOf(f_58857_, in, machineGrade());
        }
        return lookup;
    }

    /** Is there room in the output slot for this smelt's made stack? */
    boolean room(Smelt smelt) {
        // same holds when the output is empty or already holds the same item with the same tags;
        // the limit is the smaller of the slot limit and the result's stack size.
        ItemStack held = output.getStackInSlot(0);
        ItemStack made = smelt.result();
        boolean same = held.m_41619_() || ItemStack.m_150942_(held, made);
        int limit = Math.min(output.getSlotLimit(0), made.m_41741_());
        return MachineRules.outputHasRoom(same, held.m_41613_(), limit, made.m_41613_());
    }

    /** Ticks this furnace gives the held stack, paced by the overclock. */
    long ticksNeeded() {
        // With nothing smeltable held, the readout still uses a 200-tick base run at this grade;
        // overclock pacing applies either way.
        Smelt smelt = lookup(input.getStackInSlot(0));
        return OverclockRules.paced(smelt != null ? smelt.ticks()
                : MachineNumbers.furnaceSmeltTicks(200, machineGrade()), overclock());
    }

    /** The energy paid for the next unit of progress: one finished piece's worth, spread over the run. */
    long share() {
        Smelt smelt = lookup(input.getStackInSlot(0));
        // The share depends on progress, so the price of a step can differ across one run; with no
        // smelt it is zero.
        return smelt == null ? 0L : MachineRules.smeltShare(perItem(), OverclockRules.paced(smelt.ticks(), overclock()), progress);
    }

    // ===== what the screen reads =====

    int status() {
        Smelt smelt = lookup(input.getStackInSlot(0));
        // smelt() works only when this status is 12, so 12 is the working status.
        return MachineRules.furnaceStatus(smelt != null, smelt != null && room(smelt), forgeEnergy, share());
   }

    /** The energy share of the next step, shown only for statuses 12 and 9. */
    long figureA() {
        int status = status();
        return status == 12 || status == 9 ? share() : 0L;
    }

    /** The seconds of the run left while running. */
    long figureB() {
        // Converts the ticks left in the paced run into seconds, and only while working.
        return status() == 12
                ? MachineRules.secondsLeft(MachineRules.ticksLeft(progress, (int) ticksNeeded())) : 0L;
    }

    @Override
    public MachineReadout readout() {
        // Suppliers are passed rather than values, so every read sees the furnace's current state.
        return controlled(new MachineReadout(this::status, () -> forgeEnergy,
                () -> MachineNumbers.furnaceBuffer(machineGrade()), () -> progress,
                this::ticksNeeded, this::figureA, this::figureB));
    }

    @Override
    public AbstractContainerMenu m_7208_(int window, Inventory inventory, Player player) {
        return new ElectricSpiritFurnaceMenu(window, inventory, this);
    }

    // ===== the work =====

    /** One tick of work, and the lamp and chime with it. */
    @Override
    public void serverTick() {
        // The budget is refilled at the start of every tick and scaled by the overclock; energy
        // received before the next tick spends it.
        budget = OverclockRules.dearer(MachineNumbers.furnaceReceivePerTick(machineGrade()), overclock());
        // Short-circuit: when the furnace is not running, smelt() is not called, so progress and
        // energy are left untouched.
        boolean worked = running() && smelt();
        // The idle counter follows whether a step actually happened, and the lamp state is derived
        // from it.
        quiet = MachineRules.quietAfter(worked, quiet);
        light(MachineRules.lit(quiet));
        chime(outputFilled(), outputLimit());
    }

    /** The most the output can hold in one stack: the stack it already is, or else one smelt's make. */
    long outputLimit() {
        ItemStack held = output.getStackInSlot(0);
        Smelt smelt = lookup(input.getStackInSlot(0));
        // Uses the held stack's maximum, else the pending result's, else the slot limit, always
        // capped by the slot limit; with an empty output and iron ore in the input, the ingot's 64
        // and a 64 slot limit give 64.
        int stack = !held.m_41619_() ? held.m_41741_()
                : smelt != null ? smelt.result().m_41741_() : output.getSlotLimit(0);
        return Math.min(output.getSlotLimit(0), stack);
    }

    long outputFilled() {
        Smelt smelt = lookup(input.getStackInSlot(0));
        // Passes the fill count, the limit, and whether the current smelt is blocked by the
        // output.
        return SoundRules.outputFilled(output.getStackInSlot(0).m_41613_(), outputLimit(),
                smelt != null && !room(smelt));
    }

    @Override
    protected boolean overclockable() {
        return true;
    }

    /** The energy per piece, scaled by the overclock. */
    long perItem() {
        return OverclockRules.faster(MachineNumbers.furnacePerItem, overclock());
    }

    /** One step of the run. True only when it actually progressed. */
    boolean smelt() {
        ItemStack in = input.getStackInSlot(0);
        Smelt smelt = lookup(in);
        // smelting records whose progress this is; a missing smelt or a different item resets it.
        if (smelt == null || in.m_41720_() != smelting) {
            // A new item in the input: the progress belonged to the old one.
            smelting = smelt == null ? null : in.m_41720_();
            // The entity is only marked dirty when progress really changes, not on every idle
            // tick.
            if (progress != 0) {
                progress = 0;
                m_6596_();
            }
            if (smelt == null) {
                return false; // nothing answers — no energy, no run
            }
        }
        // The paced tick count is recomputed every step because the overclock can change mid-run.
        int ticks = OverclockRules.paced(smelt.ticks(), overclock());
        // For example, a run paced from 200 down to 100 with progress at 150 is clamped to 99, so
        // the next step reaches 100 and finishes.
        if (progress >= ticks) {
            // The pace changed under a run already begun: the next step finishes it.
            progress = ticks - 1;
        }
        // The share is taken after the clamp, so it is priced for the step actually about to run.
        long share = MachineRules.smeltShare(perItem(), ticks, progress);
        // A fire blessing makes the step free.
        if (MachineBlessings.fireBlessed(f_58857_, f_58858_)) {
            share = 0L;
        }
        // The check uses the local share, so a blessed step is judged at zero cost.
        if (MachineRules.furnaceStatus(true, room(smelt), forgeEnergy, share) != 12) {
            return false; // cannot run now: the progress is kept
        }
        // Energy is paid before progress advances; on completion progress returns to 0 before
        // finish(), whether or not the result gets placed.
        forgeEnergy -= share;
        progress++;
        if (progress >= ticks) {
            progress = 0;
            finish(in);
        }
        m_6596_();
        return true;
    }

    /** Turn one input item into its smelt's result, if there is room. */
    void finish(ItemStack in) {
        // Looks up the smelt again instead of using the cache, then checks for room again before
        // anything is consumed.
        Smelt smelt = smeltOf(f_58857_, in, machineGrade());
        if (smelt == null || !room(smelt)) {
            return;
        }
        ItemStack held = output.getStackInSlot(0);
        ItemStack made = smelt.result();
        // in is the slot's own stack: it is shrunk in place and written back through
        // setStackInSlot, which fires onContentsChanged.
        in.m_41774_(1);
        input.setStackInSlot(0, in);
        // The output is always a new stack: a copy of the result, or the held stack copied with
        // the made count added.
        output.setStackInSlot(0, held.m_41619_() ? made.m_41777_() : held.m_255036_(held.m_41613_() + made.m_41613_()));
    }

    /** A smeltable held stack goes in; an empty hand takes the output; otherwise the stores are reported. */
    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Only items with a grade-0 smelt are offered, the same test isItemValid applies.
        if (!held.m_41619_() && smeltOf(f_58857_, held) != null) {
            int before = held.m_41613_();
            // A copy is inserted and the remainder goes back to the hand; with 64 ore in hand and
            // 40 already in the slot, 24 go in, 40 are left and put is 24.
            ItemStack left = input.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, left);
            int put = before - left.m_41613_();
            if (put > 0) {
                say(player, "electric_spirit_furnace.took", put, held.m_41786_());
                m_6596_();
            } else {
                // Nothing fitted, so the hand keeps its whole stack.
                say(player, "electric_spirit_furnace.full");
            }
            return;
        }
        ItemStack stored = output.getStackInSlot(0);
        if (held.m_41619_() && !stored.m_41619_()) {
            // An empty hand takes the whole output; giveItemToPlayer drops whatever the player's
            // inventory cannot hold.
            ItemStack gave = output.extractItem(0, stored.m_41613_(), false);
            say(player, "electric_spirit_furnace.gave", gave.m_41613_(), gave.m_41786_());
            ItemHandlerHelper.giveItemToPlayer(player, gave);
            m_6596_();
            return;
        }
        // Any other case only reports the stored energy and the two slot counts.
        say(player, "electric_spirit_furnace.stores", figure(forgeEnergy),
                input.getStackInSlot(0).m_41613_(), stored.m_41613_());
    }

    // ===== storage =====

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[] {input, output};
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is exposed only on faces that takesEnergy allows.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
            return energyCap.cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            // Access without a side gets both slots; on a face that both takes and gives items,
            // the input wins because it is checked first.
            if (side == null) {
                return bothCap.cast();
            }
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
        // All four holders are invalidated so that users drop their references; reviveCaps must
        // then build new ones, since an invalidated LazyOptional stays empty.
        super.invalidateCaps();
        energyCap.invalidate();
        inputCap.invalidate();
        outputCap.invalidate();
        bothCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> energy);
        inputCap = LazyOptional.of(() -> input);
        outputCap = LazyOptional.of(() -> output);
        bothCap = LazyOptional.of(() -> new CombinedInvWrapper(new IItemHandlerModifiable[] {input, output}));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128405_(TAG_PROGRESS, progress);
        tag.m_128365_(TAG_INPUT, input.serializeNBT());
        tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Energy is clamped to this grade's buffer, so a store above the buffer is cut down on
        // load.
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), MachineNumbers.furnaceBuffer(machineGrade()));
        // Negative saved progress becomes 0.
        progress = Math.max(0, tag.m_128451_(TAG_PROGRESS));
        // A missing tag leaves the slot's current contents in place.
        if (tag.m_128441_(TAG_INPUT)) {
            input.deserializeNBT(tag.m_128469_(TAG_INPUT));
        }
        if (tag.m_128441_(TAG_OUTPUT)) {
            output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
        }
        // The saved progress belongs to the loaded input item, so it is kept.
        smelting = input.getStackInSlot(0).m_41619_() ? null : input.getStackInSlot(0).m_41720_();
    }
}
