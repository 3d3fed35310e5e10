/*
 * Forges one input item into a recipe's result over the recipe's ticks, spending a per-tick share
 * of two stores: a long ise store filled through takeImmortal, and forge power that arrives
 * through an IEnergyStorage capped by a per-tick budget. serverTick refreshes the sky view, resets
 * that budget, runs forge only while running() and the heaven view is open, then signals from
 * status() and the output fill. forge looks the recipe up through a one-entry cache, keeps or
 * resets progress by comparing recipe ids, spends the shares and hands completion to finish, which
 * checks everything again before moving items. status() feeds the tick, the readout and both panel
 * figures, and save and load carry both stores, the progress and both slots.
 */
package com.teldavo.blacktech.content;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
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
 * The Star Forge's block entity.
 *
 * <p>One input slot, one output slot, two stores. Each tick it spends a share of the recipe's
 * immortal spiritual energy and forge power; when the recipe's ticks have run out the part is
 * finished and goes to the output slot.</p>
 *
 * <p>The sky door must be open. While it is closed the forge stops and keeps its progress.</p>
 */
public class StarForgeBlockEntity extends MachineBlockEntity implements ImmortalStore {

    static final String TAG_IMMORTAL_ENERGY = "ImmortalEnergy";
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_PROGRESS = "Progress";
    static final String TAG_INPUT = "Input";
    static final String TAG_OUTPUT = "Output";

    /**
     * Immortal store held, capped at HeavenRules.forgeIseStore both by takeImmortal and when
     * loading.
     */
    private long ise;
    /** Forge power held. */
    private long forgeEnergy;
    /** Ticks into the current part. Reset when the recipe changes or the part is finished. */
    private int progress;
    /** Forge power still accepted this tick; reset to the per-tick rate every tick. */
    private long budget = HeavenRules.forgeFePerTick;
    /**
     * serverTick calls look on it every tick and saves when that returns true; open() gates
     * forging and every intake, and reach feeds the readout.
     */
    private final HeavenSight heaven = new HeavenSight();

    /** The recipe being forged, so a change of recipe resets the progress. */
    private ResourceLocation forging;
    /** Set after loading a job in progress, so the first tick keeps the loaded progress. */
    private boolean resume;

    /** The last looked-up item and its recipe, cached rather than scanned every tick. */
    private Item lookedUp;
    private StarForgeRecipe lookup;

