/*
 * Runs a pressing machine around a 37-slot grid that holds one item per slot, plus an output slot,
 * an unpack slot and a hand-back handler that can be resized. Each server tick, serverTick first
 * drops any hand-back items, then calls press while running. press advances progress only under
 * status 302, and when done it charges spiritual energy, takes one item from every grid slot and
 * adds the product to the output. Players can also call craft for a sumeru recipe matched over the
 * same grid, or decompress on the unpack slot, and interact feeds the grid through the hopper
 * rules. Capabilities, save and load all work on these same handlers, and every grid edit tells
 * SumeruCrafting that the layout changed.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;

/**
 * Block entity of the coal press: a 37-slot grid that is either pressed into a product with spiritual
 * energy or used for a sumeru recipe, an output slot, an unpack slot for compressed items and a hand-back
 * list for items that no longer fit the grid after loading.
 */
public class CoalPressBlockEntity extends MachineBlockEntity {

    /**
     * Save and load share these keys, so a key must be spelled the same in m_183515_ and
     * m_142466_, or saved data is not read back.
     */
    static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
    static final String TAG_PROGRESS = "Progress";
    static final String TAG_GRID = "Grid";
    static final String TAG_OUTPUT = "Output";
    static final String TAG_HAND_BACK = "HandBack";
    static final String TAG_UNPACK = "Unpack";

    /**
     * Raised only by spiritIn.receive up to the grade's buffer, lowered by press and craft, and
     * clamped to the buffer on load.
     */
    private long spiritualEnergy;
    /**
     * Counts ticks toward DenseRules.ticksAt(machineGrade()); it is set back to 0 after a product,
     * a finish without a product and a sumeru craft.
     */
    private int progress;

    private int quiet = 40; // countdown that keeps the light on for a while after pressing stops

