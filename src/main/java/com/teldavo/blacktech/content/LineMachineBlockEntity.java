/*
 * Runs a recipe-driven machine that keeps one input slot, a four-part charge and one output slot.
 * Each server tick while running, feed() moves the input into the charge, choosing a target recipe
 * for it when the charge is empty. statusNow() then decides whether work() runs. Each working tick
 * draws a per-tick energy share. When progress reaches ticksNeeded(), pour() subtracts the recipe
 * counts from the charge and adds the result to the output. Energy arrives only through the
 * receive-only storage, capped by a per-tick budget, and the charge can also be filled from item
 * sides through the insert-only handler.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;

/* A recipe-driven line machine. The recipe book depends on the machine kind of
 * the block. Ingredients are loaded part by part into the charge (from the input
 * slot or the charge side), and a full charge is turned into the output using FE. */
public class LineMachineBlockEntity extends MachineBlockEntity {

    /**
     * Save keys read back in m_142466_. Renaming one leaves previously saved machines loading that
     * value as absent.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";

    static final String TAG_PROGRESS = "Progress";
    static final String TAG_TARGET = "Target";
    static final String TAG_CHARGE = "Charge";
    static final String TAG_INPUT = "Input";
    static final String TAG_OUTPUT = "Output";
    static final String TAG_PART = "Part";
    static final String TAG_COUNT = "Count";
    /** The kind of item held in a charge part. */
    static final String TAG_KIND = "Kind";

    /**
     * Indices into targetData(). Indices 3 to 6 carry the counts of charge parts 0 to 3, so
     * DATA_COUNT must stay 3 plus charge.length.
     */
    public static final int DATA_TARGET = 0;
    public static final int DATA_CANDIDATES = 1;
    public static final int DATA_KEY = 2;
    public static final int DATA_CHARGE = 3;  // + part index
    public static final int DATA_COUNT = 3 + 4;

    /** The energy the machine holds, in FE. */
    private long forgeEnergy;
    /**
     * Ticks completed toward the current batch. It returns to zero on retarget, clearCharge and
     * each finished batch.
     */
    private int progress;
    /**
     * Id of the recipe the charge belongs to, or null. It is matched by id against recipes(), so
     * an id that no longer matches any recipe makes targetRecipe() return null.
     */
    private ResourceLocation target;
    /** What is waiting in each part, one count and one kind per part. */
    private final int[] charge = new int[4];
    /**
     * Kept in step with charge: set whenever a part receives items, and reset to f_41583_ whenever
     * that part's count reaches zero in pour() or clearCharge().
     */
    private final ItemStack[] chargeKind = {
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_ };
    /** Energy still receivable this tick. */
    private long budget;
    /**
     * Threaded through MachineRules.quietAfter every tick together with whether work happened;
     * light() follows its result.
     */
    private int quietTicks = 40;

    /**
     * Recomputed by statusNow() on every server tick. Only the value 701 lets work() run, and
     * figureA and figureB also read it.
     */
    private int status = 700;

    /** The cached recipe list and the recipe manager it was read from. */
    private List<LineRecipe> known = List.of();
    /**
     * Compared by identity in recipes(), so any new manager instance forces a reread.
     */
    private RecipeManager knownFrom;

