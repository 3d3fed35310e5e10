/*
 * Holds the state of one block of a Qiankun chest structure: its own item slots, the cuboid it
 * belongs to, and, on the minimum-corner block, the module slots and power reserve that drive
 * gathering, refining and sorting. Item access from outside goes through the Linked handler
 * offered as a capability, while the Whole view covers the structure's storage. Energy enters
 * through PowerIn and is credited to the keeper block. Module changes call reckonModules, which
 * caches slot counts, stack bonus and behaviour flags and registers links and ticking with
 * QiankunChests; work() then acts only on the first block of a server-side structure. Saving
 * writes items with exact oversized counts, modules, power and the cuboid as an offset from this
 * block, and the update tag carries the cuboid plus an open flag for the client lid.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.QiankunConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The block entity of a Qiankun chest — one chest, or a cuboid of them.
 *
 * <p>Every chest remembers the cuboid it stands in (see {@link QiankunRules.Box});
 * the first block of it, the minimum corner, keeps the module slots and the
 * power reserve for the whole structure (see {@link #keeper()}).
 */
public class QiankunChestBlockEntity extends BlockEntity implements MenuProvider {

    /** Item list; stacks may exceed an item's vanilla stack size (see {@link QiankunRules#savedCount}). */
    public static final String TAG_ITEMS = "Items";
    /**
     * Slot count saved beside the items, so a load rebuilds the Share at the size it had rather
     * than at the config size for the grade.
     */
    public static final String TAG_SLOTS = "Slots";
    /** The occupied cuboid: offset from this block, size, and the facing index. */
    public static final String TAG_CHEST = "Chest";
    /** Set in the update tag while the chest is open, so the client shows the lid up. */
    static final String TAG_OPEN = "Open";
    /** The module slots. */
    public static final String TAG_MODULES = "ChestModules";
    /** The internal power reserve. */
    public static final String TAG_POWER = "Power";

    /** The block event that moves the lid. */
    public static final int LID_EVENT = 1;

    /** Hard cap on slots. */
    public static final int SHARE_MOST = 1000;

    /**
     * Not final: a load builds a new Share sized from the save, so callers should fetch it through
     * share() instead of holding on to an old one.
     */
    private Share share;

    /** The module slots (see {@link QiankunModuleItem}). */
    private final Modules modules = new Modules();

    /** The internal power reserve. */
    private long power;

    /** The kept cuboid; a chest always includes its own block. */
    private QiankunRules.Box box;
    /** The front direction, kept for multi-block chests only (singles follow the blockstate). */
    private Direction chestFacing;

    /** How many players have the chest open. */
    private int openers;

    /** Client-side lid record: {@link QiankunRules#openness} runs from these. */
    private boolean opening;
    /**
     * Game time at which the current lid movement began; openness() feeds the ticks elapsed since
     * then, plus the partial tick, into QiankunRules.openness.
     */
    private long lidSince;
    /**
     * Openness the lid had when the current movement began, so a reversal mid-swing continues from
     * that angle.
     */
    private float lidFrom;

    /** Cached comparator signal ({@code -1} = not reckoned). */
    int signal = -1;

    /* ---- module state ---- */

    /** Module slots in effect; {@code -1} = not yet reckoned. */
    private int moduleSlots = -1;
    /** Stack bonus from modules; {@code -1} = not yet reckoned. */
    private int stackBonus = -1;

    /** Grades of the refining modules. */
    private int[] refineGrades = new int[0];
    /** Grades of the range modules. */
    private int[] rangeGrades = new int[0];
    /** Sorting in effect. */
    private boolean sorting;
    /** Gathering in effect. */
    private boolean gathering;

    /** Counts contents changes; a sort is due only after one. */
    private long changes;
    /**
     * Change count at the last sort; starting at -1 it differs from changes (0), so the first
     * check counts as changed.
     */
    private long sortedChanges = -1;
    /**
     * Game time of the last sort; Long.MIN_VALUE means no sort has been recorded yet.
     */
    private long sortedAt = Long.MIN_VALUE;

    final QiankunChests.Kept kept = new QiankunChests.Kept();
    /**
     * Built once around this block entity; store is the instance the item capability hands out,
     * and reviveCaps wraps that same instance again.
     */
    private final QiankunChests.Whole whole = new QiankunChests.Whole(this);
    private final QiankunChests.Linked store = new QiankunChests.Linked(this);

    /**
     * Capability holders; invalidateCaps invalidates them and reviveCaps replaces them with new
     * ones, because an invalidated LazyOptional stays invalid.
     */
    private LazyOptional<IEnergyStorage> powerOffer = LazyOptional.of(PowerIn::new);
    private LazyOptional<IItemHandler> offer = LazyOptional.of(() -> store);