    /** The pressing grid: 37 slots holding one item each. */
    private final ItemStackHandler grid = new ItemStackHandler(37) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return SumeruCrafting.layable(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            CoalPressBlockEntity.this.m_6596_();
            // Every grid edit, whether from hoppers, press, craft or layOut, clears the recipe
            // lookup so matched and begun see the new layout.
            CoalPressBlockEntity.this.recipes.changed();
        }
    };

    /** Sumeru recipe lookup over the grid. */
    private final SumeruCrafting recipes = new SumeruCrafting();

    /** Whether the grid is currently being laid out for a recipe. */
    boolean layingOut() {
        // True only when f_58857_ is set and CoalPressMenu.laid returns non-null for the matched
        // and begun recipes; while it holds, hopperGrid accepts nothing.
        return f_58857_ != null
                && CoalPressMenu.laid(recipes.matched(f_58857_, grid), recipes.begun(f_58857_, grid), grid)
                        != null;
    }

    /** Items that did not fit the grid on load; dropped into the world on the next tick. */
    private final ItemStackHandler handBack = new ItemStackHandler(0) {
        @Override
        protected void onContentsChanged(int slot) {
            CoalPressBlockEntity.this.m_6596_();
        }
    };

    /** Product slot: accepts nothing from outside, only gives. */
    private final ItemStackHandler output = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            CoalPressBlockEntity.this.m_6596_();
        }
    };

    /** Slot for a compressed item to be unpacked to the player. */
    private final ItemStackHandler unpack = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return CompressedItem.is(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            CoalPressBlockEntity.this.m_6596_();
        }
    };

    /** Grid view for hoppers: limited insertion, no extraction. */
    private final IItemHandlerModifiable hopperGrid = new IItemHandlerModifiable() {
        @Override
        public int getSlots() {
            return grid.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return grid.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.m_41619_() || layingOut()) {
                return stack; // nothing is accepted while a recipe is being laid out
            }
            ItemStack held = grid.getStackInSlot(slot);
            // The room comes from DenseRules.hopperRoom, using the slot's current count and
            // whether the stack joins the items already in the grid; zero or less refuses the
            // whole stack.
            int room = DenseRules.hopperRoom(held.m_41613_(), DensePressing.joins(grid, stack));
            if (room <= 0) {
                return stack;
            }
            // The offer is a copy of the stack, cut down to the room.
            ItemStack offer = stack.m_255036_(Math.min(room, stack.m_41613_()));
            ItemStack refused = grid.insertItem(slot, offer, simulate);
            // The remainder is a new copy of the stack, reduced by what the grid took. For
            // example, 5 offered with room 1 gives 1 taken and a copy of 4 returned; if nothing
            // was taken, the caller gets its own stack back.
            int taken = offer.m_41613_() - refused.m_41613_();
            return taken <= 0 ? stack : stack.m_255036_(stack.m_41613_() - taken);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.f_41583_; // the grid is never drained by hoppers
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return grid.isItemValid(slot, stack);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            // Unlike insertItem, this writes straight to the grid with no laying-out or room
            // check.
            grid.setStackInSlot(slot, stack);
        }
    };

    /** Spirit capability: receives while running, never gives. */
    private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
        @Override
        public long stored() {
            return spiritualEnergy;
        }

        @Override
        public long capacity() {
            return DenseRules.bufferAt(machineGrade());
        }

        @Override
        public long receive(long amount, boolean raw, boolean simulate) {
            // While the machine is not running, or SpiritRules.machineTakes rejects the raw flag,
            // nothing is taken, even in simulation.
            if (!running() || !SpiritRules.machineTakes(raw)) {
                return 0;
            }
            // The amount is bounded by the free room that MachineRules.room finds between stored
            // energy and capacity. A simulated call returns the same figure without changing the
            // store.
            long accepted = SpiritRules.taken(amount, MachineRules.room(spiritualEnergy, capacity()), Long.MAX_VALUE);
            if (!simulate && accepted > 0) {
                spiritualEnergy += accepted;
                m_6596_();
            }
            return accepted;
        }

        @Override
        public long extract(long requested, boolean simulate) {
            return 0; // the machine consumes on press; spirit is never pulled off it
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    };

    /**
     * These fields are not final because reviveCaps replaces them after invalidateCaps has closed
     * the old ones.
     */
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spiritIn);

    private LazyOptional<IItemHandler> gridCap = LazyOptional.of(() -> hopperGrid);

    private LazyOptional<IItemHandler> outputCap = LazyOptional.of(() -> output);

    /**
     * A new CombinedInvWrapper is built on first resolve; its slots 0–36 are the hopper grid and
     * slot 37 is the output.
     */
    private LazyOptional<IItemHandler> bothCap = LazyOptional.of(() -> new CombinedInvWrapper(hopperGrid, output));

    public CoalPressBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechDense.COAL_PRESS_TYPE.get(), pos, state);
    }

    @Override
    public String name() {
        return "coal_press";
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    // Sides: spirit from every side; items go in everywhere but the bottom and come out at the bottom.
    public static boolean takesPressing(Direction side) {
        // A null side counts as both taking and giving, so a null-side item query gets the
        // combined handler.
        return side == null || side != Direction.DOWN;
    }

    public static boolean givesPressed(Direction side) {
        return side == null || side == Direction.DOWN;
    }

    public static boolean takesSpirit(Direction side) {
        return true;
    }

    @Override
    protected MachineSides faces() {
        // The fourth rule is passed as null.
        return new MachineSides(CoalPressBlockEntity::takesPressing, CoalPressBlockEntity::givesPressed,
                CoalPressBlockEntity::takesSpirit, null);
    }

    @Override
    protected IItemHandler itemsOut() {
        return output;
    }

    public ItemStackHandler grid() {
        return grid;
    }

    public ItemStackHandler output() {
        return output;
    }

    public ItemStackHandler unpack() {
        return unpack;
    }

    /**
     * Unpacks one compressed item from the unpack slot and gives its contents to the player.
     */
    public boolean decompress(Player player) {
        ItemStack stack = unpack.getStackInSlot(0);
        // The player, the tier and count test and the compressed-item test must all pass; a null
        // player gets no message.
        if (player == null || !CompressRules.canUnpack(CompressedItem.tier(stack), stack.m_41613_())
                || !CompressedItem.is(stack)) {
            if (player != null) {
                say(player, "coal_press.nothing");
            }
            return false;
        }
        // An empty unpacked result returns false before anything is taken, so the compressed item
        // stays in the slot.
        ItemStack loose = CompressedItem.unpacked(stack);
        if (loose.m_41619_()) {
            return false;
        }
        Component label = stack.m_41786_(); // capture before the stack empties
        // One compressed item is removed before its contents are handed out.
        unpack.extractItem(0, 1, false);
        // The contents are handed out in pieces no larger than their max stack size; 200 loose
        // items with a max of 64 go out as 64, 64, 64 and 8.
        for (int left = loose.m_41613_(); left > 0;) {
            int take = Math.min(left, loose.m_41741_());
            ItemStack part = loose.m_255036_(take); // each stack capped at its own max size
            // Any piece the inventory call refuses is passed to m_36176_ instead.
            if (!player.m_150109_().m_36054_(part)) {
                player.m_36176_(part, false);
            }
            left -= take;
        }
        say(player, "coal_press.unpacked", label, loose.m_41613_(), loose.m_41786_());
        m_6596_();
        return true;
    }

    public long spiritualEnergy() {
        return spiritualEnergy;
    }

    /**
     * Machine status: the sumeru craft status when the grid takes the recipe way, otherwise the pressing status.
     */
    int status() {
        SumeruRecipe filling = recipes.matched(f_58857_, grid);
        // The recipe way is chosen by SumeruRules.way from whether a recipe matches and whether
        // all 37 slots are ready. Otherwise the pressing status is used, and SumeruRules.shown
        // adjusts it when a recipe has been begun.
        if (SumeruRules.way(filling != null, DensePressing.slotsReady(grid) == 37) == 1) {
            return SumeruRules.craftStatus(filling.se(), spiritualEnergy, DenseRules.bufferAt(machineGrade()));
        }
        int pressing = DensePressing.status(grid, output.getStackInSlot(0), spiritualEnergy, machineGrade());
        return SumeruRules.shown(pressing, recipes.begun(f_58857_, grid) != null);
    }

    /**
     * First readout figure for the current status.
     */
    long figureA() {
        int status = status();
        if (DenseRules.crafting(status)) {
            // During a craft status, the first figure is the matched recipe's spiritual-energy
            // price.
            return recipes.matched(f_58857_, grid).se();
        }
        if (status == 311) {
            // Under status 311, the two figures read as the begun recipe's placed count and its
            // asked count.
            return recipes.begun(f_58857_, grid).placed(grid);
        }
        return DensePressing.figureA(status, grid, machineGrade());
    }

    /**
     * Second readout figure for the current status.
     */
    long figureB() {
        int status = status();
        if (status == 310) {
            // Under status 310, the second figure is the buffer capacity for the current grade.
            return DenseRules.bufferAt(machineGrade());
        }
        if (DenseRules.crafting(status)) {
            return spiritualEnergy;
        }
        if (status == 311) {
            return recipes.begun(f_58857_, grid).asked();
        }
        return DensePressing.figureB(status, grid, spiritualEnergy, machineGrade());
    }

    /**
     * Crafts the sumeru recipe laid out in the grid, paying its price in spiritual energy.
     */
    public boolean craft(Player player) {
        if (player == null || f_58857_ == null) {
            return false;
        }
        // The lookup is cleared first so that the recipe checked below matches the grid as it is
        // at the moment of the click.
        recipes.changed(); // force a fresh recipe lookup
        SumeruRecipe recipe = recipes.matched(f_58857_, grid);
        if (recipe == null) {
            say(player, "coal_press.no_recipe");
            return false;
        }
        long price = recipe.se();
        long cap = DenseRules.bufferAt(machineGrade());
        // When the craft is refused, the message tells apart a price above the buffer itself from
        // a store that is too low for the price.
        if (!SumeruRules.crafts(true, price, spiritualEnergy, cap)) {
            if (price > cap) {
                say(player, "coal_press.craft_dear", figure(price), figure(cap));
            } else {
                say(player, "coal_press.craft_short", figure(price), figure(spiritualEnergy));
            }
            return false;
        }
        ItemStack result = recipe.result();
        // Energy is paid before the grid is consumed; from here on nothing else can fail.
        spiritualEnergy -= price;
        List<ItemStack> remainders = new ArrayList<>();
        for (int slot = 0; slot < grid.getSlots(); slot++) {
            // Only the slots the recipe wants lose an item; other laid items stay.
            if (recipe.wants(slot)) {
                ItemStack back = grid.extractItem(slot, 1, false);
                if (back.hasCraftingRemainingItem()) {
                    ItemStack owed = back.getCraftingRemainingItem();
                    if (!owed.m_41619_()) {
                        // a single remainder goes back into its emptied slot, anything else to the player
                        if (grid.getStackInSlot(slot).m_41619_() && owed.m_41613_() <= 1) {
                            grid.setStackInSlot(slot, owed);
                        } else {
                            remainders.add(owed);
                        }
                    }
                }
            }
        }
        // The player gets a copy, so the recipe's own result stack is never handed out or marked.
        ItemStack crafted = result.m_41777_();
        if (player instanceof ServerPlayer maker) {
            // RefinerMark.refined is applied only for a ServerPlayer, and it runs before the copy
            // is given.
            RefinerMark.refined(maker, crafted);
        }
        give(player, crafted);
        for (ItemStack owed : remainders) {
            give(player, owed);
        }
        progress = 0;
        m_6596_();
        say(player, "coal_press.crafted", result.m_41613_(), result.m_41786_(), figure(price));
        return true;
    }

    private static void give(Player player, ItemStack stack) {
        // Empty stacks are skipped; a stack the inventory refuses goes to m_36176_.
        if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false); // full inventory drops at the player's feet
        }
    }

    @Override
    public MachineReadout readout() {
        // Each figure is a supplier, so the readout reads the current values each time it is
        // polled instead of a snapshot.
        return controlled(new MachineReadout(this::status, () -> spiritualEnergy,
                () -> DenseRules.bufferAt(machineGrade()), () -> progress,
                () -> DenseRules.ticksAt(machineGrade()), this::figureA, this::figureB));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new CoalPressMenu(id, inventory, this);
    }

    /**
     * Drops owed items, presses while running, updates the light and chimes on the output fill.
     */
    @Override
    public void serverTick() {
        // Owed items are dropped before pressing, so they leave the block on the first tick after
        // load.
        if (handBack.getSlots() > 0) {
            giveBack();
        }
        boolean working = false, completed = false;
        if (running()) {
            working = press();
            // Completed equals working, so the m_6596_ call below runs on every tick that press
            // reports work, not only when a product appears.
            completed = working;
        }
        // quiet is recomputed each tick from whether work happened, and the light follows it. This
        // keeps the light on for a while after pressing stops instead of flicking off at once.
        quiet = MachineRules.quietAfter(working, quiet);
        light(MachineRules.lit(quiet));
        if (completed) {
            m_6596_();
        }
        // The output count and max size are passed to chime every tick, whether or not anything
        // was pressed.
        chime(output.getStackInSlot(0).m_41613_(), output.getStackInSlot(0).m_41741_());
    }

    /**
     * Advances pressing by one tick; when done, pays the cost, takes one item from every grid slot and
     * adds the product to the output.
     */
    boolean press() {
        int status = status();
        long stored = spiritualEnergy;
        // progress goes through DenseRules.progress every tick, with the flag false under any
        // status other than 302.
        progress = DenseRules.progress(progress, status == 302);
        if (status != 302) {
            return false;
        }
        if (!DenseRules.done(progress, DenseRules.ticksAt(machineGrade()))) {
            // Still counting counts as working, which keeps quiet and the light active.
            return true;
        }
        // The grid piece is copied before the grid is emptied, so product and cost are taken from
        // an unchanged stack.
        ItemStack compressed = DensePressing.gridPiece(grid).m_41777_();
        ItemStack product = DensePressing.product(compressed);
        long cash = DensePressing.cost(compressed);
        // With no product, or a stored amount below the cost, progress restarts and neither energy
        // nor items are taken.
        if (product.m_41619_() || stored < cash) {
            progress = 0; // no product or not enough energy: nothing is consumed
            return false;
        }
        spiritualEnergy = stored - cash;
        for (int slot = 0; slot < grid.getSlots(); slot++) {
            // Every grid slot gives up one item; since the slot limit is 1, the grid ends up
            // empty.
            grid.extractItem(slot, 1, false);
        }
        ItemStack present = output.getStackInSlot(0);
        // An empty output takes the product; otherwise the present stack is kept and its count
        // grows by the product count.
        output.setStackInSlot(0, present.m_41619_() ? product
                : present.m_255036_(present.m_41613_() + product.m_41613_()));
        progress = 0;
        return true;
    }

    /** Right click: feeds pressable items into the grid, hands out the product, or reports the stores. */
    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Pressable items in hand go through hopperGrid.insertItem slot by slot, so the laying-out
        // and room rules apply just as for hoppers.
        if (DensePressing.pressable(held)) {
            int before = held.m_41613_();
            ItemStack left = held.m_41777_();
            for (int slot = 0; slot < grid.getSlots() && !left.m_41619_(); slot++) {
                left = hopperGrid.insertItem(slot, left, false); // same rules as a hopper
            }
            // The hand is set to whatever was left, which may be the untouched copy when nothing
            // fit.
            player.m_21008_(hand, left);
            int taken = before - left.m_41613_();
            if (taken > 0) {
                say(player, "coal_press.took", taken, held.m_41786_());
                m_6596_();
            } else {
                say(player, "coal_press.full");
            }
            return;
        }
        ItemStack product = output.getStackInSlot(0);
        // Only an empty hand takes the product, and it takes the whole output stack at once.
        if (held.m_41619_() && !product.m_41619_()) {
            say(player, "coal_press.gave", product.m_41613_(), product.m_41786_());
            ItemStack out = output.extractItem(0, product.m_41613_(), false);
            if (!player.m_150109_().m_36054_(out)) {
                player.m_36176_(out, false);
            }
            m_6596_();
            return;
        }
        // Any other click reports the stored energy and how many of the 37 slots are ready.
        say(player, "coal_press.stores", figure(spiritualEnergy),
                DensePressing.slotsReady(grid), 37);
    }

    @Override
    protected ItemStackHandler[] held() {
        // The four handlers are listed in this order: grid, output, unpack, hand-back.
        return new ItemStackHandler[] { grid, output, unpack, handBack };
    }

    /**
     * Drops every owed item one block above the machine and clears the hand-back list.
     */
    private void giveBack() {
        // If f_58857_ is not set, the owed list stays in place and is tried again on the next
        // tick.
        if (f_58857_ == null) {
            return;
        }
        BlockPos above = f_58858_.m_7494_();
        for (int slot = 0; slot < handBack.getSlots(); slot++) {
            ItemStack delivered = handBack.getStackInSlot(slot);
            if (!delivered.m_41619_()) {
                // Copies are dropped one block above the machine; the list is cleared below
                // instead of being emptied slot by slot.
                Containers.m_18992_(f_58857_, above.m_123341_(), above.m_123342_(), above.m_123343_(),
                        delivered.m_41777_());
            }
        }
        handBack.setSize(0);
        m_6596_();
    }

    /** Loads the saved grid; if its stacks don't map slot for slot, lays them out one item per slot and keeps the rest to hand back. */
    private void layOut(CompoundTag saved) {
        // The saved tag is first read into a scratch handler; DenseRules.slotForSlot then decides
        // from its slot count whether the tag can be loaded straight into grid.
        ItemStackHandler read = new ItemStackHandler(37);
        read.deserializeNBT(saved);
        if (DenseRules.slotForSlot(read.getSlots())) {
            grid.deserializeNBT(saved);
            return;
        }
        ItemStack[] stacks = new ItemStack[read.getSlots()];
        int[] counts = new int[stacks.length];
        for (int slot = 0; slot < stacks.length; slot++) {
            stacks[slot] = read.getStackInSlot(slot).m_41777_();
            counts[slot] = stacks[slot].m_41613_();
        }
        // laidFrom maps each grid slot to an index in stacks, or to a negative value for a slot
        // left empty.
        int[] from = DenseRules.laidFrom(counts);
        for (int slot = 0; slot < grid.getSlots(); slot++) {
            // Each laid slot takes one item from its source stack, and whatever is left in stacks
            // after this loop is kept for hand-back. A saved stack of 3 mapped to one slot lays 1
            // and owes 2.
            grid.setStackInSlot(slot, from[slot] < 0 ? ItemStack.f_41583_ : stacks[from[slot]].m_41620_(1));
        }
        List<ItemStack> past = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                past.add(stack);
            }
        }
        keepToHandBack(past);
    }

    /** Appends the given stacks to the non-empty stacks already owed back. */
    private void keepToHandBack(List<ItemStack> more) {
        if (more.isEmpty()) {
            return;
        }
        // The existing items are collected first because setSize replaces the handler's contents,
        // and empty entries are dropped while they are collected.
        List<ItemStack> all = new ArrayList<>();
        for (int slot = 0; slot < handBack.getSlots(); slot++) {
            if (!handBack.getStackInSlot(slot).m_41619_()) {
                all.add(handBack.getStackInSlot(slot));
            }
        }
        all.addAll(more);
        handBack.setSize(all.size());
        for (int slot = 0; slot < all.size(); slot++) {
            handBack.setStackInSlot(slot, all.get(slot));
        }
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Spirit is exposed only on sides where takesEnergy holds; otherwise the request falls
        // through to the item checks and then to super.
        if (cap == BlackTechSpirit.SPIRIT && takesEnergy(side)) {
            return spiritCap.cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            boolean takes = takesItems(side);
            boolean gives = givesItems(side);
            if (takes && gives) {
                // Combined handler slots 0–36 are the hopper grid and slot 37 is the output, so
                // extraction from this handler can only ever reach the output.
                return bothCap.cast(); // a side that both takes and gives sees grid and output together
            }
            if (takes) {
                return gridCap.cast();
            }
            if (gives) {
                return outputCap.cast();
            }
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // All four optionals are closed here so that neighbours drop their cached handlers;
        // reviveCaps must then rebuild them.
        spiritCap.invalidate();
        gridCap.invalidate();
        outputCap.invalidate();
        bothCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // New optionals replace the closed ones; without this, capability holders would keep
        // seeing invalid optionals.
        spiritCap = LazyOptional.of(() -> spiritIn);
        gridCap = LazyOptional.of(() -> hopperGrid);
        outputCap = LazyOptional.of(() -> output);
        bothCap = LazyOptional.of(() -> new CombinedInvWrapper(hopperGrid, output));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
        tag.m_128405_(TAG_PROGRESS, progress);
        tag.m_128365_(TAG_GRID, grid.serializeNBT());
        tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
        tag.m_128365_(TAG_UNPACK, unpack.serializeNBT());
        // The hand-back tag is written only while items are owed, so loading without it keeps
        // handBack at size 0.
        if (handBack.getSlots() > 0) {
            tag.m_128365_(TAG_HAND_BACK, handBack.serializeNBT()); // only while items are owed back
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Stored energy is clamped to the current grade's buffer, and a negative progress is
        // raised to 0.
        spiritualEnergy = MachineRules.clamp(tag.m_128454_(TAG_SPIRITUAL_ENERGY),
                DenseRules.bufferAt(machineGrade()));
        progress = Math.max(0, tag.m_128451_(TAG_PROGRESS));
        // handBack is loaded before the grid, so leftovers from layOut are appended to items that
        // were already owed instead of replacing them.
        if (tag.m_128441_(TAG_HAND_BACK)) {
            handBack.deserializeNBT(tag.m_128469_(TAG_HAND_BACK));
        }
        if (tag.m_128441_(TAG_GRID)) {
            layOut(tag.m_128469_(TAG_GRID));
        }
        if (tag.m_128441_(TAG_OUTPUT)) {
            output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
        }
        if (tag.m_128441_(TAG_UNPACK)) {
            unpack.deserializeNBT(tag.m_128469_(TAG_UNPACK));
        }
    }

}