    /**
     * isItemValid refuses any item with no recipe, so automation and the hand insert in interact
     * can only place recipe inputs here.
     */
    private final ItemStackHandler input = new ItemStackHandler(1) {
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return StarForgeRecipe.forItem(f_58857_, stack) != null;
        }
        // Any change to the input clears resume, so a loaded job keeps its progress only if the
        // input is left alone until the first forge tick.
        @Override protected void onContentsChanged(int slot) { resume = false; m_6596_(); }
    };

    /**
     * Nothing can be inserted from outside; finish fills the slot with setStackInSlot, which does
     * not consult isItemValid, and it empties through extractItem.
     */
    private final ItemStackHandler output = new ItemStackHandler(1) {
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
        @Override protected void onContentsChanged(int slot) { m_6596_(); }
    };

    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override public int receiveEnergy(int max, boolean simulate) {
            if (!running()) return 0;
            if (!active()) return 0;
            // The amount comes from MachineRules.received given the offer, the room left under
            // forgeFeBuffer and what remains of this tick's budget; committed takes lower the
            // budget, so several senders in one tick together stay within forgeFePerTick.
            int accepted = MachineRules.received(max,
                    MachineRules.room(forgeEnergy, HeavenRules.forgeFeBuffer), budget);
            if (!simulate && accepted > 0) {
                forgeEnergy += accepted;
                budget -= accepted;
                m_6596_();
            }
            return accepted;
        }

        @Override public int extractEnergy(int max, boolean simulate) { return 0; }

        // The int API cannot hold a long, so a store above Integer.MAX_VALUE reports 2147483647.
        @Override public int getEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, HeavenRules.forgeFeBuffer);
        }

        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    };

    /**
     * Held in fields so invalidateCaps can invalidate these exact instances and reviveCaps can
     * replace them.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> input);
    private LazyOptional<IItemHandler> outputCap = LazyOptional.of(() -> output);
    private LazyOptional<IItemHandler> bothCap = LazyOptional.of(
            () -> new CombinedInvWrapper(input, output));

    public StarForgeBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.STAR_FORGE.get(), pos, state);
    }

    @Override
    public String name() {
        return "star_forge";
    }

    @Override
    protected MachineSides faces() {
        // One predicate each for taking items, giving items and taking energy; each of them allows
        // the null side.
        return new MachineSides(StarForgeBlockEntity::takesTreasure, StarForgeBlockEntity::givesPart,
                StarForgeBlockEntity::takesPower, null);
    }

    /**
     * A real side is judged by HeavenRules from its m_122411_() value.
     */
    private static boolean takesTreasure(Direction side) {
        return side == null || HeavenRules.forgeTakesItems(side.m_122411_());
    }

    private static boolean givesPart(Direction side) {
        return side == null || HeavenRules.forgeGivesItems(side.m_122411_());
    }

    private static boolean takesPower(Direction side) {
        return side == null || HeavenRules.forgeTakesEnergy(side.m_122411_());
    }

    @Override
    protected IItemHandler itemsOut() {
        return output;
    }

    public long ise() { return ise; }

    public long forgeEnergy() { return forgeEnergy; }

    public ItemStackHandler input() { return input; }

    public ItemStackHandler output() { return output; }

    /**
     * Gates energy intake and takeImmortal, so neither store fills while the forge is stopped or
     * the sky is closed.
     */
    boolean active() {
        return running() && heaven.open();
    }

    /** The recipe for the given input, looked up again only when the item changes. */
    StarForgeRecipe lookup(ItemStack stack) {
        // An empty input clears the cache so that a stale recipe is never returned.
        if (stack.m_41619_()) {
            lookedUp = null;
            lookup = null;
            return null;
        }
        // The cache is keyed on the Item alone, and a null result is not cached, so an item
        // without a recipe is queried on every call.
        if (stack.m_41720_() != lookedUp || lookup == null) {
            lookedUp = stack.m_41720_();
            lookup = StarForgeRecipe.forItem(f_58857_, stack);
        }
        return lookup;
    }

    /**
     * Same means the output is empty or m_150942_ matches it against the result; the limit is the
     * smaller of the slot limit and the result's m_41741_(), and MachineRules.outputHasRoom weighs
     * the current count against it.
     */
    boolean room(StarForgeRecipe recipe) {
        ItemStack out = output.getStackInSlot(0);
        ItemStack made = recipe.result();
        boolean same = out.m_41619_() || ItemStack.m_150942_(out, made);
        int limit = Math.min(output.getSlotLimit(0), made.m_41741_());
        return MachineRules.outputHasRoom(same, out.m_41613_(), limit, made.m_41613_());
    }

    /** The status code, shared by the server tick, the readout and the panel figures. */
    int status() {
        ItemStack in = input.getStackInSlot(0);
        StarForgeRecipe recipe = lookup(in);
        if (recipe == null) {
            // With no recipe, the recipe, count and room flags are false and both shares are zero.
            return HeavenRules.forgeStatus(heaven.open(), false, false, false,
                    forgeEnergy, 0, ise, 0);
        }
        // Clamped so that a progress at or past the end prices the last tick: with ticks 100 and
        // progress 100, at is 99.
        int at = Math.min(progress, recipe.ticks() - 1);
        return HeavenRules.forgeStatus(heaven.open(), true,
                HeavenRules.enough(in.m_41613_(), recipe.count()), room(recipe),
                forgeEnergy, HeavenRules.forgeShare(recipe.fe(), recipe.ticks(), at),
                ise, HeavenRules.forgeShare(recipe.ise(), recipe.ticks(), at));
    }

    /** The first panel figure: this tick's energy share, or the treasure count the recipe needs. */
    long figureA() {
        StarForgeRecipe recipe = lookup(input.getStackInSlot(0));
        if (recipe == null) {
            return 0;
        }
        int at = Math.min(progress, recipe.ticks() - 1);
        int status = status();
        // Codes 22 and 9 show this tick's forge power share, 23 the immortal share and 24 the
        // input count the recipe needs; any other code gives 0.
        if (status == 22 || status == 9) {
            return HeavenRules.forgeShare(recipe.fe(), recipe.ticks(), at);
        }
        if (status == 23) {
            return HeavenRules.forgeShare(recipe.ise(), recipe.ticks(), at);
        }
        if (status == 24) {
            return recipe.count();
        }
        return 0;
    }

    /** The second panel figure: seconds of the recipe left, only while forging. */
    long figureB() {
        StarForgeRecipe recipe = lookup(input.getStackInSlot(0));
        if (recipe == null || status() != 22) {
            return 0;
        }
        // Ticks left from progress and the recipe length, turned into seconds.
        return MachineRules.secondsLeft(MachineRules.ticksLeft(progress, recipe.ticks()));
    }

    @Override
    public MachineReadout readout() {
        // Each figure is a supplier, so the readout reads live values every time it is queried.
        return controlled(new MachineReadout(this::status,
                () -> ise, () -> HeavenRules.forgeIseStore,
                () -> forgeEnergy, () -> HeavenRules.forgeFeBuffer,
                this::figureA, this::figureB)).heaven(heaven::reach);
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new StarForgeMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        // The sky is looked at first, so the forge check and the signal below both use this tick's
        // view.
        if (heaven.look(f_58857_, null)) {
            m_6596_();
        }
        // Reset before forging; receiveEnergy draws on it until the next tick resets it again.
        budget = HeavenRules.forgeFePerTick;
        if (running() && heaven.open()) {
            forge();
        }
        signal(status(), outputFilled(), outputLimit());
    }

    /** The output capacity the signal measures against. */
    long outputLimit() {
        ItemStack out = output.getStackInSlot(0);
        StarForgeRecipe recipe = lookup(input.getStackInSlot(0));
        // The stack size comes from the item already in the output, else from the recipe's result,
        // else from the slot limit, and is then capped by the slot limit: an empty output, a
        // result stacking to 16 and a slot limit of 64 give 16.
        int stack = !out.m_41619_() ? out.m_41741_()
                : recipe != null ? recipe.result().m_41741_()
                : output.getSlotLimit(0);
        return Math.min(output.getSlotLimit(0), stack);
    }

    /** The output fill for the signal, also told whether the next part would not fit. */
    long outputFilled() {
        StarForgeRecipe recipe = lookup(input.getStackInSlot(0));
        // The third argument is true only when a recipe exists and its next result would not fit.
        return SoundRules.outputFilled(output.getStackInSlot(0).m_41613_(), outputLimit(),
                recipe != null && !room(recipe));
    }

    /** One tick of the forge. Returns whether it made progress. */
    boolean forge() {
        ItemStack in = input.getStackInSlot(0);
        StarForgeRecipe recipe = lookup(in);
        ResourceLocation now = recipe == null ? null : recipe.m_6423_();
        // A null recipe counts as a change too. After a load forging is null, so the first tick
        // always lands here, and resume stops a loaded progress of 40 from being wiped.
        if (!Objects.equals(now, forging)) {
            if (!resume && progress != 0) {
                progress = 0;
                m_6596_();
            }
            forging = now;
        }
        // Cleared after one tick, so every later recipe change resets the progress.
        resume = false;
        if (recipe == null) {
            return false;
        }
        // A progress at or past the recipe length, for example 60 against 50 ticks, becomes 49 so
        // the next paid tick completes the part.
        if (progress >= recipe.ticks()) {
            progress = recipe.ticks() - 1;
        }
        // Shares are indexed by the current tick, so one recipe can cost different amounts on
        // different ticks.
        long feShare = HeavenRules.forgeShare(recipe.fe(), recipe.ticks(), progress);
        long iseShare = HeavenRules.forgeShare(recipe.ise(), recipe.ticks(), progress);
        // Sky open is passed as true because serverTick checks it before calling; any code other
        // than 22 spends nothing and keeps the progress.
        if (HeavenRules.forgeStatus(true, true,
                HeavenRules.enough(in.m_41613_(), recipe.count()), room(recipe),
                forgeEnergy, feShare, ise, iseShare) != 22) {
            return false;
        }
        forgeEnergy -= feShare;
        ise -= iseShare;
        progress++;
        // Progress returns to 0 before finish runs, so when finish refuses, the shares already
        // taken stay spent and the part starts again.
        if (progress >= recipe.ticks()) {
            progress = 0;
            finish(in, recipe);
        }
        m_6596_();
        return true;
    }

    /**
     * Finishes the part, re-checking at the instant it completes: the recipe must still exist,
     * the input must still match it in kind and count, and the finished part must have room.
     */
    void finish(ItemStack in, StarForgeRecipe recipe) {
        // The recipe is fetched again by id, so a recipe removed or changed during forging yields
        // no result.
        StarForgeRecipe still = StarForgeRecipe.byId(f_58857_, recipe.m_6423_());
        if (still == null || !still.takes(in)
                || !HeavenRules.enough(in.m_41613_(), still.count()) || !room(still)) {
            return;
        }
        ItemStack out = output.getStackInSlot(0);
        ItemStack made = still.result();
        // The count is taken from the input stack, which is written back through setStackInSlot so
        // the input's change hook runs.
        in.m_41774_(still.count());
        input.setStackInSlot(0, in);
        // An empty output takes the result as it is; otherwise the output is rebuilt with
        // m_255036_ at the summed count, which room already checked fits.
        output.setStackInSlot(0, out.m_41619_() ? made
                : out.m_255036_(out.m_41613_() + made.m_41613_()));
    }

    @Override
    public long takeImmortal(long amount, boolean simulate) {
        // Refuses everything while inactive or for a zero or negative amount.
        if (!active() || amount <= 0) {
            return 0;
        }
        // Accepts at most the room left under forgeIseStore: 300 offered with 120 of room accepts
        // 120.
        long accepted = Math.min(amount, MachineRules.room(ise, HeavenRules.forgeIseStore));
        if (!simulate && accepted > 0) {
            ise += accepted;
            m_6596_();
        }
        return Math.max(0, accepted);
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Only an item that has a recipe goes in; the hand gets back whatever insertItem could not
        // place.
        if (!held.m_41619_() && StarForgeRecipe.forItem(f_58857_, held) != null) {
            int before = held.m_41613_();
            ItemStack rest = input.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, rest);
            // The count is captured before inserting: 10 held with room for 6 returns 4, so 6 is
            // reported as taken.
            int taken = before - rest.m_41613_();
            if (taken > 0) {
                say(player, "star_forge.took", taken, held.m_41786_());
                m_6596_();
            } else {
                say(player, "star_forge.full");
            }
            return;
        }
        ItemStack made = output.getStackInSlot(0);
        // An empty hand collects the whole output stack; any other hand just hears both stores and
        // both slot counts.
        if (held.m_41619_() && !made.m_41619_()) {
            ItemStack out = output.extractItem(0, made.m_41613_(), false);
            say(player, "star_forge.gave", out.m_41613_(), out.m_41786_());
            ItemHandlerHelper.giveItemToPlayer(player, out);
            m_6596_();
            return;
        }
        say(player, "star_forge.stores", figure(ise), figure(forgeEnergy),
                input.getStackInSlot(0).m_41613_(), made.m_41613_());
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[] {input, output};
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        if (capability == ForgeCapabilities.ENERGY && takesEnergy(side)) {
            // Energy is offered only on sides that takesEnergy allows.
            return energyCap.cast();
        }
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            // A null side sees both slots together; on a real side taking items wins over giving
            // them when both are allowed.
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
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
        inputCap.invalidate();
        outputCap.invalidate();
        bothCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Invalidated optionals stay invalid, so fresh ones are built over the same handlers.
        energyCap = LazyOptional.of(() -> energy);
        inputCap = LazyOptional.of(() -> input);
        outputCap = LazyOptional.of(() -> output);
        bothCap = LazyOptional.of(() -> new CombinedInvWrapper(input, output));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_IMMORTAL_ENERGY, ise);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128405_(TAG_PROGRESS, progress);
        tag.m_128365_(TAG_INPUT, input.serializeNBT());
        tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Stored values are clamped to the current capacities and a negative progress becomes 0; a
        // slot tag that is absent leaves that slot as it is.
        ise = MachineRules.clamp(tag.m_128454_(TAG_IMMORTAL_ENERGY), HeavenRules.forgeIseStore);
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), HeavenRules.forgeFeBuffer);
        progress = Math.max(0, tag.m_128451_(TAG_PROGRESS));
        if (tag.m_128441_(TAG_INPUT)) {
            input.deserializeNBT(tag.m_128469_(TAG_INPUT));
        }
        if (tag.m_128441_(TAG_OUTPUT)) {
            output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
        }
        // A null forging forces a recipe comparison on the first tick, resume keeps any loaded
        // progress through it, and the cleared cache makes the next lookup query again.
        forging = null;
        resume = progress > 0;
        lookedUp = null;
        lookup = null;
    }
}
