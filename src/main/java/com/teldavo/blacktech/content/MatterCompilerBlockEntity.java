/*
 * Runs one print order at a time. A player picks a printable item and an amount. Each running
 * tick, the machine sizes a batch to fit the order, the adjacent containers and its single output
 * slot. It pays for the batch in per-tick instalments, drawing first on the atom store's SE and
 * then on its spiritual buffer, and once fully paid it takes the atoms and adds the batch to the
 * output slot. order() resets the shared order, batch, progress and payment fields, print()
 * advances them, and the save/load pair persists them; spiritual energy only enters through the
 * receive capability, and prints leave through the output item capability or an empty-handed
 * interaction.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Matter Compiler machine: one order, payment charged one SE-tick at a
 * time, and printing from stored atoms.
 */
public class MatterCompilerBlockEntity extends MachineBlockEntity {
    /**
     * NBT keys for the save/load pair; most are written only when non-zero, so a missing key loads
     * back as zero, null or an empty string.
     */
    static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
    static final String TAG_PROGRESS = "Progress";
    static final String TAG_PAID = "Paid";
    static final String TAG_ORDER = "Order";
    static final String TAG_ORDER_LEFT = "OrderLeft";
    static final String TAG_PRINTED = "Printed";
    static final String TAG_OUTPUT = "Output";
    static final String TAG_BATCH = "Batch";
    static final String TAG_ORDERED_BY = "OrderedBy";
    static final String TAG_ORDERED_BY_NAME = "OrderedByName";

    /**
     * Spiritual buffer in SE, clamped to buffer() at the start of every tick and drawn on only
     * after the atom store's SE.
     */
    private long spiritualEnergy;
    /**
     * Paying ticks completed for the open batch, from 0 up to needed(); reset after a print and by
     * order().
     */
    private int progress;
    /**
     * SE paid so far toward the open batch; order() moves it back into the buffer as far as it
     * fits.
     */
    private long paid;
    private Item order;
    /**
     * Pieces still to print, reduced by each finished batch; the order counts as open only while
     * this is above zero.
     */
    private int orderLeft;
    private int printed;
    // The player who placed the current order. Null = unknown.
    private java.util.UUID orderedBy;
    /**
     * Empty whenever orderedBy is null; written and read only together with it.
     */
    private String orderedByName = "";
    /**
     * Size of the open batch, 0 when none is open; fixed once chosen so that price and atoms stay
     * the same across all its paying ticks.
     */
    private int batch;
    /**
     * Passed through MachineRules.quietAfter each tick, and its result decides the light.
     */
    private int quiet = 40;
    /**
     * Whether the last tick's print() returned true; status() reads it.
     */
    private boolean workedLast;

    private final MatterStore.Kept store = new MatterStore.Kept();

    /**
     * One-slot output whose isItemValid refuses everything, so automation can only extract;
     * print() fills it with setStackInSlot, which does not go through that check.
     */
    private final net.minecraftforge.items.ItemStackHandler output =
            new net.minecraftforge.items.ItemStackHandler(1) {
        @Override public boolean isItemValid(int slot, net.minecraft.world.item.ItemStack stack) { return false; }
        @Override protected void onContentsChanged(int slot) { MatterCompilerBlockEntity.this.m_6596_(); }
    };