    /** Exactly one input; only items that are part of some recipe are accepted. */
    private final ItemStackHandler input = new ItemStackHandler(1) {
        // Accepts items that a recipe at the working grade takes, and also items only higher-grade
        // recipes take. That second case is reported separately by statusNow().
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return !candidates(stack).isEmpty() || !anyGrade(stack).isEmpty();
        }
        @Override protected void onContentsChanged(int slot) { m_6596_(); }
    };

    private final ItemStackHandler output = new ItemStackHandler(1) {
        // Refusing everything keeps automation and players from inserting here; pour() fills the
        // slot through setStackInSlot instead.
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
        @Override protected void onContentsChanged(int slot) { m_6596_(); }
    };

    /** Insert-only view onto the charge; it shows no stack and gives nothing back. */
    private final IItemHandler chargeIn = new IItemHandler() {
        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { return ItemStack.f_41583_; }
        // Routes straight into intoCharge and honours simulate, so pipes can test an insert
        // without changing the target or counts.
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return intoCharge(stack, simulate);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.f_41583_;
        }
        @Override public int getSlotLimit(int slot) { return 64; }
        // Goes through recipeFor(), so while the charge holds anything, only ingredients of the
        // current target count as valid.
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return recipeFor(stack) != null;
        }
    };

    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            // While running() is false, no energy is accepted at all.
            if (!running()) return 0;
            // The grant is derived from the offer, the free room under buffer(), and what is left
            // of this tick's budget.
            int grant = MachineRules.received(maxReceive, MachineRules.room(forgeEnergy, buffer()), budget);
            // A simulated offer leaves both the stored energy and the budget untouched.
            if (!simulate && grant > 0) {
                forgeEnergy += grant;
                budget -= grant;
                m_6596_();
            }
            return grant;
        }
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        // The long counters are clamped to Integer.MAX_VALUE for the int-based energy API.
        @Override public int getEnergyStored() { return (int) Math.min(2147483647L, forgeEnergy); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(2147483647L, buffer()); }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    /**
     * These holders are invalidated in invalidateCaps() and rebuilt with the same targets in
     * reviveCaps().
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<IItemHandler> chargeCap = LazyOptional.of(() -> chargeIn);
    private LazyOptional<IItemHandler> outputCap = LazyOptional.of(() -> output);
    /**
     * For the unsided view, slot 0 is the input and slot 1 is the output.
     */
    private LazyOptional<IItemHandler> bothCap = LazyOptional.of(
            () -> new CombinedInvWrapper(input, output));

    public LineMachineBlockEntity(BlockPos pos, BlockState state) {
        this(BlackTechLines.LINE_MACHINE.get(), pos, state);
    }

    protected LineMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Only a starting value; serverTick() overwrites the budget every tick with the overclock
        // applied.
        this.budget = LineRules.receiveAt(kind(), machineGrade());
    }

    public final String kind() {
        // Falls back to the first entry of LineRules.KINDS when the state's block is not a
        // LineMachineBlock.
        return m_58900_().m_60734_() instanceof LineMachineBlock line ? line.kind()
                : LineRules.KINDS.get(0);
    }

    /** The grade the machine works at, given its kind and machine grade. */
    public final int workGrade() {
        return LineRules.gradeOf(kind(), machineGrade());
    }

    @Override
    public String name() {
        return "line_machine";
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    public ItemStackHandler input() {
        return input;
    }

    public ItemStackHandler output() {
        return output;
    }

    /** Target, candidate count, key state and charge counts, synced through the menu. */
    public ContainerData targetData() {
        // A fresh view is built on each call, and every read pulls live values. The setter does
        // nothing, so a menu cannot write machine state through it.
        return new ContainerData() {
            @Override public int m_6413_(int index) {
                // Returns -1 for no target or a target missing from recipes().
                if (index == DATA_TARGET) return targetIndex();
                if (index == DATA_CANDIDATES) {
                    // Clamped to Short.MAX_VALUE so the count fits a short-sized data slot.
                    return Math.min(Short.MAX_VALUE, candidates(probe()).size());
                }
                if (index == DATA_KEY) {
                    return LineRules.keyLive(candidates(probe()).size(), chargeEmpty()) ? 1 : 0;
                }
                // Indices 3 to 6 map to parts 0 to 3; any other index reads as 0.
                int part = index - DATA_CHARGE;
                return part >= 0 && part < charge.length ? Math.min(Short.MAX_VALUE, charge[part]) : 0;
            }

            @Override public void m_8050_(int index, int value) {}

            @Override public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }

    /** Tooltip lines for a line machine of the given kind and grade: what it does,
     *  its speed and cost, and its energy intake and storage. */
    public static void gradeLines(String kind, int grade, List<Component> tooltip) {
        // Translation keys are built from this id and the machine kind.
        String id = "teldavo_black_tech";
        tooltip.add(Component.m_237115_("tooltip." + id + "." + kind + ".does")
                .m_130940_(ChatFormatting.GRAY));
        // Speed and cost are shown for heat 0 without alloy, the same baseline ticksNeeded() and
        // perBatch() use when there is no target.
        tooltip.add(Component.m_237110_("tooltip." + id + ".line.grade",
                        figure(MachineRules.secondsLeft(LineRules.ticksAt(kind, 0, false, grade))),
                        figure(LineRules.fePerTickAt(kind, grade)),
                        figure(LineRules.perBatch(kind, 0, false)))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + id + ".line.store",
                        figure(LineRules.receiveAt(kind, grade)),
                        figure(LineRules.bufferAt(kind, grade)))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** The machine's recipes, read again whenever the recipe manager changes
     *  (a datapack reload gives a different {@link RecipeManager}), and always on the client. */
    public final List<LineRecipe> recipes() {
        // Without a level there is nothing to read, and the cache stays untouched.
        if (f_58857_ == null) {
            return List.of();
        }
        RecipeManager now = f_58857_.m_7465_();
        // Whenever m_5776_ holds, the list is reread on every call, so the cache only saves work
        // in the other case.
        if (now != knownFrom || f_58857_.m_5776_()) {
            known = LineRecipe.of(f_58857_, kind());
            knownFrom = now;
        }
        return known;
    }

    public final LineRecipe targetRecipe() {
        if (target == null) {
            return null;
        }
        // Linear search by id. It is repeated on every call, since recipes() may have been
        // reloaded.
        for (LineRecipe recipe : recipes()) {
            if (recipe.m_6423_().equals(target)) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * Position of the target in recipes() order, sent to the menu as DATA_TARGET.
     */
    final int targetIndex() {
        if (target == null) {
            return -1;
        }

        List<LineRecipe> all = recipes();

        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).m_6423_().equals(target)) {
                return i;
            }
        }

        return -1;
    }

    /** What the recipes are cycled with: the input, otherwise the first kind held in
     *  the charge. */
    final ItemStack probe() {
        // The input wins. The charge is consulted only when the input slot holds nothing, and then
        // parts are checked in order 0 to 3.
        ItemStack in = input.getStackInSlot(0);
        if (!in.m_41619_()) {
            return in;
        }
        for (ItemStack held : chargeKind) {
            if (!held.m_41619_()) {
                return held;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * The grade filter always applies. A null or m_41619_ stack matches every grade-allowed
     * recipe. The order follows recipes(), and callers take element 0 as the default pick.
     */
    final List<LineRecipe> candidates(ItemStack thing) {
        List<LineRecipe> out = new ArrayList<>();
        int grade = workGrade();
        for (LineRecipe recipe : recipes()) {
            if (!LineRules.gradeAllows(grade, recipe.grade())) {
                continue;
            }
            if (thing == null || thing.m_41619_() || recipe.takes(thing)) {
                out.add(recipe);
            }
        }
        return out;
    }

    /** Like {@link #candidates}, but ignoring the grade; empty for an empty stack. */
    final List<LineRecipe> anyGrade(ItemStack thing) {
        List<LineRecipe> out = new ArrayList<>();
        if (thing == null || thing.m_41619_()) {
            return out;
        }
        for (LineRecipe recipe : recipes()) {
            if (recipe.takes(thing)) {
                out.add(recipe);
            }
        }
        return out;
    }

    public final boolean chargeEmpty() {
        for (int held : charge) {
            if (held > 0) return false;
        }
        return true;
    }

    /** The target if it takes the stack and its grade is allowed; otherwise, only
     *  while the charge is empty, the first candidate; otherwise nothing. */
    final LineRecipe recipeFor(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        LineRecipe current = targetRecipe();
        // The target keeps priority whenever it takes the stack, even if other candidates exist.
        if (current != null && current.takes(stack)
                && LineRules.gradeAllows(workGrade(), current.grade())) {
            return current;
        }
        // With items already charged, nothing but the target may claim a stack, so two recipes
        // never share the charge.
        if (!chargeEmpty()) {
            return null;
        }
        List<LineRecipe> found = candidates(stack);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Move as much of these as belongs as it will take; hand back the rest. */
    final ItemStack intoCharge(ItemStack stack, boolean simulate) {
        // Returns the original stack untouched whenever nothing can move.
        LineRecipe recipe = recipeFor(stack);
        if (recipe == null) {
            return stack;
        }
        int part = recipe.partOf(stack);
        if (part < 0 || part >= charge.length) {
            return stack;
        }
        // A recipe other than the target only comes back from recipeFor() while the charge is
        // empty, so treating its held count as 0 matches the real state.
        boolean same = recipe.m_6423_().equals(target);
        int held = same ? charge[part] : 0;
        ItemStack kindHeld = same ? chargeKind[part] : ItemStack.f_41583_;
        // A part holds a single kind. A stack that fails m_150942_ against the kind already held
        // is refused whole.
        if (!kindHeld.m_41619_() && !ItemStack.m_150942_(kindHeld, stack)) {
            return stack;
        }
        // The amount moved is the smaller of the stack count and the room LineRules.chargeRoom
        // leaves under the part's required count for the held amount.
        int moved = Math.min(stack.m_41613_(), LineRules.chargeRoom(held, recipe.parts().get(part).count()));
        if (moved <= 0) {
            return stack;
        }
        if (!simulate) {
            // Retargeting happens only on a real insert, so simulation never switches the recipe.
            // It also resets progress.
            if (!same) {
                retarget(recipe);
            }
            charge[part] += moved;
            // The kind is overwritten with a one-count copy on every insert.
            chargeKind[part] = stack.m_255036_(1);
            m_6596_();
        }
        // Example: a stack of 10 with 4 moved returns a copy of 6; with all 10 moved it returns
        // f_41583_.
        return moved >= stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
    }

    private void retarget(LineRecipe recipe) {
        // Progress restarts with any target change, but the charge counts are left as they are.
        target = recipe == null ? null : recipe.m_6423_();
        progress = 0;
        m_6596_();
    }

    /** Cycles the target through the recipes available for the probe; refused
     *  while charge waits. */
    public final void nextTarget(Player player) {
        // Candidates come from probe(): the input if present, otherwise a charged kind.
        List<LineRecipe> found = candidates(probe());
        if (!LineRules.keyLive(found.size(), chargeEmpty())) {
            // The message is shown only when the refusal is due to held charge; having too few
            // candidates is refused silently.
            if (player != null && !chargeEmpty()) {
                say(player, "line.key_charged");
            }
            return;
        }
        // ids is just 0..n-1. current stays -1 when the target is not among the candidates, and
        // LineRules.nextTarget picks the next index from that.
        int[] ids = new int[found.size()];
        int current = -1;
        for (int i = 0; i < found.size(); i++) {
            ids[i] = i;
            if (found.get(i).m_6423_().equals(target)) {
                current = i;
            }
        }
        retarget(found.get(LineRules.nextTarget(current, ids)));
    }

    /** Plain line machines need no structure. */
    protected boolean formed() {
        // Subclasses may override this. A false value makes statusNow() report the structure
        // state.
        return true;
    }

    final long buffer() {
        return LineRules.bufferAt(kind(), machineGrade());
    }

    final int ticksNeeded() {
        LineRecipe recipe = targetRecipe();
        // With no target, the cost is based on heat 0 without alloy at this kind and machine
        // grade.
        int ticks = recipe == null
                ? LineRules.ticksAt(kind(), 0, false, machineGrade())
                : LineRules.ticksAt(kind(), recipe.heat(), recipe.alloy(), machineGrade());
        // The overclock setting adjusts the base tick count through OverclockRules.paced.
        return OverclockRules.paced(ticks, overclock());
    }

    final long perBatch() {
        LineRecipe recipe = targetRecipe();
        long price = recipe == null
                ? LineRules.perBatch(kind(), 0, false)
                : LineRules.perBatch(kind(), recipe.heat(), recipe.alloy());
        // The batch price is adjusted for the overclock through OverclockRules.faster.
        return OverclockRules.faster(price, overclock());
    }

    /** What one tick asks for. Recomputed, not carried — see {@link LineRules#share}. */
    final long share() {
        // Depends on progress, so the per-tick share can change within one batch.
        return LineRules.share(perBatch(), ticksNeeded(), progress);
    }

    final boolean room(LineRecipe recipe) {
        if (recipe == null) {
            return false;
        }
        ItemStack out = output.getStackInSlot(0);
        ItemStack made = recipe.result();
        // The output fits if it is empty or holds the same item and tags as the result, within the
        // smaller of the slot limit and the result's stack size.
        boolean same = out.m_41619_() || ItemStack.m_150942_(out, made);
        int limit = Math.min(output.getSlotLimit(0), made.m_41741_());
        return MachineRules.outputHasRoom(same, out.m_41613_(), limit, made.m_41613_());
    }

    final int statusNow() {
        LineRecipe recipe = targetRecipe();
        boolean fits = recipe != null;
        // No target, and the input belongs only to recipes above the working grade.
        if (recipe == null && !anyGrade(input.getStackInSlot(0)).isEmpty()
                && candidates(input.getStackInSlot(0)).isEmpty()) {
            // Which of the two codes is returned depends only on formed().
            return formed() ? 705 : 706;
        }
        boolean gradeOk = recipe == null || LineRules.gradeAllows(workGrade(), recipe.grade());
        // Whether the charge holds every part count the target needs.
        boolean whole = recipe != null && LineRules.whole(charge, recipe.counts());
        return LineRules.status(fits, gradeOk, formed(), whole, room(recipe),
                forgeEnergy, share());
    }

    final long figureA() {
        // The per-tick share is shown only for statuses 701 and 703; otherwise 0.
        return (status == 701 || status == 703) ? share() : 0;
    }

    final long figureB() {
        // Seconds remaining are shown only while status is 701.
        return status == 701 ? MachineRules.secondsLeft(
                MachineRules.ticksLeft(progress, ticksNeeded())) : 0;
    }

    @Override
    public MachineReadout readout() {
        // Every supplier reads live state, so the readout never needs rebuilding.
        return controlled(new MachineReadout(
                () -> status,
                () -> forgeEnergy,
                this::buffer,
                () -> progress,
                this::ticksNeeded,
                this::figureA,
                this::figureB));
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new LineMenu(kind(), id, inventory, this);
    }

    /** Every line machine overclocks. */
    @Override
    protected boolean overclockable() {
        return true;
    }

    @Override
    public void serverTick() {
        // Refilled every server tick, so intake refused in one tick is not carried into the next.
        budget = OverclockRules.dearer(LineRules.receiveAt(kind(), machineGrade()), overclock());
        boolean worked = false;
        if (running()) {
            // Feeding comes before the status check, so items loaded this tick can already count
            // toward a whole charge.
            feed();
            status = statusNow();
            if (status == 701) {
                worked = work();
            }
        } else {
            status = statusNow();
        }
        // A tick where work() spent energy counts as worked; a tick short of energy does not.
        quietTicks = MachineRules.quietAfter(worked, quietTicks);
        light(MachineRules.lit(quietTicks));
        ItemStack out = output.getStackInSlot(0);
        // The chime is given the output count, the output limit and whether status is 704.
        chime(SoundRules.outputFilled(out.m_41613_(), outputLimit(), status == 704),
                outputLimit());
    }

    /** How many items the output slot can hold: the stack size of what is in it,
     *  otherwise of the target's result, capped by the slot limit. */
    final long outputLimit() {
        ItemStack out = output.getStackInSlot(0);
        LineRecipe recipe = targetRecipe();
        // Example: with an empty output and a target whose result stacks to 16, and a slot limit
        // of 64, the limit is min(64, 16) = 16.
        int stack = !out.m_41619_() ? out.m_41741_()
                : recipe != null ? recipe.result().m_41741_()
                : output.getSlotLimit(0);
        return Math.min(output.getSlotLimit(0), stack);
    }

    /** Moves the input into the charge, first picking a target for it if the
     *  current one does not take it and the charge is empty. */
    private void feed() {
        ItemStack in = input.getStackInSlot(0);
        if (in.m_41619_()) {
            return;
        }
        LineRecipe current = targetRecipe();
        // The target changes only while the charge is empty, so charged items never end up under
        // another recipe.
        if ((current == null || !current.takes(in)) && chargeEmpty()) {
            List<LineRecipe> found = candidates(in);
            if (!found.isEmpty()) {
                retarget(found.get(0));
            }
        }
        ItemStack rest = intoCharge(in, false);
        // The input is written back only when something actually moved, which avoids needless
        // change callbacks.
        if (rest.m_41613_() != in.m_41613_()) {
            input.setStackInSlot(0, rest);
        }
    }

    /** Energy moves every tick it can; one batch completes every {@link #ticksNeeded}. */
    private boolean work() {
        LineRecipe recipe = targetRecipe();
        if (recipe == null) {
            return false;
        }
        int ticks = ticksNeeded();
        // ticksNeeded() can shrink under a held progress, for example after an overclock change.
        // Example: with progress 80 and 50 ticks needed, progress becomes 49, the increment brings
        // it to 50, and the batch completes this tick.
        if (progress >= ticks) {
            progress = ticks - 1;
        }
        long share = LineRules.share(perBatch(), ticks, progress);
        // When energy is short, nothing is drawn and progress holds.
        if (forgeEnergy < share) {
            return false;
        }
        forgeEnergy -= share;
        progress++;
        if (progress >= ticks) {
            // Progress is reset before pour(). pour() itself rechecks room and a whole charge
            // before changing anything.
            progress = 0;
            pour(recipe);
        }
        m_6596_();
        return true;
    }

    private void pour(LineRecipe recipe) {
        if (!room(recipe) || !LineRules.whole(charge, recipe.counts())) {
            return;
        }
        // Count index i lines up with charge part i. A part driven to zero or below is cleared
        // along with its kind.
        int[] counts = recipe.counts();
        for (int i = 0; i < counts.length; i++) {
            charge[i] -= counts[i];
            if (charge[i] <= 0) {
                charge[i] = 0;
                chargeKind[i] = ItemStack.f_41583_;
            }
        }
        ItemStack out = output.getStackInSlot(0);
        ItemStack made = recipe.result();
        // Starts the slot with the result, or grows the existing stack by the result count.
        output.setStackInSlot(0, out.m_41619_() ? made : out.m_255036_(out.m_41613_() + made.m_41613_()));
    }

    /** Every part, as stacks of its held kind. */
    final List<ItemStack> chargeStacks() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < charge.length; i++) {
            int left = charge[i];
            if (left <= 0 || chargeKind[i].m_41619_()) {
                continue;
            }
            // Math.max(1, ...) keeps the loop finite even for a kind reporting a stack size of 0.
            // Example: 150 held with a stack size of 64 yields 64, 64 and 22.
            int size = Math.max(1, chargeKind[i].m_41741_());
            while (left > 0) {
                int n = Math.min(size, left);
                out.add(chargeKind[i].m_255036_(n));
                left -= n;
            }
        }
        return out;
    }

    final void clearCharge() {
        // Empties every part and resets progress, but keeps the target.
        for (int i = 0; i < charge.length; i++) {
            charge[i] = 0;
            chargeKind[i] = ItemStack.f_41583_;
        }
        progress = 0;
        m_6596_();
    }

    @Override
    public void spill() {
        // The charge is not part of held(), so its items are dropped here as stacks at the block
        // position, in addition to the held() handlers that super.spill() receives.
        super.spill();
        if (f_58857_ == null || f_58857_.m_5776_()) {
            return;
        }
        for (ItemStack stack : chargeStacks()) {
            Containers.m_18992_(f_58857_, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(), stack);
        }
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);

        // Branch order matters: a valid held item is loaded first, then an empty hand collects the
        // output, and only with no output does it take back the charge.
        if (!held.m_41619_() && input.isItemValid(0, held)) {
            int before = held.m_41613_();
            // The handler receives a copy, and the hand is then set to whatever remainder came
            // back.
            ItemStack rest = input.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, rest);
            int taken = before - rest.m_41613_();
            if (taken > 0) {
                say(player, "line.took", taken, held.m_41786_());
            } else {
                say(player, "line.full");
            }
            return;
        }

        ItemStack made = output.getStackInSlot(0);
        // This branch takes the entire output stack in one go.
        if (held.m_41619_() && !made.m_41619_()) {
            ItemStack out = output.extractItem(0, made.m_41613_(), false);
            say(player, "line.gave", out.m_41613_(), out.m_41786_());
            ItemHandlerHelper.giveItemToPlayer(player, out);
            return;
        }

        if (held.m_41619_() && !chargeEmpty()) {
            // Stacks are collected before clearCharge(), because clearing forgets the kinds they
            // are built from.
            List<ItemStack> back = chargeStacks();
            clearCharge();
            for (ItemStack stack : back) {
                ItemHandlerHelper.giveItemToPlayer(player, stack);
            }
            say(player, "line.charge_back", back.size());
            return;
        }

        // Reached when the held item is not valid input, or when the hand is empty with no output
        // and no charge.
        say(player, "line.stores", figure(forgeEnergy),
                input.getStackInSlot(0).m_41613_(), made.m_41613_());
    }

    @Override
    protected ItemStackHandler[] held() {
        // Only input and output are listed here; the charge is handled separately in spill() and
        // on save.
        return new ItemStackHandler[] { input, output };
    }

    @Override
    protected MachineSides faces() {
        // The side rules reuse the MachineRules furnace side predicates for items and energy, with
        // null for the remaining rule.
        return new MachineSides(MachineRules::furnaceTakesItems, MachineRules::furnaceGivesItems,
                MachineRules::furnaceTakesEnergy, null);
    }

    @Override
    protected IItemHandler itemsOut() {
        return output;
    }

    /** The charge side insert handler. */
    final IItemHandler chargeHandler() {
        return chargeIn;
    }

    /** The energy handler. */
    final IEnergyStorage energyHandler() {
        return energy;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is offered only on sides that takesEnergy allows; other sides fall through to the
        // parent.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
            return energyCap.cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            // The unsided request sees input and output together. A sided insert goes into the
            // charge through chargeIn, not into the input slot.
            if (side == null) {
                return bothCap.cast();
            }
            if (takesItems(side)) {
                return chargeCap.cast();
            }
            if (givesItems(side)) {
                return outputCap.cast();
            }
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        // Every holder handed out is invalidated, so capabilities cached by neighbours stop
        // resolving.
        super.invalidateCaps();
        energyCap.invalidate();
        chargeCap.invalidate();
        outputCap.invalidate();
        bothCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> energy);
        chargeCap = LazyOptional.of(() -> chargeIn);
        outputCap = LazyOptional.of(() -> output);
        bothCap = LazyOptional.of(() -> new CombinedInvWrapper(input, output));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only non-default values are written. A missing key reads back as zero or absent on load.
        if (forgeEnergy > 0) {
            tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        }
        if (progress > 0) {
            tag.m_128405_(TAG_PROGRESS, progress);
        }
        if (target != null) {
            tag.m_128359_(TAG_TARGET, target.toString());
        }
        ListTag parts = new ListTag();
        // Each saved part records its index, count and kind, and parts without a count or kind are
        // skipped.
        for (int i = 0; i < charge.length; i++) {
            if (charge[i] > 0 && !chargeKind[i].m_41619_()) {
                CompoundTag part = new CompoundTag();
                part.m_128405_(TAG_PART, i);
                part.m_128405_(TAG_COUNT, charge[i]);
                part.m_128365_(TAG_KIND, chargeKind[i].m_41739_(new CompoundTag()));
                parts.add(part);
            }
        }
        if (!parts.isEmpty()) {
            tag.m_128365_(TAG_CHARGE, parts);
        }
        if (!input.getStackInSlot(0).m_41619_()) {
            tag.m_128365_(TAG_INPUT, input.serializeNBT());
        }
        if (!output.getStackInSlot(0).m_41619_()) {
            tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Stored energy is clamped to buffer(), which depends on the kind and machine grade at
        // load time.
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), buffer());
        progress = Math.max(0, tag.m_128451_(TAG_PROGRESS));
        target = tag.m_128441_(TAG_TARGET) ? ResourceLocation.m_135820_(tag.m_128461_(TAG_TARGET)) : null;
        // All parts are cleared first, so parts absent from the tag load as empty.
        for (int i = 0; i < charge.length; i++) {
            charge[i] = 0;
            chargeKind[i] = ItemStack.f_41583_;
        }
        // Only compound entries are read from the charge list.
        ListTag parts = tag.m_128437_(TAG_CHARGE, 10);
        for (int i = 0; i < parts.size(); i++) {
            CompoundTag part = parts.m_128728_(i);
            int at = part.m_128451_(TAG_PART);
            ItemStack kind = ItemStack.m_41712_(part.m_128469_(TAG_KIND));
            // Entries with an index outside 0 to 3, or whose kind reads back as m_41619_, are
            // skipped.
            if (at < 0 || at >= charge.length || kind.m_41619_()) {
                continue;
            }
            charge[at] = Math.max(0, part.m_128451_(TAG_COUNT));
            chargeKind[at] = kind.m_255036_(1);
        }
        // Each slot is restored only when its key exists; otherwise the handler keeps its current
        // contents.
        if (tag.m_128441_(TAG_INPUT)) {
            input.deserializeNBT(tag.m_128469_(TAG_INPUT));
        }
        if (tag.m_128441_(TAG_OUTPUT)) {
            output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
        }
    }

}