    /**
     * Starts with a Share sized by the config for the block's grade and a single-block cuboid at
     * this position; loading from a save can replace both.
     */
    public QiankunChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechQiankun.CHEST_TYPE.get(), pos, state);
        share = new Share(QiankunConfig.slots(gradeOf(state)));
        box = QiankunRules.Box.single(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** The grade of whatever block stands here (0 for anything that is not a chest). */
    private static int gradeOf(BlockState state) {
        // Pattern match on the block: any block that is not a QiankunChestBlock yields grade 0.
        return state.m_60734_() instanceof QiankunChestBlock b ? b.grade() : 0;
    }

    public int grade() {
        // Reads the current blockstate on every call, so the grade follows whatever block stands
        // here now.
        return gradeOf(m_58900_());
    }

    public Share share() {
        return share;
    }

    /** The storage of the whole chest. */
    public QiankunChests.Whole whole() {
        return whole;
    }

    /** The handler offered through the item capability. */
    public QiankunChests.Linked store() {
        return store;
    }

    /** The occupied cuboid. */
    public QiankunRules.Box box() {
        return box;
    }

    /** Whether this block is the first (minimum corner) of its cuboid. */
    public boolean first() {
        // Compares the cuboid's origin with this block's own coordinates; only the block at the
        // minimum corner answers true.
        return box.x() == f_58858_.m_123341_()
                && box.y() == f_58858_.m_123342_()
                && box.z() == f_58858_.m_123343_();
    }

    /** The front direction — the kept one for multi-block chests, otherwise the blockstate's. */
    public Direction facing() {
        // Multi-block chests keep their own facing because the blockstates of their blocks need
        // not agree on one front.
        if (chestFacing != null) {
            return chestFacing;
        }
        BlockState s = m_58900_();
        // Singles read FACING from the blockstate, with NORTH when the state has no such property.
        return s.m_61138_(QiankunChestBlock.FACING) ? s.m_61143_(QiankunChestBlock.FACING) : Direction.NORTH;
    }

    /** Takes an occupied cuboid over; one that misses this block falls back to a single. */
    void setChest(QiankunRules.Box b, Direction facing) {
        // A null cuboid, or one that does not contain this position, is replaced by a single here,
        // which keeps the rule that box always contains this block.
        if (b == null || !b.contains(f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_())) {
            b = QiankunRules.Box.single(f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_());
        }
        // Facing is dropped for singles so they go on following the blockstate.
        Direction f = b.single() ? null : facing;
        // An unchanged cuboid and facing return before saving, block updates or a module recount,
        // so repeated structure checks cost nothing.
        if (b.equals(box) && Objects.equals(f, chestFacing)) {
            return;
        }
        box = b;
        chestFacing = f;
        // The cached signal belongs to the old cuboid; recompute instead of guessing.
        signal = -1;
        m_6596_();
        // Only the server sends the block update (flag 2 notifies clients) and recounts modules,
        // since which block is first, and so which one links and ticks, may have moved.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
            reckonModules();
        }
    }

    /** Any storage at all? */
    public boolean holdsAnything() {
        return share.holdsAnything();
    }

    /** Items and modules as plain NBT, for carrying in the item. */
    public CompoundTag carried() {
        // Builds a fresh tag: slot count only alongside items, as when saving; writeModules adds
        // modules and power, so a packed chest carries its reserve too, but the cuboid is not
        // written.
        CompoundTag tag = new CompoundTag();
        if (share.holdsAnything()) {
            tag.m_128365_(TAG_ITEMS, share.written());
            tag.m_128405_(TAG_SLOTS, share.getSlots());
        }
        writeModules(tag);
        return tag;
    }

    /** The module inventory. */
    public Modules modules() {
        return modules;
    }

    /** The internal power reserve. */
    public long power() {
        return power;
    }

    /**
     * The block that keeps modules and power for the structure: on the server the
     * first block of the cuboid if it can be found, otherwise this block.
     */
    QiankunChestBlockEntity keeper() {
        // First blocks and the client side answer themselves; only a non-first block on the server
        // looks up the first block through QiankunChests.firstOf, and when none is found it falls
        // back to itself.
        if (first() || f_58857_ == null || f_58857_.m_5776_()) {
            return this;
        }
        QiankunChestBlockEntity kept = QiankunChests.firstOf(this);
        return kept != null ? kept : this;
    }

    /** Module slots in effect for the structure. */
    public int chestModuleSlots() {
        // Reads the keeper's cache and reckons it lazily, so every block of a structure reports
        // the same module slots.
        QiankunChestBlockEntity keeper = keeper();
        if (keeper.moduleSlots < 0) {
            keeper.reckonModules();
        }
        return keeper.moduleSlots;
    }

    /** Stack bonus in effect for the structure. */
    public int chestStackBonus() {
        // Same lazy read of the keeper's cache as chestModuleSlots, here for the stack bonus that
        // Share.stacks() adds in.
        QiankunChestBlockEntity keeper = keeper();
        if (keeper.stackBonus < 0) {
            keeper.reckonModules();
        }
        return keeper.stackBonus;
    }

    /** Recounts the module capacities and derives every behaviour from the slots now. */
    void reckonModules() {
        // Walks all 60 slots: the grade of kind 1 feeds the slot count and the grade of kind 0 the
        // stack bonus; kind 3 modules add their grade to refining, kind 5 to range, kind 2 turns
        // sorting on and kind 4 gathering.
        int slots = modules.getSlots();
        int[] slotTiers = new int[slots];
        int[] stackTiers = new int[slots];
        List<Integer> refine = new ArrayList<>();
        List<Integer> gath = new ArrayList<>();
        boolean sort = false;
        boolean gatherThere = false;
        for (int i = 0; i < slots; i++) {
            ItemStack stack = modules.getStackInSlot(i);
            slotTiers[i] = QiankunModuleItem.gradeOf(stack, 1);
            stackTiers[i] = QiankunModuleItem.gradeOf(stack, 0);
            int kind = QiankunModuleItem.kindOf(stack);
            if (kind == 3) {
                refine.add(QiankunModuleItem.gradeOf(stack, kind));
            }
            if (kind == 5) {
                gath.add(QiankunModuleItem.gradeOf(stack, kind));
            }
            sort |= kind == 2;
            gatherThere |= kind == 4;
        }
        // QiankunRules turns the per-slot grades into totals; empty slots give whatever gradeOf
        // returns for an empty stack.
        moduleSlots = QiankunRules.moduleSlots(slotTiers);
        stackBonus = QiankunRules.stackBonus(stackTiers);
        // Reads each slot's mark; the distinct ones are linked only from the first block, while
        // others pass an empty array and so withdraw any marks they had registered.
        long[] marks = new long[slots];
        for (int i = 0; i < slots; i++) {
            marks[i] = QiankunModuleItem.markOf(modules.getStackInSlot(i));
        }
        // Only the first block links; the others withdraw their marks.
        QiankunChests.linked(this, first() ? QiankunRules.distinctMarks(marks) : new long[0]);
        refineGrades = refine.stream().mapToInt(Integer::intValue).toArray();
        rangeGrades = gath.stream().mapToInt(Integer::intValue).toArray();
        sorting = sort;
        gathering = gatherThere;
        // Registers the block as working only when it is first and some behaviour is on; otherwise
        // passes false.
        QiankunChests.working(this, first() && works());
    }

    /** Does anything here need a tick? */
    private boolean works() {
        // True when at least one of sorting, gathering or refining is in effect; reckonModules and
        // work() both rely on it.
        return sorting || gathering || refineGrades.length > 0;
    }

    /** Records a contents change, which makes the next sort due. */
    void noteChange() {
        // Compared against sortedChanges in sortWhenDue; only this counter, not the time, tells
        // whether contents moved since the last sort.
        changes++;
    }

    /* ---- module behaviours ---- */

    /** One turn of the chest's own machinery (the first block only). */
    void work() {
        // Stops unless on a server level, not removed and first; the pattern variable then gives
        // the ServerLevel needed for entity and recipe lookups.
        if (!(f_58857_ instanceof ServerLevel level) || m_58901_() || !first()) {
            return;
        }
        // -1 means nothing has been reckoned since construction or load, so the flags below would
        // still be unset.
        if (moduleSlots < 0) {
            reckonModules();
        }
        if (!works()) {
            return;
        }
        // Gathering runs before refining, so ores pulled in this turn can already be smelted in
        // the same turn; sorting comes last.
        if (gathering) {
            gather(level);
        }
        if (refineGrades.length > 0) {
            refine(level);
        }
        if (sorting) {
            sortWhenDue(level);
        }
    }

    /** Pulls in item entities around the chest, paid by the power. */
    private void gather(ServerLevel level) {
        // The range in effect, widened by broadband reach.
        int range = QiankunRules.gatherRange(rangeGrades,
                BroadbandIndex.reachOf(level, box), QiankunConfig.gatherReach());
        // A range of zero or less means no gathering this turn, before any entity search is done.
        if (range <= 0) {
            return;
        }
        // Box from the cuboid's origin to origin plus size, inflated by range on every side; e.g.
        // a 2x1x1 chest at (0,64,0) with range 4 searches (-4,60,-4) to (6,69,5).
        AABB area = new AABB(box.x(), box.y(), box.z(),
                box.x() + box.sx(), box.y() + box.sy(), box.z() + box.sz()).m_82400_(range);
        // Keeps only live entities without a pickup delay and with a non-empty stack.
        List<ItemEntity> items = level.m_6443_(
                ItemEntity.class, area, e -> e.m_6084_() && !e.m_32063_() && !e.m_32055_().m_41619_());
        IItemHandler whole = whole();
        long cost = QiankunConfig.gatherPower();
        int looked = 0;
        for (ItemEntity entity : items) {
            // At most 100 entities are examined per turn, which bounds the work when many items
            // lie in range.
            if (looked++ >= 100) {
                break;
            }
            ItemStack stack = entity.m_32055_();
            // Only as many items as the power pays for.
            int paid = QiankunRules.affordable(power, cost, stack.m_41613_());
            // If the reserve cannot pay for this stack, the loop stops rather than trying further
            // entities, because power only drops within the loop.
            if (paid <= 0) {
                break;
            }
            // Inserts a copy of the paid count for real; the returned stack is what did not fit.
            ItemStack left = ItemHandlerHelper.insertItemStacked(whole, stack.m_255036_(paid), false);
            int moved = paid - left.m_41613_();
            if (moved <= 0) {
                continue;
            }
            // Only the moved items are paid for; e.g. 5 paid and 2 left over costs 3 times the
            // gather cost.
            usePower(moved * cost);
            // Only the moved part leaves the world; the rest keeps lying there.
            ItemStack rest = stack.m_41777_();
            rest.m_41774_(moved);
            if (rest.m_41619_()) {
                entity.m_146870_();
            } else {
                entity.m_32045_(rest);
            }
        }
    }

    /** Only ores, raw materials and dusts refine. */
    static boolean refinable(ItemStack stack) {
        // Forge common tags decide this; an item may pass and still have no smelting recipe, which
        // refine() skips.
        return stack.m_204117_(Tags.Items.ORES)
                || stack.m_204117_(Tags.Items.RAW_MATERIALS)
                || stack.m_204117_(Tags.Items.DUSTS);
    }

    /** Smelts refinable stacks in place, power permitting. */
    private void refine(ServerLevel level) {
        long cost = QiankunConfig.refinePower();
        // The number of input items refined this turn, from the refine grades and limited by what
        // the reserve can pay at refinePower each.
        int allowance = QiankunRules.affordable(power, cost, QiankunRules.refineAllowance(refineGrades));
        if (allowance <= 0) {
            return;
        }
        IItemHandler core = whole();
        // One-slot container used only to look up smelting recipes.
        SimpleContainer probe = new SimpleContainer(1);
        // Caches one result per item for this turn, an empty stack when there is no recipe, so an
        // item filling many slots is looked up once.
        Map<Item, ItemStack> found = new HashMap<>();
        for (int i = 0; i < core.getSlots() && allowance > 0; i++) {
            ItemStack stack = core.getStackInSlot(i);
            if (stack.m_41619_() || !refinable(stack)) {
                continue;
            }
            // The probe holds a single item; the recipe result is copied, so later count copies
            // leave the recipe's own stack untouched.
            ItemStack result = found.computeIfAbsent(stack.m_41720_(), item -> {
                probe.m_6836_(0, stack.m_255036_(1));
                return level.m_7465_().m_44015_(RecipeType.f_44108_, probe, level)
                        .map(r -> r.m_8043_(level.m_9598_()).m_41777_())
                        .orElse(ItemStack.f_41583_);
            });
            if (result.m_41619_() || result.m_41613_() <= 0) {
                continue;
            }
            // e.g. allowance 10, a slot of 16 ore and a 1-ingot result: wanted is 10 and all is 10
            // ingots; if the simulation leaves 3 over, fits = min(10, (10-3)/1) = 7.
            int wanted = Math.min(allowance, stack.m_41613_());
            ItemStack all = result.m_255036_(result.m_41613_() * wanted);
            // Cook only as much as fits: room is checked, because burning ore cannot be undone.
            ItemStack room = ItemHandlerHelper.insertItemStacked(core, all, true);
            // Division rounds down, so with a 2-item result and 5 of 20 left over, fits is 7
            // inputs rather than a partial one.
            int fits = Math.min(wanted, (all.m_41613_() - room.m_41613_()) / result.m_41613_());
            if (fits <= 0) {
                continue;
            }
            // The count actually taken may be below fits, and everything that follows uses it.
            int taken = core.extractItem(i, fits, false).m_41613_();
            if (taken <= 0) {
                continue;
            }
            // Whatever still does not fit drops at the chest.
            ItemStack spill = ItemHandlerHelper.insertItemStacked(
                    core, result.m_255036_(result.m_41613_() * taken), false);
            if (!spill.m_41619_()) {
                Block.m_49840_(level, f_58858_, spill);
            }
            // Paid per input actually taken; lowering the allowance ends the slot loop once it
            // reaches 0.
            usePower(taken * cost);
            allowance -= taken;
        }
    }

    /** A due sort, paid by the power. */
    private void sortWhenDue(ServerLevel level) {
        long now = level.m_46467_();
        // QiankunRules.sortDue decides from now, the last sort time, the configured interval and
        // whether contents changed since the last sort.
        if (!QiankunRules.sortDue(now, sortedAt, QiankunConfig.sortingTicks(), changes != sortedChanges)) {
            return;
        }
        // A failed payment returns before sortedAt and sortedChanges are updated, so the sort is
        // tried again next turn.
        if (!usePower(QiankunConfig.sortingPower())) {
            return;
        }
        QiankunChests.sort(this, 0);
        sortedAt = now;
        sortedChanges = changes;
    }

    /* ---- module power: the internal reserve ---- */

    /** Takes offered energy up to the store's capacity; returns how much was taken. */
    long addPower(long offered) {
        // Capped at the room left in the store and never negative; e.g. store 1000, power 900,
        // offered 500 takes 100, while an overfilled reserve takes 0.
        long taken = Math.max(0, Math.min(offered, QiankunConfig.powerStore() - power));
        if (taken > 0) {
            power += taken;
            m_6596_();
        }
        return taken;
    }

    /** Spends up to {@code cost}, as much as the reserve has. */
    void usePowerUpTo(long cost) {
        // Spends what is there rather than failing; e.g. power 30 and cost 50 leave 0. A zero or
        // negative cost changes nothing.
        long taken = Math.max(0, Math.min(power, cost));
        if (taken <= 0) {
            return;
        }
        power -= taken;
        m_6596_();
    }

    /** Spends {@code cost} if the reserve covers it. */
    boolean usePower(long cost) {
        // All or nothing, unlike usePowerUpTo: a cost of zero or less succeeds without touching
        // the reserve, and a cost above it spends nothing.
        if (cost <= 0) {
            return true;
        }
        if (power < cost) {
            return false;
        }
        power -= cost;
        m_6596_();
        return true;
    }

    /** Whether modules or power are left to give back. */
    boolean keepsAnything() {
        // Any power, or any non-empty module slot, counts as something still to give back.
        if (power > 0) {
            return true;
        }
        for (int i = 0; i < modules.getSlots(); i++) {
            if (!modules.getStackInSlot(i).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    /** Empties the module slots and returns what was in them. */
    List<ItemStack> takeModules() {
        // Clears through setStackInSlot, so each removal recounts the modules, and it skips the
        // dependency check in Modules.extractItem; the returned stacks are the ones that sat in
        // the slots.
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < modules.getSlots(); i++) {
            ItemStack stack = modules.getStackInSlot(i);
            if (!stack.m_41619_()) {
                out.add(stack);
                modules.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
        return out;
    }

    /** Puts handed-over modules into the slots {@link QiankunRules#gathered} picks;
     *  returns those that found no slot. */
    List<ItemStack> gather(List<ItemStack> incoming) {
        // Empty input returns an immutable empty list without reading the slots.
        if (incoming.isEmpty()) {
            return List.of();
        }
        // Current slot grades and occupancy go to QiankunRules.gathered together with the incoming
        // grades; it returns a target slot per incoming module, or a negative value for none.
        int slots = modules.getSlots();
        int[] tiers = new int[slots];
        boolean[] held = new boolean[slots];
        for (int i = 0; i < slots; i++) {
            ItemStack stack = modules.getStackInSlot(i);
            held[i] = !stack.m_41619_();
            tiers[i] = QiankunModuleItem.gradeOf(stack, 1);
        }
        int[] inTiers = new int[incoming.size()];
        for (int i = 0; i < inTiers.length; i++) {
            inTiers[i] = QiankunModuleItem.gradeOf(incoming.get(i), 1);
        }
        int[] to = QiankunRules.gathered(tiers, held, inTiers);
        List<ItemStack> left = new ArrayList<>();
        for (int i = 0; i < to.length; i++) {
            if (to[i] >= 0) {
                // setStackInSlot replaces the slot and triggers a module recount each time.
                modules.setStackInSlot(to[i], incoming.get(i));
            } else {
                left.add(incoming.get(i));
            }
        }
        return left;
    }

    /** Hands the reserve over to another chest, as much as it takes. */
    void handPower(QiankunChestBlockEntity block) {
        // The receiver takes what fits in its store and only that much leaves this reserve, so
        // energy is neither lost nor doubled.
        if (power <= 0 || block == this) {
            return;
        }
        long moved = block.addPower(power);
        if (moved <= 0) {
            return;
        }
        power -= moved;
        m_6596_();
    }

    /**
     * Writes only non-empty slots, each with its index, and omits the power key at 0, which
     * readModules then reads back as 0.
     */
    private void writeModules(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int i = 0; i < modules.getSlots(); i++) {
            ItemStack stack = modules.getStackInSlot(i);
            if (!stack.m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128405_("Slot", i);
                stack.m_41739_(entry);
                list.add(entry);
            }
        }
        if (!list.isEmpty()) {
            tag.m_128365_(TAG_MODULES, list);
        }
        if (power > 0) {
            tag.m_128356_(TAG_POWER, power);
        }
    }

    /**
     * Clears every slot first, so slots missing from the tag end up empty instead of keeping old
     * modules.
     */
    private void readModules(CompoundTag tag) {
        for (int i = 0; i < modules.getSlots(); i++) {
            modules.setStackInSlot(i, ItemStack.f_41583_);
        }
        // Type 10 selects compound entries; the list is empty when the key is absent.
        ListTag list = tag.m_128437_(TAG_MODULES, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            // Entries with a slot index outside the 60 slots are dropped.
            if (slot >= 0 && slot < modules.getSlots()) {
                modules.setStackInSlot(slot, ItemStack.m_41712_(entry));
            }
        }
        // The stored power is clamped to zero at least and to the fixed ceiling at most.
        power = Math.max(0, Math.min(100000000L, tag.m_128454_(TAG_POWER)));
        // Resetting both caches makes the next access reckon from the slots just read.
        moduleSlots = -1;
        stackBonus = -1;
    }

    /** The chest's module inventory. */
    public final class Modules extends ItemStackHandler {
        /**
         * 60 physical slots; how many accept modules is set by moduleSlotsHere.
         */
        Modules() {
            super(60);
        }

        @Override
        public int getSlotLimit(int slot) {
            // One module per slot.
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only module items, and only below the module slot count reckoned on this block
            // itself.
            return stack.m_41720_() instanceof QiankunModuleItem && slot < moduleSlotsHere();
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // A module the other slots depend on stays; hoppers, pipes and clicks alike.
            if (!QiankunRules.mayTakeOut(slot, tiers(), held())) {
                return ItemStack.f_41583_;
            }
            return super.extractItem(slot, amount, simulate);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Recompute what the chest does now, then save and notify.
            reckonModules();
            m_6596_();
            QiankunChests.contentsChanged(QiankunChestBlockEntity.this);
        }

        /** Module slots in effect on this block. */
        int moduleSlotsHere() {
            // Lazily reckoned like chestModuleSlots, but for this block rather than its keeper.
            if (moduleSlots < 0) {
                reckonModules();
            }
            return moduleSlots;
        }

        /** The slot-tier grades of the socketed modules. */
        int[] tiers() {
            // Uses grade kind 1, the same one reckonModules and gather read for slot counts.
            int[] tiers = new int[getSlots()];
            for (int i = 0; i < tiers.length; i++) {
                tiers[i] = QiankunModuleItem.gradeOf(getStackInSlot(i), 1);
            }
            return tiers;
        }

        boolean[] held() {
            boolean[] held = new boolean[getSlots()];
            for (int i = 0; i < held.length; i++) {
                held[i] = !getStackInSlot(i).m_41619_();
            }
            return held;
        }
    }

    /** Energy input into the keeper's reserve; nothing can be taken out. */
    private final class PowerIn implements IEnergyStorage {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // The amount comes from QiankunRules.powerTaken given the offer, the keeper's reserve,
            // the store size and the per-call take limit; a simulated call reports it without
            // storing.
            QiankunChestBlockEntity keeper = keeper();
            long taken = QiankunRules.powerTaken(maxReceive, keeper.power,
                    QiankunConfig.powerStore(), QiankunConfig.powerTake());
            if (!simulate && taken > 0) {
                keeper.addPower(taken);
            }
            return (int) taken;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Extraction always yields nothing, matching canExtract.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // The long reserve is capped at Integer.MAX_VALUE for the int-based energy API.
            return (int) Math.min(Integer.MAX_VALUE, keeper().power);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, QiankunConfig.powerStore());
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /** Counts one more opener; returns the new count. */
    int open() {
        // Counts every open; the caller decides on the lid from the returned count.
        return ++openers;
    }

    /** Counts one opener less; returns the new count. */
    int close() {
        // Never drops below zero, so an extra close cannot make the count negative.
        openers = Math.max(0, openers - 1);
        return openers;
    }

    /** How far the lid stands open, client side. */
    public float openness(float partial) {
        // Without a level there is no clock, so the lid counts as closed.
        if (f_58857_ == null) {
            return 0.0F;
        }
        // Elapsed time is the game time since the movement began plus the partial tick, for smooth
        // rendering between ticks.
        return QiankunRules.openness(lidFrom, opening, f_58857_.m_46467_() - lidSince + partial);
    }

    @Override
    public boolean m_7531_(int id, int param) {
        // Other event ids go to the default handling.
        if (id != LID_EVENT) {
            return super.m_7531_(id, param);
        }
        // The lid turns from wherever it stands right now.
        if (f_58857_ != null && f_58857_.m_5776_()) {
            // The current openness is read before the clock restarts, so a reversal mid-swing
            // starts from the present angle; a positive param means opening.
            lidFrom = openness(0.0F);
            lidSince = f_58857_.m_46467_();
            opening = param > 0;
        }
        return true;
    }

    @Override
    public CompoundTag m_5995_() {
        // Only the cuboid and the open flag go to clients; item contents are not part of the
        // update tag.
        CompoundTag tag = new CompoundTag();
        writeChest(tag);
        if (openers > 0) {
            tag.m_128379_(TAG_OPEN, true);
        }
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The data packet is built from the update tag, so handleUpdateTag reads it on the client.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        readChest(tag);
        // A chest already open on arrival starts fully open at once rather than swinging up.
        if (tag.m_128471_(TAG_OPEN) && f_58857_ != null) {
            opening = true;
            lidFrom = 1.0F;
            lidSince = f_58857_.m_46467_();
        }
        if (f_58857_ != null && f_58857_.m_5776_()) {
            // Client-side block update so the renderer picks up a changed cuboid or facing.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        // A packet without a tag changes nothing.
        if (tag != null) {
            handleUpdateTag(tag);
        }
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Non-first blocks cover only their own block; the first block's box spans the whole
        // cuboid.
        if (!first()) {
            return new AABB(f_58858_);
        }
        // Inflated by the largest side length; e.g. a 3x2x1 chest is widened by 3 on every side.
        double reach = Math.max(box.sx(), Math.max(box.sy(), box.sz()));
        return new AABB(box.x(), box.y(), box.z(),
                box.x() + box.sx(), box.y() + box.sy(), box.z() + box.sz()).m_82400_(reach);
    }

    /** Offset from this block, size, and the facing index ({@code -1} for none). */
    private void writeChest(CompoundTag tag) {
        // -1 stands for no kept facing; otherwise the horizontal index from 0 to 3.
        int facing = chestFacing == null ? -1 : chestFacing.m_122416_();
        // Origin stored relative to this block; e.g. a box starting at (4,64,5) saved by the block
        // at (5,64,5) gives (-1,0,0), so every block of the cuboid stores its own offset.
        tag.m_128385_(TAG_CHEST, new int[]{
                box.x() - f_58858_.m_123341_(), box.y() - f_58858_.m_123342_(), box.z() - f_58858_.m_123343_(),
                box.sx(), box.sy(), box.sz(), facing});
    }

    /** Falls back to a single when the stored cuboid is invalid or misses this block. */
    private void readChest(CompoundTag tag) {
        int[] data = tag.m_128465_(TAG_CHEST);
        QiankunRules.Box read = null;
        Direction facing = null;
        // Needs all seven values and sizes passing QiankunRules.allowed with the limit 10;
        // anything else leaves read null.
        if (data.length >= 7 && QiankunRules.allowed(data[3], data[4], data[5], 10)) {
            QiankunRules.Box at = new QiankunRules.Box(f_58858_.m_123341_() + data[0],
                    f_58858_.m_123342_() + data[1], f_58858_.m_123343_() + data[2], data[3], data[4], data[5]);
            if (at.contains(f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_())) {
                read = at;
                // Facing indexes outside 0 to 3 are ignored and give no kept facing.
                facing = data[6] >= 0 && data[6] < 4 ? Direction.m_122407_(data[6]) : null;
            }
        }
        box = read != null ? read
                : QiankunRules.Box.single(f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_());
        // Singles drop facing as in setChest, and the cached signal is cleared because the cuboid
        // may differ.
        chestFacing = box.single() ? null : facing;
        signal = -1;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Items and slot count are written only when something is stored, as in carried().
        if (share.holdsAnything()) {
            tag.m_128365_(TAG_ITEMS, share.written());
            tag.m_128405_(TAG_SLOTS, share.getSlots());
        }
        writeModules(tag);
        writeChest(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key gives an empty list and leaves the Share empty.
        ListTag items = tag.m_128437_(TAG_ITEMS, 10);
        // Type 3 checks for an int; without it the size falls back to the config for the grade.
        int size = tag.m_128425_(TAG_SLOTS, 3) ? tag.m_128451_(TAG_SLOTS) : QiankunConfig.slots(grade());
        // Grow to hold every stored slot, within the hard cap.
        for (int i = 0; i < items.size(); i++) {
            // e.g. Slots 27 with a stored slot index 40 grows the size to 41; the result is then
            // clamped to between 1 and SHARE_MOST.
            size = Math.max(size, items.m_128728_(i).m_128451_("Slot") + 1);
        }
        share = new Share(Math.max(1, Math.min(SHARE_MOST, size)));
        // Items are read after the resize so none fall outside the new Share; modules and the
        // cuboid follow.
        share.read(items);
        readModules(tag);
        readChest(tag);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Loading and unloading both notify QiankunChests so its view of loaded chests can change.
        QiankunChests.changed();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            // Server-side recount on load registers links and ticking for the restored modules.
            reckonModules();
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        QiankunChests.changed();
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            // On removal, the server withdraws this block's marks and takes it off the working
            // list.
            QiankunChests.linked(this, new long[0]);
            QiankunChests.working(this, false);
        }
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Neither capability is given once the block entity is marked removed.
        if (capability == ForgeCapabilities.ITEM_HANDLER && !f_58859_) {
            return offer.cast();
        }
        if (capability == ForgeCapabilities.ENERGY && !f_58859_) {
            return powerOffer.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        offer.invalidate();
        powerOffer.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        offer = LazyOptional.of(() -> store);
        powerOffer = LazyOptional.of(PowerIn::new);
    }

    /** The comparator signal, reckoned on the server when not cached. */
    int signal() {
        // Reckoned only on the server; QiankunChests.reckon is expected to fill the field, and a
        // value still negative reads as 0.
        if (signal < 0 && f_58857_ != null && !f_58857_.m_5776_()) {
            QiankunChests.reckon(this);
        }
        return Math.max(0, signal);
    }

    @Override
    public Component m_5446_() {
        // Named after the block here, so each grade shows its own block name.
        return m_58900_().m_60734_().m_49954_();
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // Every open builds a new QiankunChestMenu for this block entity.
        return new QiankunChestMenu(id, inventory, this);
    }

    /**
     * The chest's item slots; stacks may hold more than their vanilla stack size.
     */
    public final class Share extends ItemStackHandler {
        static final String TAG_SLOT = "Slot";
        /** The exact stack size, written beside the vanilla {@code Count} when that
         *  {@code byte} could not hold it. */
        static final String TAG_COUNT = "QiankunCount";

        Share(int slots) {
            super(slots);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Packed chests only as far as the rules let them in.
            return QiankunRules.lets(stack.m_41720_() instanceof QiankunChestItem,
                    QiankunChestItem.carries(stack));
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Marks for saving and tells QiankunChests; the comparator cache is not cleared here.
            m_6596_();
            QiankunChests.contentsChanged(QiankunChestBlockEntity.this);
        }

        /* ---- capacity ---- */

        /** Stacks per slot for the occupied cuboid and the stack bonus. */
        public int stacks() {
            // Base stacks from the cuboid's volume and the per-block config, then widened by the
            // structure's stack bonus.
            return QiankunRules.stacksWith(QiankunRules.stacks(box.volume(), QiankunConfig.stacksPerBlock()),
                    chestStackBonus());
        }

        @Override
        public int getSlotLimit(int slot) {
            // With no item known, the slot limit scales the vanilla 64.
            return QiankunRules.holds(64, stacks());
        }

        @Override
        protected int getStackLimit(int slot, ItemStack stack) {
            // The item's own stack size scales the limit.
            return QiankunRules.holds(stack.m_41741_(), stacks());
        }

        /** How much of this item a slot can hold at most. */
        public int holds(ItemStack stack) {
            // An empty stack falls back to the 64-based slot limit; otherwise the item's own stack
            // size is used.
            return stack.m_41619_() ? getSlotLimit(0) : getStackLimit(0, stack);
        }

        /** Does anything lie inside? */
        public boolean holdsAnything() {
            // Stops at the first non-empty slot.
            for (ItemStack stack : stacks) {
                if (!stack.m_41619_()) {
                    return true;
                }
            }
            return false;
        }

        /** How many of the slots are occupied. */
        int used() {
            int n = 0;
            for (ItemStack stack : stacks) {
                if (!stack.m_41619_()) {
                    n++;
                }
            }
            return n;
        }

        /** Puts a stack straight into a slot, without checks or notification. */
        void lay(int slot, ItemStack stack) {
            // Writes straight into the slot list: no validity check, no onContentsChanged, and
            // out-of-range slots are ignored.
            if (slot >= 0 && slot < stacks.size()) {
                stacks.set(slot, stack);
            }
        }

        /** The occupied slots as a list tag. */
        ListTag written() {
            ListTag list = new ListTag();
            for (int i = 0; i < stacks.size(); i++) {
                // Empty slots are left out, so read() finds only occupied ones.
                if (stacks.get(i).m_41619_()) {
                    continue;
                }
                CompoundTag entry = new CompoundTag();
                entry.m_128405_(TAG_SLOT, i);
                ItemStack stack = stacks.get(i);
                stack.m_41739_(entry);
                // When the count is too big for the byte Count, that byte takes
                // QiankunRules.savedCount of it and the true count goes to QiankunCount for
                // savedStack and savedCount to read back.
                if (QiankunRules.tooBigToSend(stack.m_41613_())) {
                    entry.m_128344_("Count",
                            (byte) QiankunRules.savedCount(stack.m_41613_(), stack.m_41741_()));
                    entry.m_128405_(TAG_COUNT, stack.m_41613_());
                }
                list.add(entry);
            }
            return list;
        }

        /** Reads a list tag in — the mirror of {@link #written()}; slots out of range are skipped. */
        void read(ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                int slot = entry.m_128451_(TAG_SLOT);
                // Out-of-range slots are skipped and slots absent from the list stay as they were.
                if (slot >= 0 && slot < stacks.size()) {
                    stacks.set(slot, savedStack(entry));
                }
            }
        }
    }

    /** The exact stack a save tag describes (see {@link Share#TAG_COUNT}). */
    static ItemStack savedStack(CompoundTag entry) {
        ItemStack stack = ItemStack.m_41712_(entry);
        // The exact count is applied only to a non-empty stack; max(1) keeps a stored zero or
        // negative count from emptying it.
        if (!stack.m_41619_() && entry.m_128425_(Share.TAG_COUNT, 3)) {
            stack.m_41764_(Math.max(1, entry.m_128451_(Share.TAG_COUNT)));
        }
        return stack;
    }

    /** The stored count of a slot tag, the exact one when present. */
    static int savedCount(CompoundTag entry) {
        // Prefers the exact int count and falls back to the byte Count; both are clamped to 0 at
        // least.
        return entry.m_128425_(Share.TAG_COUNT, 3)
                ? Math.max(0, entry.m_128451_(Share.TAG_COUNT))
                : Math.max(0, entry.m_128445_("Count"));
    }
}