    // Spiritual input. The block only accepts while running; nothing can be
    // extracted.
    private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
        @Override public long stored() { return spiritualEnergy; }
        @Override public long capacity() { return buffer(); }
        // Nothing is taken while the machine is not running or when SpiritRules rejects this kind
        // of energy; otherwise the offer is cut to the free room below capacity().
        @Override public long receive(long amount, boolean raw, boolean simulate) {
            if (!running() || !SpiritRules.machineTakes(raw)) return 0;
            long taken = SpiritRules.taken(amount,
                    MachineRules.room(spiritualEnergy, capacity()), Long.MAX_VALUE);
            // A simulated offer reports the same amount without storing it.
            if (!simulate && taken > 0) { spiritualEnergy += taken; MatterCompilerBlockEntity.this.m_6596_(); }
            return taken;
        }
        @Override public long extract(long amount, boolean simulate) { return 0; }
        @Override public boolean canReceive() { return true; }
        @Override public boolean canExtract() { return false; }
    };

    /**
     * Held in non-final fields because reviveCaps must build fresh wrappers after invalidateCaps
     * has invalidated these.
     */
    private net.minecraftforge.common.util.LazyOptional<SpiritualEnergy> spiritCap =
            net.minecraftforge.common.util.LazyOptional.of(() -> spiritIn);
    private net.minecraftforge.common.util.LazyOptional<net.minecraftforge.items.IItemHandler> outputCap =
            net.minecraftforge.common.util.LazyOptional.of(() -> output);

    public MatterCompilerBlockEntity(net.minecraft.core.BlockPos pos,
                                     net.minecraft.world.level.block.state.BlockState state) {
        super(BlackTechMatter.COMPILER_TYPE.get(), pos, state);
    }

    @Override public String name() { return "matter_compiler"; }

    @Override public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    // Prints leave and spirit enters on every side; the other roles stay unset.
    public static boolean takesSpirit(net.minecraft.core.Direction side) { return true; }
    public static boolean givesPrints(net.minecraft.core.Direction side) { return true; }
    @Override protected MachineSides faces() {
        return new MachineSides(null, MatterCompilerBlockEntity::givesPrints,
                MatterCompilerBlockEntity::takesSpirit, null);
    }
    @Override protected net.minecraftforge.items.IItemHandler itemsOut() { return output; }

    /** Spiritual capacity: 1M SE, scaled by the machine grade. */
    public long buffer() { return MachineGrades.store(1_000_000L, machineGrade()); }
    /** Ticks per batch: 40, paced by the machine grade. */
    public int needed() { return MachineGrades.paced(40, machineGrade()); }

    public Item order() { return order; }
    public int orderLeft() { return orderLeft; }
    public int printed() { return printed; }
    // Atoms this compiler is carrying.
    public MatterStore touched() { return store.of(this); }

    /**
     * Rejects null, the empty item and items MatterWorth flags as never or unprinted; the rest
     * need a worth whose compileSe(100L) stays below Long.MAX_VALUE, the same call that sets the
     * per-piece price in status() and print().
     */
    public static boolean printable(Item item) {
        if (item == null || item == Items.f_41852_ || MatterWorth.never(item) || MatterWorth.unprinted(item)) return false;
        MatterRules.Worth w = MatterWorth.worth(item);
        return w != null && w.compileSe(100L) < Long.MAX_VALUE;
    }

    // Drones are only printable on a machine of the grade their kind allows.
    public static boolean printableAt(Item item, int machineGrade) {
        if (!printable(item)) return false;
        // Non-drone items pass on printability alone; drones also need DroneRules to allow their
        // kind on this grade.
        return !(item instanceof DroneItem d)
                || DroneRules.printsOn(d.kind(), machineGrade);
    }

    // A printable drone whose kind this machine grade cannot print.
    public static boolean tooWide(Item item, int machineGrade) {
        // Unlike !printableAt, this is false for items that are not printable at all, so a caller
        // can tell a grade limit apart from an unprintable item.
        return printable(item) && item instanceof DroneItem d
                && !DroneRules.printsOn(d.kind(), machineGrade);
    }

    /** Replacing an order refunds its payment into the buffer (as far as it
     *  fits) and resets progress, batch and the printed count. */
    public void order(Item item, int muster, net.minecraft.world.entity.player.Player by) {
        // A new order needs a container nearby; clearing (muster 0) always works.
        if (muster > 0 && !chestNearby()) return;
        // Runs before the muster check, so clearing an order with muster 0 also returns its
        // payment.
        spiritualEnergy += Math.min(paid, MachineRules.room(spiritualEnergy, buffer()));
        paid = 0;
        progress = 0;
        batch = 0;
        printed = 0;
        // A muster for an item this grade cannot print clears the order instead of keeping the old
        // one; MatterRules.orderCount turns the muster into the piece count.
        if (muster > 0 && printableAt(item, machineGrade())) {
            order = item;
            orderLeft = MatterRules.orderCount(muster);
        } else {
            order = null;
            orderLeft = 0;
        }
        // Remember who placed the order so printed drones carry their owner.
        orderedBy = (order != null && by != null) ? by.m_20148_() : null;
        // orderedBy is non-null only when by was, so the name lookup never reaches a null player.
        orderedByName = orderedBy == null ? "" : by.m_36316_().getName();
        m_6596_();
    }

    /** Stamp a newly printed drone with the player recorded with the order;
     *  non-drones pass through untouched. */
    ItemStack printedFor(ItemStack made) {
        if (made.m_41720_() instanceof DroneItem)
            DroneItem.mark(made, orderedBy, orderedByName);
        return made;
    }

    // ---- nearby containers, six faces -----------------------------------

    public boolean chestNearby() {
        // Needs a level; true as soon as one of the six neighbours yields an item handler through
        // taker().
        if (f_58857_ == null) return false;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values())
            if (taker(d) != null) return true;
        return false;
    }
    private net.minecraftforge.items.IItemHandler taker(net.minecraft.core.Direction side) {
        // Returns null for a side that gives no items, a neighbour position that fails the level's
        // check, a missing block entity, or no item handler on the facing side.
        if (f_58857_ == null || !givesItems(side)) return null;
        var at = f_58858_.m_121945_(side);
        if (!f_58857_.m_46749_(at)) return null;
        var be = f_58857_.m_7702_(at);
        return be == null ? null : be.getCapability(
                net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER,
                side.m_122424_()).orElse(null);
    }
    /**
     * Simulates inserting want pieces into each neighbour and keeps the best single container, not
     * the sum: neighbours that would accept 20 and 64 of a 64 stack give 64, and want 0 gives 0.
     */
    int takes(Item item, int want) {
        int most = 0;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            var inv = taker(d);
            if (inv == null || want <= 0) continue;
            var left = net.minecraftforge.items.ItemHandlerHelper.insertItem(inv,
                    new ItemStack(item, want), true);
            most = Math.max(most, want - left.m_41613_());
        }
        return most;
    }

    // Room for the item in the single output slot; a slot holding anything
    // else means zero.
    int outputRoom(Item item) {
        // An empty slot offers a full max stack; a slot holding the same plain item offers what is
        // left, e.g. 50 held of a 64 stack gives 14.
        ItemStack held = output.getStackInSlot(0);
        if (held.m_41619_()) return new ItemStack(item).m_41741_();
        if (!held.m_150930_(item) || !MatterWorth.plain(held)) return 0;
        return Math.max(0, held.m_41741_() - held.m_41613_());
    }
    // Batch size bounded by the order, the nearby containers and the output slot.
    int planned(Item item) {
        // The max stack size caps both the container probe and the slot room, so a batch never
        // exceeds one stack.
        int cap = new ItemStack(item).m_41741_();
        return MatterRules.batch(cap, orderLeft,
                Math.min(takes(item, cap), outputRoom(item)));
    }
    // The payable pool: the atom store's SE first, then the spiritual buffer.
    long available() { return MatterRules.addCapped(store.of(this).se(), spiritualEnergy); }
    /**
     * The part of se not covered by the store, taken as se minus takeSe's result, comes from the
     * buffer: if takeSe reports 300 of 500, the buffer pays 200, floored so it never goes
     * negative.
     */
    private void spend(long se) {
        se = Math.max(0, se);
        long from = se - store.of(this).takeSe(se);
        spiritualEnergy -= Math.min(spiritualEnergy, from);
    }

    // ---- gauge ----------------------------------------------------------
    int status() {
        // Returns 505 when the last tick printed or paid and a container is adjacent; otherwise
        // MatterRules.compilerStatus combines flags for container, open order, atoms held, atoms
        // for the batch, this tick's instalment and a plannable batch.
        boolean pull = chestNearby();
        if (workedLast && pull) return 505;
        if (order != null && orderLeft > 0) {
            MatterRules.Worth w = MatterWorth.worth(order);
            MatterStore ms = store.of(this);
            // The open batch if there is one, else the next planned batch
            // (at least one piece).
            int need = batch > 0 ? batch : Math.max(1, planned(order));
            boolean piecesAvailable = batch > 0 || planned(order) > 0;
            // Atoms are checked for the whole batch, but payment only for this tick's instalment,
            // matching how print() charges.
            boolean piece = w != null && ms.holds(MatterRules.timesPieces(MatterRules.compiled(w), need));
            long unit = w == null ? Long.MAX_VALUE : w.compileSe(100L);
            long owed = MatterRules.timesPrice(unit, need);
            // The local paid shadows the field; this.paid is the amount already paid toward the
            // batch.
            boolean paid = available() >= MatterRules.payThisTick(owed, this.paid, progress, needed());
            return MatterRules.compilerStatus(pull, true, ms.any(),
                    piece, paid, piecesAvailable, false);
        }
        // With no open order, every readiness flag is true and the last flag reports whether
        // anything was printed.
        return MatterRules.compilerStatus(pull, false, true,
                true, true, true,
                printed > 0);
    }
    /**
     * Feed the readout as the printed count and the pieces still owed.
     */
    long figureA() { return printed; }
    long figureB() { return orderLeft; }

    @Override public MachineReadout readout() {
        // The suppliers read the fields on every call, so the gauge follows the live state.
        return controlled(new MachineReadout(this::status, () -> spiritualEnergy, this::buffer,
                () -> progress, this::needed, this::figureA, this::figureB));
    }

    // ---- menu -----------------------------------------------------------
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inv, net.minecraft.world.entity.player.Player player) {
        return new MatterCompilerMenu(id, inv, this);
    }

    // =======================================================================
    // tick
    // =======================================================================
    @Override public void serverTick() {
        // Clamping first trims energy above a buffer() that a lower machineGrade() has shrunk,
        // before any payment or chime uses it.
        spiritualEnergy = MachineRules.clamp(spiritualEnergy, buffer());
        boolean worked = false;
        // When not running, print() is skipped, so workedLast becomes false and quiet sees an idle
        // tick.
        if (running()) worked = print();
        workedLast = worked;
        quiet = MachineRules.quietAfter(worked, quiet);
        light(MachineRules.lit(quiet));
        chime(spiritualEnergy, buffer());
    }

    /** Pay for the current batch one tick of progress at a time, then print
     *  it into the output slot once fully paid. An order that is no longer
     *  printable on this machine is cleared. */
    boolean print() {
        // Without an open order, any stale progress and batch are dropped.
        if (order == null || orderLeft <= 0) { progress = 0; batch = 0; return false; }
        MatterRules.Worth w = MatterWorth.worth(order);
        // Checked every tick because the grade can change; clearing goes through order(null, 0,
        // null), which also refunds the payment.
        if (w == null || !printableAt(order, machineGrade())) { order(null, 0, null); return false; }
        MatterStore ms = store.of(this);
        // Missing atoms or no adjacent container pauses the work without touching progress.
        if (!ms.any() || !chestNearby()) return false;

        long[] ps = MatterRules.compiled(w);
        // A batch is sized only when none is open: MatterRules.affordable cuts the plan to what
        // the held atoms cover, and a result of 0 waits.
        if (batch <= 0) {
            int fit = MatterRules.affordable(planned(order), ms.held(), ps);
            if (fit <= 0) return false;
            batch = fit; paid = 0; progress = 0;
        }
        // Atom amounts are multiplied by the batch as BigInteger, and the price goes through
        // MatterRules.timesPrice.
        BigInteger[] atoms = MatterRules.timesPieces(ps, batch);
        long unit = w.compileSe(100L);
        long owed = MatterRules.timesPrice(unit, batch);
        int need = needed();

        // 1. PAY, one tick of progress at a time, from the store's SE first,
        //    then the spiritual buffer. A dry pool pauses here.
        if (progress < need) {
            // The instalment depends on owed, paid and progress; paidNow limits it to the
            // available pool, and progress rises only when MatterRules.advances accepts what was
            // paid.
            long eachTick = MatterRules.payThisTick(owed, paid, progress, need);
            long pay = MatterRules.paidNow(eachTick, available());
            spend(pay); paid += pay;
            if (pay > 0) this.m_6596_();
            if (!MatterRules.advances(eachTick, pay)) return false;
            progress++; m_6596_();
            // Every paying tick before the last returns true; the final one falls through and
            // prints in the same tick.
            if (progress < need) return true;
        }
        // 2. PRINT the whole batch from the stored atoms.
        if (!ms.take(atoms)) return false;
        if (outputRoom(order) < batch) return false;
        var held = output.getStackInSlot(0);
        // printedFor stamps only a fresh stack in an empty slot; a non-empty slot just has its
        // count raised.
        output.setStackInSlot(0, held.m_41619_()
                ? printedFor(new ItemStack(order, batch)) : held.m_255036_(held.m_41613_() + batch));
        printed += batch;
        orderLeft -= batch;
        // Clearing batch makes the next tick plan a new batch sized to what is left.
        paid = 0; progress = 0; batch = 0;
        m_6596_();
        return true;
    }

    @Override public void interact(net.minecraft.world.entity.player.Player player, InteractionHand hand) {
        var held = output.getStackInSlot(0);
        // With an empty hand and prints waiting, the whole output stack is handed over; otherwise
        // the player gets the buffer level and the stored vessels.
        if (player.m_21120_(hand).m_41619_() && !held.m_41619_()) {
            // Read before extracting: the handed-out stack shrinks as it is added.
            int count = held.m_41613_();
            Component name = held.m_41786_();
            var out = output.extractItem(0, count, false);
            // Whatever the inventory cannot take is dropped for the player instead.
            if (!player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
            say(player, "matter_compiler.gave", count, name);
        } else {
            say(player, "matter_compiler.stores", figure(spiritualEnergy), figure(buffer()),
                    store.of(this).vessels());
        }
    }

    /** Tooltip lines: pace, buffer size and price. */
    public static void gradeLines(int grade, java.util.List<Component> tip) {
        // Uses the same base values as needed() and buffer(), 40 ticks and 1,000,000 SE scaled by
        // grade, and the 100 passed to compileSe.
        String k = "teldavo_black_tech.";
        tip.add(Component.m_237110_("tooltip." + k + "matter_compiler.pace", MachineGrades.paced(40, grade),
                figure(MachineGrades.store(1_000_000L, grade))).m_130940_(net.minecraft.ChatFormatting.GRAY));
        tip.add(Component.m_237110_("tooltip." + k + "matter_compiler.price", 100L)
                .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
    }

    @Override protected net.minecraftforge.items.ItemStackHandler[] held() {
        // Only the output handler is returned; the compiler keeps no other item slots.
        return new net.minecraftforge.items.ItemStackHandler[] { output };
    }

    @Override
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(
            net.minecraftforge.common.capabilities.Capability<T> cap,
            net.minecraft.core.Direction side) {
        // Each capability is offered only on sides the machine's side rules allow; everything else
        // goes to the base class.
        if (cap == BlackTechSpirit.SPIRIT && takesEnergy(side)) return spiritCap.cast();
        if (cap == net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER && givesItems(side))
            return outputCap.cast();
        return super.getCapability(cap, side);
    }

    @Override public void invalidateCaps() {
        super.invalidateCaps();
        // Both wrappers are invalidated so holders drop them; reviveCaps creates replacements.
        spiritCap.invalidate();
        outputCap.invalidate();
    }

    @Override public void reviveCaps() {
        super.reviveCaps();
        spiritCap = net.minecraftforge.common.util.LazyOptional.of(() -> spiritIn);
        outputCap = net.minecraftforge.common.util.LazyOptional.of(() -> output);
    }

    /** The item's numeric registry id, or -1 for no item. */
    public static int itemNumber(Item item) {
        // Uses the built-in item registry's numeric id for the item.
        return item == null ? -1 : BuiltInRegistries.f_257033_.m_7447_(item);
    }

    // ---- durability -----------------------------------------------------
    @Override protected void m_183515_(CompoundTag tag) {
        // Zero values are left out; the order is written only while pieces remain, and the orderer
        // only with an order.
        super.m_183515_(tag);
        if (spiritualEnergy > 0) tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
        if (progress > 0) tag.m_128405_(TAG_PROGRESS, progress);
        if (paid > 0) tag.m_128356_(TAG_PAID, paid);
        var orderId = order == null ? null : ForgeRegistries.ITEMS.getKey(order);
        if (orderId != null && orderLeft > 0) {
            tag.m_128359_(TAG_ORDER, orderId.toString());
            tag.m_128405_(TAG_ORDER_LEFT, orderLeft);
            if (orderedBy != null) {
                tag.m_128362_(TAG_ORDERED_BY, orderedBy);
                tag.m_128359_(TAG_ORDERED_BY_NAME, orderedByName);
            }
        }
        if (printed > 0) tag.m_128405_(TAG_PRINTED, printed);
        if (batch > 0 && order != null) tag.m_128405_(TAG_BATCH, batch);
        tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Negative stored values are floored at 0 on load.
        spiritualEnergy = Math.max(0, tag.m_128454_(TAG_SPIRITUAL_ENERGY));
        progress = Math.max(0, tag.m_128451_(TAG_PROGRESS));
        paid = Math.max(0, tag.m_128454_(TAG_PAID));
        var orderId = tag.m_128441_(TAG_ORDER) ? ResourceLocation.m_135820_(tag.m_128461_(TAG_ORDER)) : null;
        Item it = orderId == null ? null : ForgeRegistries.ITEMS.getValue(orderId);
        // An unknown id or the empty item drops the order, and with it orderLeft, the orderer and
        // the batch.
        order = (it == null || it == Items.f_41852_) ? null : it;
        orderLeft = order == null ? 0 : Math.max(0, tag.m_128451_(TAG_ORDER_LEFT));
        orderedBy = (order == null || !tag.m_128403_(TAG_ORDERED_BY)) ? null : tag.m_128342_(TAG_ORDERED_BY);
        orderedByName = orderedBy == null ? "" : tag.m_128461_(TAG_ORDERED_BY_NAME);
        printed = Math.max(0, tag.m_128451_(TAG_PRINTED));
        // Capped at orderLeft so a loaded batch never prints more than the order still needs.
        batch = order == null ? 0 : Math.max(0, Math.min(orderLeft, tag.m_128451_(TAG_BATCH)));
        // The output slot is replaced only when the tag holds output data.
        if (tag.m_128441_(TAG_OUTPUT)) output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
    }
}
