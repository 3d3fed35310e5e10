/*
 * Keeps the server-side state that ties Qiankun chests together and exposes their contents as item
 * handlers. Placements and removals are queued per level and resolved in the level's end-of-tick
 * handler, which cuts broken boxes first, then fuses placed chests, then lets working chests act.
 * Two counters, changes and linksChanged, act as generations: Kept and Linked compare stamps
 * against them and re-read the world when either moves, so code that alters a layout or a link
 * must bump them. Whole stitches the shares of one box's chests into one slot range, and Linked
 * appends the wholes of partners sharing a link mark, charging power for moves across dimensions.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.QiankunConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side bookkeeping for Qiankun chests: fusing placed chests into boxes and cutting
 * broken boxes apart at the end of the tick, the merged inventory views of a box and of its
 * linked partners, working chests, comparator signals, sorting and the contents of dropped
 * chest items.
 */
public final class QiankunChests {

  private QiankunChests() {}

  /**
   * Generation counter for chest layouts and contents, used to invalidate the slot mapping
   * read off the world.
   */
  private static long changes;

  /** Invalidates every cached slot mapping. */
  public static void changed() {
    // Every cache stamped with an older value re-reads on its next use, since both read methods
    // compare stamps for equality.
    changes++;
  }

  /** The current content generation, as {@link #changed} sees it. */
  public static long changedAt() {
    return changes;
  }

  /** Fusions and cuts waiting for the end of the tick, kept per level. */
  private static final Map<Level, Pending> PENDING = new WeakHashMap<>();

  /**
   * What a level still owes at the end of the tick: placed chests to fuse with same-grade
   * neighbours, and broken boxes to cut apart, each with the facing it had.
   */
  private static final class Pending {
    /**
     * Positions packed with BlockPos.asLong; the set drops a position placed twice in one tick and
     * keeps placement order for fusing.
     */
    final LinkedHashSet<Long> placed = new LinkedHashSet<>();
    /**
     * Keyed by box, so each broken box is cut once per tick; insertion order decides the order of
     * the cuts.
     */
    final LinkedHashMap<QiankunRules.Box, Direction> broken = new LinkedHashMap<>();

    boolean idle() {
      return placed.isEmpty() && broken.isEmpty();
    }
  }

  private static Pending pending(Level level) {
    // The map holds levels weakly, so an unloaded level's record can be collected; the
    // server-stopping handler clears it outright.
    return PENDING.computeIfAbsent(level, l -> new Pending());
  }

  /** A chest was placed: its fusion waits until the end of the tick. */
  static void placed(Level level, BlockPos pos) {
    if (level != null && !level.m_5776_()) {
      // Bumped at once rather than at the end of the tick, so caches built before the fusion do
      // not keep serving the old layout meanwhile.
      changed();
      pending(level).placed.add(pos.m_121878_());
    }
  }

  /** A chest is gone: the box it belonged to is cut up at the end of the tick. */
  static void removed(Level level, QiankunChestBlockEntity chest) {
    if (level != null && !level.m_5776_()) {
      changed();
      QiankunRules.Box box = chest.box();
      // A single-chest box has nothing left to cut, so only boxes of several chests are queued.
      if (!box.single()) {
        // When several chests of one box go in the same tick, the facing of the first one removed
        // is the one the remains are laid with.
        pending(level).broken.putIfAbsent(box, chest.facing());
      }
    }
  }

  /**
   * Queues {@code box}, found missing a chest, to be cut up at the end of the tick. A box
   * already waiting keeps the facing it was first queued with.
   */
  static void mend(Level level, QiankunRules.Box box, Direction facing) {
    if (level != null && !level.m_5776_() && !box.single()) {
      pending(level).broken.putIfAbsent(box, facing);
    }
  }

  /**
   * At the end of a server level's tick, cuts up the broken boxes, fuses the placed chests
   * and gives the working chests their turn.
   */
  public static void onQiankunLevelTick(TickEvent.LevelTickEvent event) {
    // Only the END phase on a ServerLevel does work; client levels and the START phase return
    // here.
    if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
      return;
    }
    var work = PENDING.get(level);
    if (work != null && !work.idle()) {
      // The record is swapped for an empty one before work starts: anything queued while splitting
      // and fusing lands in the new record and waits for the next tick instead of changing the
      // sets being looped over.
      PENDING.put(level, new Pending());
      // Read once per tick and passed to every split and fuse, so all of this tick's boxes obey
      // the same size limit.
      int largest = QiankunConfig.largestCube();
      // Cuts come before fusions, so a chest placed beside a box that broke this tick is fused
      // against the remnants rather than the old box.
      for (var broken : work.broken.entrySet()) {
        split(level, broken.getKey(), broken.getValue(), largest);
      }
      for (long at : work.placed) {
        fuse(level, BlockPos.m_122022_(at), largest);
      }
    }
    // Working chests get their turn every tick, whether or not anything was pending.
    turn(level);
  }

  /** Forgets everything kept for the worlds of the stopping server. */
  public static void onQiankunServerStopping(ServerStoppingEvent event) {
    PENDING.clear();
    WORKING.clear();
    LINKS.clear();
    MARKS.clear();
    // Bumping the counter makes any surviving Linked handler drop its partner list on next use
    // instead of keeping chests of the stopped server.
    linksChanged++;
  }

  /** Chests by each link mark they carry, as identity sets of live block entities. */
  private static final Map<Long, Set<QiankunChestBlockEntity>> LINKS = new HashMap<>();

  /** The marks each chest was last registered under, so {@link #linked} can take them out again. */
  private static final Map<QiankunChestBlockEntity, long[]> MARKS = new IdentityHashMap<>();

  /** Bumped whenever the registered links change; invalidates {@link Linked}'s mapping. */
  private static long linksChanged;

  /**
   * Registers the link marks a server-side chest carries, replacing whatever it was
   * registered under before. A removed chest is only taken out.
   */
  static void linked(QiankunChestBlockEntity chest, long[] marks) {
    // Client-side chests never enter LINKS or MARKS, so partner lookups find nothing on the
    // client.
    if (!(chest.m_58904_() instanceof ServerLevel)) {
      return;
    }
    // The old registration goes first; a mark's set is dropped once empty, so LINKS holds no empty
    // entries.
    var had = MARKS.remove(chest);
    if (had != null) {
      for (long mark : had) {
        var same = LINKS.get(mark);
        if (same != null) {
          same.remove(chest);
          if (same.isEmpty()) {
            LINKS.remove(mark);
          }
        }
      }
    }
    // A removed chest skips re-registration, which is how an update for it only takes it out; an
    // empty marks array likewise leaves the chest unregistered.
    if (marks.length > 0 && !chest.m_58901_()) {
      MARKS.put(chest, marks);
      for (long mark : marks) {
        LINKS.computeIfAbsent(mark, k -> Collections.newSetFromMap(new IdentityHashMap<>()))
            .add(chest);
      }
    }
    // The counter moves only when something was registered before or is now; a chest reporting no
    // marks again leaves Linked caches valid.
    if (had != null || marks.length > 0) {
      linksChanged++;
    }
  }

  /**
   * The other live first chests that share any link mark with the first chest of
   * {@code home}, sorted by dimension and then position.
   */
  static List<QiankunChestBlockEntity> partners(QiankunChestBlockEntity home) {
    // Marks are looked up on the box's first chest, so every chest of a fused box shares its first
    // chest's partners; if that first chest cannot be reached the list is empty.
    var first = firstOf(home);
    var marks = first == null ? null : MARKS.get(first);
    if (marks == null) {
      return List.of();
    }
    // An identity set, so a partner sharing several marks with home is counted once.
    var found = Collections.newSetFromMap(new IdentityHashMap<QiankunChestBlockEntity, Boolean>());
    for (long mark : marks) {
      var same = LINKS.get(mark);
      if (same == null) {
        continue;
      }
      for (var other : same) {
        // Only live, placed first chests count, so each partner box appears once.
        if (other != first
            && !other.m_58901_()
            && other.m_58904_() != null
            && other.first()) {
          found.add(other);
        }
      }
    }
    // Identity sets iterate in no stable order; sorting by place keeps each partner's slot
    // range steady.
    var out = new ArrayList<>(found);
    // Ordered by the dimension id string, then by packed position.
    out.sort(
        Comparator.<QiankunChestBlockEntity, String>comparing(
                c -> c.m_58904_().m_46472_().m_135782_().toString())
            .thenComparingLong(c -> c.m_58899_().m_121878_()));
    return out;
  }

  /**
   * The whole of {@code home} followed by the whole of every linked partner, each owning one
   * consecutive range of slots.
   */
  public static final class Linked implements IItemHandlerModifiable {
    private final QiankunChestBlockEntity home;
    /**
     * The Long.MIN_VALUE stamps never match the counters at start, so the first call always reads.
     */
    private long readAt = Long.MIN_VALUE;
    private long readLinks = Long.MIN_VALUE;
    private List<QiankunChestBlockEntity> partners = List.of();
    private int[] starts = {0};

    Linked(QiankunChestBlockEntity home) {
      this.home = home;
    }

    private void read() {
      // Cached until either counter moves; layout changes and link changes both reshape the
      // ranges.
      if (readAt == changes && readLinks == linksChanged) {
        return;
      }
      this.partners = QiankunChests.partners(home);
      // sizes[0] is home's own whole and sizes[i+1] partner i's; starts is then used as running
      // offsets whose last entry is the total. Example: home with 27 slots and one partner with 54
      // gives starts {0, 27, 81}, so slot 30 is part 1, local slot 3.
      var sizes = new int[1 + partners.size()];
      sizes[0] = home.whole().getSlots();
      for (int i = 0; i < partners.size(); i++) {
        sizes[i + 1] = partners.get(i).whole().getSlots();
      }
      this.starts = QiankunRules.starts(sizes);
      readAt = changes;
      readLinks = linksChanged;
    }

    /** The linked partners, read again if anything changed. */
    public List<QiankunChestBlockEntity> partners() {
      read();
      return partners;
    }

    /** How many of the slots belong to {@code home}'s own whole. */
    public int ownSlots() {
      read();
      // Where the first partner's range begins, which is the count of home's own slots.
      return starts.length > 1 ? starts[1] : 0;
    }

    /** The index of the range {@code slot} falls in, or a negative number if none. */
    private int part(int slot) {
      read();
      return QiankunRules.blockOf(starts, slot);
    }

    /** The whole owning range {@code part}. */
    private Whole wholeOf(int part) {
      // Part 0 is home's whole and part k is partner k-1's, matching the order sizes was built in.
      return part == 0 ? home.whole() : partners.get(part - 1).whole();
    }

    /**
     * Whether {@code part} is a partner in another dimension, whose items are charged the
     * void cost.
     */
    private boolean far(int part) {
      // A different Level object means a different dimension, since each dimension has its own
      // level.
      return part > 0 && partners.get(part - 1).m_58904_() != home.m_58904_();
    }

    @Override
    public int getSlots() {
      read();
      // The last offset is the sum of all ranges.
      return starts[starts.length - 1];
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
      int part = part(slot);
      // Subtracting the range's start turns the combined index into the owning whole's local
      // index.
      return part < 0 ? ItemStack.f_41583_ : wholeOf(part).getStackInSlot(slot - starts[part]);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      int part = part(slot);
      // Handing the stack back unchanged means nothing was inserted.
      if (part < 0 || stack.m_41619_()) {
        return stack;
      }
      if (!far(part)) {
        // Within one dimension nothing is charged.
        return wholeOf(part).insertItem(slot - starts[part], stack, simulate);
      }
      // Only as many items as the keeper's power pays for are offered, and only those
      // accepted are charged; the rest is handed back.
      var keeper = home.keeper();
      long cost = QiankunConfig.voidPower();
      // Example: a stack of 64 with power paying for 10 offers 10; if the whole hands back 3, 7
      // were accepted, 7 times the cost is charged and a stack of 57 is returned.
      int paid = QiankunRules.affordable(keeper.power(), cost, stack.m_41613_());
      if (paid <= 0) {
        return stack;
      }
      // The copy leaves the caller's stack untouched; only the offered copy goes to the whole.
      var left = wholeOf(part).insertItem(slot - starts[part], stack.m_255036_(paid), simulate);
      int accepted = paid - left.m_41613_();
      if (accepted <= 0) {
        return stack;
      }
      if (!simulate) {
        // Simulated inserts cost nothing, so a simulation followed by the real insert is charged
        // once.
        keeper.usePower(accepted * cost);
      }
      return stack.m_255036_(stack.m_41613_() - accepted);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
      int part = part(slot);
      if (part < 0 || amount <= 0) {
        return ItemStack.f_41583_;
      }
      if (!far(part)) {
        return wholeOf(part).extractItem(slot - starts[part], amount, simulate);
      }
      // Likewise, only what the keeper's power pays for is taken.
      var keeper = home.keeper();
      long cost = QiankunConfig.voidPower();
      // The request is capped at what power pays for; the charge below uses the count actually
      // taken, so asking for more than the slot holds costs nothing extra.
      int paid = QiankunRules.affordable(keeper.power(), cost, amount);
      if (paid <= 0) {
        return ItemStack.f_41583_;
      }
      var taken = wholeOf(part).extractItem(slot - starts[part], paid, simulate);
      if (!simulate && !taken.m_41619_()) {
        keeper.usePower(taken.m_41613_() * cost);
      }
      return taken;
    }

    @Override
    public int getSlotLimit(int slot) {
      int part = part(slot);
      return part < 0 ? 0 : wholeOf(part).getSlotLimit(slot - starts[part]);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      int part = part(slot);
      return part >= 0 && wholeOf(part).isItemValid(slot - starts[part], stack);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
      int part = part(slot);
      if (part < 0) {
        return;
      }
      // Across dimensions the items moved are charged as far as the keeper's power reaches;
      // the stack is written either way.
      if (far(part)) {
        // The change is measured against the current stack before it is overwritten. Same item and
        // tag: the count difference, so 10 going to 4 charges 6. Otherwise both stacks moved: 10
        // dirt replaced by 5 stone charges 15. The long cast keeps that sum from overflowing an
        // int.
        var was = wholeOf(part).getStackInSlot(slot - starts[part]);
        boolean same = ItemStack.m_150942_(was, stack);
        long moved = same ? Math.abs(stack.m_41613_() - was.m_41613_()) : (long) stack.m_41613_() + was.m_41613_();
        home.keeper().usePowerUpTo(moved * QiankunConfig.voidPower());
      }
      wholeOf(part).setStackInSlot(slot - starts[part], stack);
    }

    /** The limit the owning whole gives {@code stack} in this slot. */
    public int limitFor(int slot, ItemStack stack) {
      int part = part(slot);
      // Whole.limitFor uses the slot only to pick the share, then asks it how many of the stack it
      // holds.
      return part < 0 ? 0 : wholeOf(part).limitFor(slot - starts[part], stack);
    }

    /**
     * Whether the keeper's power pays for {@code count} items moved through this slot;
     * always true outside a partner in another dimension.
     */
    public boolean affords(int slot, int count) {
      int part = part(slot);
      if (part < 0) {
        return false;
      }
      // A count of zero or less needs no power.
      if (!far(part) || count <= 0) {
        return true;
      }
      // True only when affordable grants the full count; a partial amount gives false.
      return QiankunRules.affordable(home.keeper().power(), QiankunConfig.voidPower(), count) >= count;
    }

    /** Whether this slot is a joined partner in another dimension. */
    public boolean farSlot(int slot) {
      int part = part(slot);
      return part > 0 && far(part);
    }
  }

  // --- Mega chest work ------------------------------------------------------------------------

  /**
   * Working chests per dimension, which {@link #turn} goes through every server tick.
   * Identity sets of live block entities.
   */
  private static final Map<ResourceKey<Level>, Set<QiankunChestBlockEntity>> WORKING = new HashMap<>();
  /**
   * The vanilla item tag key under which block items carry saved block entity data; unnest
   * rewrites it.
   */
  private static final String BLOCK_DATA = "BlockEntityTag";

  /** Keeps {@link #WORKING} in step with a chest turning: put in, or taken out. */
  static void working(QiankunChestBlockEntity chest, boolean works) {
    // Client-side chests are never tracked.
    if (!(chest.m_58904_() instanceof ServerLevel level)) {
      return;
    }
    // A removed chest is never added, even when asked to work.
    if (works && !chest.m_58901_()) {
      WORKING
          .computeIfAbsent(level.m_46472_(), k ->
              Collections.newSetFromMap(new IdentityHashMap<>()))
          .add(chest);
    } else {
      // Taken out both when asked to stop and when the chest is removed.
      var here = WORKING.get(level.m_46472_());
      if (here != null) {
        here.remove(chest);
      }
    }
  }

  /** Lets the working first chests of the level work, dropping those that no longer count. */
  private static void turn(ServerLevel level) {
    var here = WORKING.get(level.m_46472_());
    if (here == null || here.isEmpty()) {
      return;
    }
    long now = level.m_46467_();
    // Iterates a copy because stale chests are removed from the live set inside the loop.
    for (var chest : List.copyOf(here)) {
      // Chests that left this level or stopped being their box's first chest are dropped here, so
      // one chest per box works.
      if (chest.m_58901_() || chest.m_58904_() != level || !chest.first()) {
        here.remove(chest);
        continue;
      }
      // Each chest works once every 20 ticks, staggered by its position.
      if (Math.floorMod(now + chest.m_58899_().hashCode(), 20) == 0) {
        chest.work();
      }
    }
  }

  /**
   * The same-grade chests of a level as {@link QiankunRules} reads them, caching each
   * position looked at. Unloaded positions hold no chest.
   */
  static final class WorldCells implements QiankunRules.Cells {
    private final Level level;
    private final int grade;
    /**
     * Keyed by packed coordinates; misses are cached as null too, since containsKey decides, so an
     * empty or unloaded position is read once per WorldCells.
     */
    private final Map<Long, QiankunChestBlockEntity> read = new HashMap<>();
    /**
     * Reused for every lookup instead of allocating a position each time.
     */
    private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

    WorldCells(Level level, int grade) {
      this.level = level;
      this.grade = grade;
    }

    private QiankunChestBlockEntity at(int x, int y, int z) {
      long key = QiankunRules.pack(x, y, z);
      if (read.containsKey(key)) {
        return read.get(key);
      }
      at.m_122178_(x, y, z);
      QiankunChestBlockEntity chest = null;
      // The chunk check comes first, so state and entity are read only at loaded positions; only
      // live chests of this grade count as cells.
      if (level.m_46749_(at)
          && level.m_8055_(at).m_60734_() instanceof QiankunChestBlock block
          && block.grade() == grade
          && level.m_7702_(at) instanceof QiankunChestBlockEntity entity
          && !entity.m_58901_()) {
        chest = entity;
      }
      read.put(key, chest);
      return chest;
    }

    @Override
    public boolean chest(int x, int y, int z) {
      return at(x, y, z) != null;
    }

    @Override
    public QiankunRules.Box formedAs(int x, int y, int z) {
      QiankunChestBlockEntity chest = at(x, y, z);
      // The box the chest currently holds, which QiankunRules reads alongside chest presence.
      return chest == null ? null : chest.box();
    }
  }

  /**
   * Fuses the chest placed at {@code pos} with the same-grade chests around it into the
   * boxes {@link QiankunRules#fuse} finds, and lays them out. The new box faces like the
   * placed chest; every other part keeps the facing of its first chest.
   */
  static void fuse(ServerLevel level, BlockPos pos, int largest) {
    // The position may have been emptied or replaced since it was queued; then nothing happens.
    if (!level.m_46749_(pos) || !(level.m_7702_(pos) instanceof QiankunChestBlockEntity placed)) {
      return;
    }
    if (placed.m_58901_()) {
      return;
    }
    // One WorldCells serves the whole fusion, so the facings read below come from the same cache
    // QiankunRules.fuse filled.
    var cells = new WorldCells(level, placed.grade());
    var fusion = QiankunRules.fuse(cells, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), largest);
    // A single box as the result means the placed chest stays on its own.
    if (fusion.made().single()) {
      // Nothing to fuse with.
      return;
    }
    // NORTH is the fallback when the state has no FACING property.
    Direction facing = placed.m_58900_().m_61138_(QiankunChestBlock.FACING)
        ? placed.m_58900_().m_61143_(QiankunChestBlock.FACING)
        : Direction.NORTH;
    // Parallel to fusion.parts(): entry i is the facing for part i, as lay expects.
    var ways = new ArrayList<Direction>();
    for (var part : fusion.parts()) {
      if (part.equals(fusion.made())) {
        ways.add(facing);
        continue;
      }
      // Read from the chest at the part's origin corner, through the cache filled before lay
      // changes anything; the placed chest's facing stands in when none is found.
      var one = cells.at(part.x(), part.y(), part.z());
      ways.add(one == null ? facing : one.facing());
    }
    lay(level, fusion.parts(), ways);
  }

  /**
   * Cuts {@code was}, a box that lost a chest, into what remains of it and lays those parts
   * out, all facing {@code facing}.
   */
  static void split(ServerLevel level, QiankunRules.Box was, Direction facing, int largest) {
    // The grade is read from any loaded chest still formed as the box.
    int grade = -1;
    var at = new BlockPos.MutableBlockPos();
    // Scanned in cell order, stopping at the first match.
    for (long cell : was.cells()) {
      at.m_122178_(
          QiankunRules.unpackX(cell),
          QiankunRules.unpackY(cell),
          QiankunRules.unpackZ(cell));
      if (!level.m_46749_(at)) {
        continue;
      }
      // The equality check means the chest has not yet been laid into another box.
      if (level.m_7702_(at) instanceof QiankunChestBlockEntity chest
          && !chest.m_58901_()
          && chest.box().equals(was)) {
        grade = chest.grade();
        break;
      }
    }
    if (grade < 0) {
      // No chest of the box is left to cut.
      return;
    }
    // WorldCells at the found grade lets QiankunRules see which cells of the old box still hold
    // chests.
    var parts = QiankunRules.remains(new WorldCells(level, grade), was, largest);
    var ways = new ArrayList<Direction>();
    // Every remnant gets the same facing.
    for (int i = 0; i < parts.size(); i++) {
      ways.add(facing);
    }
    lay(level, parts, ways);
  }

  /**
   * Lays each part onto its chests with the facing of the same index in ways, then gathers each
   * part into its first chest, then bumps the change counter once.
   */
  private static void lay(ServerLevel level, List<QiankunRules.Box> parts, List<Direction> ways) {
    // Every part is laid out before any of them is gathered.
    var at = new BlockPos.MutableBlockPos();
    for (int i = 0; i < parts.size(); i++) {
      var part = parts.get(i);
      for (long cell : part.cells()) {
        at.m_122178_(QiankunRules.unpackX(cell), QiankunRules.unpackY(cell), QiankunRules.unpackZ(cell));
        // Cells whose entity is not a Qiankun chest are passed over.
        if (level.m_7702_(at) instanceof QiankunChestBlockEntity chest) {
          chest.setChest(part, ways.get(i));
        }
      }
    }
    // Gathering waits until every setChest call is done, so the first() checks in gather see the
    // new layout of every part.
    for (var part : parts) {
      gather(level, part);
    }
    // One bump after all parts invalidates every Kept and Linked cache built on the old layout.
    changed();
  }

  /**
   * Moves the modules and power of every other chest in {@code part} into its first chest,
   * dropping whatever that chest cannot take.
   */
  private static void gather(ServerLevel level, QiankunRules.Box part) {
    // A single-chest part has nothing to gather.
    if (part.single()) {
      return;
    }
    // A part's origin is where its first chest is expected; if that chest is unloaded, removed or
    // not first, the whole part is skipped.
    var firstAt = new BlockPos(part.x(), part.y(), part.z());
    if (!level.m_46749_(firstAt)
        || !(level.m_7702_(firstAt) instanceof QiankunChestBlockEntity first)
        || first.m_58901_()
        || !first.first()) {
      return;
    }
    var at = new BlockPos.MutableBlockPos();
    var handed = new ArrayList<ItemStack>();
    for (long cell : part.cells()) {
      at.m_122178_(
          QiankunRules.unpackX(cell),
          QiankunRules.unpackY(cell),
          QiankunRules.unpackZ(cell));
      // The first chest itself and unloaded cells are skipped.
      if (at.equals(firstAt) || !level.m_46749_(at)) {
        continue;
      }
      if (!(level.m_7702_(at) instanceof QiankunChestBlockEntity chest)
          || chest.m_58901_()
          || !chest.keepsAnything()) {
        continue;
      }
      // Modules from all chests are collected and handed over in one call; power is handed chest
      // by chest.
      handed.addAll(chest.takeModules());
      chest.handPower(first);
    }
    // Whatever the first chest could not take is dropped as items at its position.
    for (var left : first.gather(handed)) {
      Block.m_49840_(level, firstAt, left);
    }
  }

  /** The chests of a box as last read, and where each one's slots start. */
  static final class Kept {
    /**
     * Long.MIN_VALUE means never read, so the first read always fills this in.
     */
    private long readAt = Long.MIN_VALUE;
    private QiankunRules.Box readBox;
    List<QiankunChestBlockEntity> blocks = List.of();
    /**
     * {0} makes slots() report 0 before the first read.
     */
    int[] starts = {0};

    int slots() {
      return starts[starts.length - 1];
    }
  }

  /** The chests of {@code home}'s box, read again from the world when anything changed. */
  static Kept read(QiankunChestBlockEntity home) {
    // The cache lives on each chest, so every chest of a box keeps its own copy.
    var kept = home.kept;
    var box = home.box();
    // Reused only while no change has been counted, home still belongs to the same box and home is
    // still live.
    if (kept.readAt == changes && box.equals(kept.readBox) && !home.m_58901_()) {
      return kept;
    }
    var blocks = new ArrayList<QiankunChestBlockEntity>();
    var level = home.m_58904_();
    // With no level, or a single box, home alone makes up the box.
    if (level == null || box.single()) {
      blocks.add(home);
    } else {
      var at = new BlockPos.MutableBlockPos();
      boolean whole = true;
      for (long cell : box.cells()) {
        at.m_122178_(
            QiankunRules.unpackX(cell),
            QiankunRules.unpackY(cell),
            QiankunRules.unpackZ(cell));
        if (!level.m_46749_(at)) {
          // Unloaded cells are skipped.
          continue;
        }
        // Anything else in a loaded cell, whether another block, a removed chest, another grade or
        // a chest formed as a different box, marks the box as broken.
        var entity = level.m_7702_(at);
        if (entity instanceof QiankunChestBlockEntity chest
            && !chest.m_58901_()
            && chest.grade() == home.grade()
            && chest.box().equals(box)) {
          blocks.add(chest);
        } else {
          whole = false;
        }
      }
      // Chests come in cell order, with home added last if it was not found.
      if (!blocks.contains(home)) {
        // Home is always in the list, so blocks is never empty and every handler has at least one
        // share.
        blocks.add(home);
      }
      if (!whole) {
        // A loaded cell of the box holds no chest of it: the box is cut up at the end of
        // the tick.
        mend(level, box, home.facing());
      }
    }
    // shares[i] is the slot count of blocks[i]; Whole, reckon and sort all walk the chests in this
    // same index order.
    var shares = new int[blocks.size()];
    for (int i = 0; i < shares.length; i++) {
      shares[i] = blocks.get(i).share().getSlots();
    }
    kept.blocks = blocks;
    kept.starts = QiankunRules.starts(shares);
    kept.readAt = changes;
    kept.readBox = box;
    return kept;
  }

  /** The first chest of {@code home}'s box, or null if none can be reached. */
  static QiankunChestBlockEntity firstOf(QiankunChestBlockEntity home) {
    // Checked first to skip the read when home itself is first.
    if (home.first()) {
      return home;
    }
    for (var chest : read(home).blocks) {
      if (chest.first()) {
        return chest;
      }
    }
    // Null when no chest in the read list is first, for example when the first chest's chunk is
    // not loaded.
    return null;
  }

  /**
   * Every slot of {@code home}'s box in one handler, each chest's share owning one
   * consecutive range.
   */
  public static final class Whole implements IItemHandlerModifiable {
    private final QiankunChestBlockEntity home;

    Whole(QiankunChestBlockEntity home) {
      this.home = home;
    }

    private QiankunChestBlockEntity.Share shareOf(Kept kept, int slot) {
      // A slot outside every range gives a negative block and so no share.
      int block = QiankunRules.blockOf(kept.starts, slot);
      return block < 0 ? null : kept.blocks.get(block).share();
    }

    @Override
    public int getSlots() {
      // Every call goes through read, which returns the cache unless something changed, so slot
      // counts follow layout changes at once.
      return read(home).slots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
      var kept = read(home);
      int block = QiankunRules.blockOf(kept.starts, slot);
      return block < 0
          ? ItemStack.f_41583_
          : kept.blocks.get(block).share().getStackInSlot(slot - kept.starts[block]);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      var kept = read(home);
      int block = QiankunRules.blockOf(kept.starts, slot);
      // An out-of-range slot hands the stack back whole, meaning nothing was inserted.
      return block < 0
          ? stack
          : kept.blocks.get(block).share().insertItem(slot - kept.starts[block], stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
      var kept = read(home);
      int block = QiankunRules.blockOf(kept.starts, slot);
      return block < 0
          ? ItemStack.f_41583_
          : kept.blocks.get(block).share().extractItem(slot - kept.starts[block], amount, simulate);
    }

    /** How many of {@code stack} the share owning {@code slot} holds in one slot. */
    public int limitFor(int slot, ItemStack stack) {
      var kept = read(home);
      var share = shareOf(kept, slot);
      // The answer depends on the stack and the share, not the slot, so every slot of one share
      // gives the same limit.
      return share == null ? 0 : share.holds(stack);
    }

    @Override
    public int getSlotLimit(int slot) {
      var kept = read(home);
      var share = shareOf(kept, slot);
      // blockOf is computed again to find the range start for the local index.
      return share == null ? 0 : share.getSlotLimit(slot - kept.starts[QiankunRules.blockOf(kept.starts, slot)]);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      var kept = read(home);
      int block = QiankunRules.blockOf(kept.starts, slot);
      return block >= 0 && kept.blocks.get(block).share().isItemValid(slot - kept.starts[block], stack);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
      var kept = read(home);
      int block = QiankunRules.blockOf(kept.starts, slot);
      if (block >= 0) {
        kept.blocks.get(block).share().setStackInSlot(slot - kept.starts[block], stack);
      }
    }

    /** The box this whole covers. */
    public QiankunRules.Box chest() {
      return home.box();
    }
  }

  // --- Predicates used by the block ----------------------------------------------------------

  /**
   * The box of a live chest, so that two chests are one inventory exactly when their boxes
   * are equal; null for anything else.
   */
  public static Object sameInventory(BlockEntity entity) {
    if (entity instanceof QiankunChestBlockEntity chest && !chest.m_58901_()) {
      // Boxes are compared with equals, so the box itself serves as the inventory key.
      return chest.box();
    }
    return null;
  }

  /** Whether two different loaded positions hold chests of the same box. */
  public static boolean oneChest(Level level, BlockPos a, BlockPos b) {
    // A null level, the same position twice, or an unloaded position all give false.
    if (level == null || a.equals(b) || !level.m_46749_(a) || !level.m_46749_(b)) {
      return false;
    }
    var boxA = sameInventory(level.m_7702_(a));
    return boxA != null && boxA.equals(sameInventory(level.m_7702_(b)));
  }

  /**
   * Notes a change on the first chest of {@code chest}'s box, or on the chest itself if no
   * first chest is found, and schedules a tick for that block.
   */
  static void contentsChanged(QiankunChestBlockEntity chest) {
    Level level = chest.m_58904_();
    if (level == null || level.m_5776_()) {
      return;
    }
    // The same search as firstOf, but without a null result: the change falls back to the chest
    // itself.
    QiankunChestBlockEntity first = chest.first() ? chest : null;
    if (first == null) {
      for (var partner : read(chest).blocks) {
        if (partner.first()) {
          first = partner;
          break;
        }
      }
    }
    QiankunChestBlockEntity asked = first != null ? first : chest;
    asked.noteChange();
    // Schedules a block tick one tick later at the chosen chest, so repeated changes in one box
    // all target the same position.
    level.m_186460_(asked.m_58899_(), asked.m_58900_().m_60734_(), 1);
  }

  // --- Comparators and viewers ----------------------------------------------------------------

  /** The comparator signal of the whole box, stored on every chest of it. */
  static int reckon(QiankunChestBlockEntity home) {
    var kept = read(home);
    int slots = kept.slots();
    var counts = new int[slots];
    var most = new int[slots];
    int i = 0;
    for (var chest : kept.blocks) {
      var share = chest.share();
      // The i < slots bound keeps the flat arrays in range should a share report more slots than
      // were counted at read time.
      for (int s = 0; s < share.getSlots() && i < slots; s++, i++) {
        var stack = share.getStackInSlot(s);
        counts[i] = stack.m_41619_() ? 0 : stack.m_41613_();
        // An empty slot counts as 0 of a capacity of 1, so every capacity stays positive; a filled
        // slot uses what its share holds of that stack.
        most[i] = stack.m_41619_() ? 1 : share.holds(stack);
      }
    }
    int signal = QiankunRules.signal(counts, most, slots);
    // Kept on every chest, so any of them can answer a comparator.
    for (var chest : kept.blocks) {
      chest.signal = signal;
    }
    return signal;
  }

  /**
   * Recounts the signal and updates the comparators next to every chest whose stored signal
   * changed.
   */
  static void recount(ServerLevel level, QiankunChestBlockEntity home) {
    var kept = read(home);
    // Old signals are copied before reckon overwrites them on every chest.
    var was = new int[kept.blocks.size()];
    for (int i = 0; i < was.length; i++) {
      was[i] = kept.blocks.get(i).signal;
    }
    int now = reckon(home);
    for (int i = 0; i < was.length; i++) {
      var chest = kept.blocks.get(i);
      // Only chests whose stored signal changed notify their neighbours.
      if (was[i] != now) {
        level.m_46717_(chest.m_58899_(), chest.m_58900_().m_60734_());
      }
    }
  }

  /**
   * Counts a viewer on the first chest of {@code home}'s box, playing the open sound for the
   * first viewer and sending the lid event. Returns that first chest, or null.
   */
  static QiankunChestBlockEntity opened(QiankunChestBlockEntity home) {
    var first = firstOf(home);
    if (first == null || first.m_58904_() == null) {
      return null;
    }
    // The viewer count after counting; 1 means this is the first viewer.
    int open = first.open();
    if (open == 1) {
      sound(first, SoundEvents.f_11749_);
    }
    // Block event type 1 carries the current viewer count and is sent on every open, not only the
    // first.
    first.m_58904_()
        .m_7696_(first.m_58899_(), first.m_58900_().m_60734_(), 1, open);
    return first;
  }

  /** Counts a viewer off, playing the close sound when the last one leaves. */
  static void closed(QiankunChestBlockEntity first) {
    if (first == null || first.m_58904_() == null || first.m_58901_()) {
      return;
    }
    // A count of 0 means the last viewer left.
    int open = first.close();
    if (open == 0) {
      sound(first, SoundEvents.f_11747_);
    }
    first.m_58904_()
        .m_7696_(first.m_58899_(), first.m_58900_().m_60734_(), 1, open);
  }

  private static void sound(QiankunChestBlockEntity first, SoundEvent sound) {
    var box = first.box();
    var level = first.m_58904_();
    // Played at the box's centre, so a box at x=10 with sx=3 sounds at 11.5; volume 0.5, pitch
    // between 0.9 and 1.0, and a null player so every nearby player hears it.
    level.m_6263_(
        null,
        box.x() + box.sx() / 2.0,
        box.y() + box.sy() / 2.0,
        box.z() + box.sz() / 2.0,
        sound,
        SoundSource.BLOCKS,
        0.5F,
        level.f_46441_.m_188501_() * 0.1F + 0.9F);
  }

  /**
   * Whether {@code player} can reach the nearest point of {@code box}, rather than only the
   * block the menu was opened from.
   */
  static boolean near(Player player, QiankunRules.Box box) {
    // The player's block reach plus some slack.
    double reach = player.m_21133_(ForgeMod.BLOCK_REACH.get()) + 3.5;
    // Each axis is clamped into the span between the centres of the box's outermost blocks, giving
    // the nearest such point. Example: a reach attribute of 5 gives 8.5, compared squared as
    // 72.25.
    double x = clamp(player.m_20185_(), box.x() + 0.5, box.x() + box.sx() - 0.5);
    double y = clamp(player.m_20186_(), box.y() + 0.5, box.y() + box.sy() - 0.5);
    double z = clamp(player.m_20189_(), box.z() + 0.5, box.z() + box.sz() - 0.5);
    return player.m_20275_(x, y, z) <= reach * reach;
  }

  private static double clamp(double value, double low, double high) {
    return Math.max(low, Math.min(high, value));
  }

  // --- Sorting --------------------------------------------------------------------------------

  /** The key stacks are indexed under: the item and its NBT, not the count. */
  private record Kind(Item item, CompoundTag tag) {
    static Kind of(ItemStack stack) {
      // The tag may be null; a kind with a null tag is still a valid key.
      return new Kind(stack.m_41720_(), stack.m_41783_());
    }
  }

  /**
   * The index of {@code stack}'s kind in {@code kinds}, adding a new kind when no stackable
   * match is known. Items that do not stack always get a kind of their own.
   */
  private static int kindOf(ItemStack stack, Map<Kind, List<Integer>> index, List<ItemStack> kinds) {
    var alike = index.computeIfAbsent(Kind.of(stack), key -> new ArrayList<>());
    // Non-stackable items skip the search, so each gets its own kind even when identical to
    // another.
    if (stack.m_41741_() > 1) {
      for (int k : alike) {
        // Among stacks with the same key, canItemStacksStack has the final say.
        if (ItemHandlerHelper.canItemStacksStack(kinds.get(k), stack)) {
          return k;
        }
      }
    }
    // The new index is the list size, recorded under the key before the copy is appended.
    int k = kinds.size();
    alike.add(k);
    // A single-item copy, tag kept.
    kinds.add(stack.m_255036_(1));
    return k;
  }

  /**
   * Sorts the whole box of {@code home} in {@code order}: every slot is read before any is
   * written back.
   */
  static void sort(QiankunChestBlockEntity home, int order) {
    var kept = read(home);
    int slots = kept.slots();
    var index = new HashMap<Kind, List<Integer>>();
    List<ItemStack> kinds = new ArrayList<>();
    int[] slotKinds = new int[slots];
    int[] counts = new int[slots];
    {
      // i runs across all chests' shares in kept order, giving each slot of the box one flat
      // index.
      int i = 0;
      for (var chest : kept.blocks) {
        var share = chest.share();
        for (int s = 0; s < share.getSlots() && i < slots; s++, i++) {
          var stack = share.getStackInSlot(s);
          if (stack.m_41619_()) {
            // -1 marks an empty slot for QiankunRules.sorted.
            slotKinds[i] = -1;
          } else {
            slotKinds[i] = kindOf(stack, index, kinds);
            counts[i] = stack.m_41613_();
          }
        }
      }
    }
    int[] stack = new int[kinds.size()];
    int[] rank = new int[kinds.size()];
    // Each kind's stack size in this inventory, and its rank by registry name, then tag.
    var byName = new ArrayList<Integer>();
    // Stack sizes use home's share; stacks() is combined with each kind's own max stack size.
    int stacks = home.share().stacks();
    for (int k = 0; k < kinds.size(); k++) {
      // At least 1, so no kind gets a zero stack size.
      stack[k] = Math.max(1, QiankunRules.holds(kinds.get(k).m_41741_(), stacks));
      byName.add(k);
    }
    // Ties on registry name are broken by the tag's string form; a null tag sorts as "null".
    byName.sort(Comparator
        .<Integer, String>comparing(k -> nameOf(kinds.get(k)))
        .thenComparing(k -> String.valueOf(kinds.get((int) k).m_41783_())));
    for (int r = 0; r < byName.size(); r++) {
      // rank[k] is kind k's position in that order.
      rank[byName.get(r)] = r;
    }
    // laid[0][i] is the kind for flat slot i, negative for empty, and laid[1][i] its count.
    int[][] laid = QiankunRules.sorted(slotKinds, counts, stack, rank, order);

    // Written back chest by chest, in the same order the slots were read.
    int i = 0;
    for (var chest : kept.blocks) {
      var share = chest.share();
      for (int s = 0; s < share.getSlots() && i < slots; s++, i++) {
        int k = laid[0][i];
        // Each stack written is a fresh copy of the kind's single-item stack at the laid count.
        share.lay(s, k < 0 ? ItemStack.f_41583_ : kinds.get(k).m_255036_(laid[1][i]));
      }
      chest.m_6596_();
    }
    // One change notice for the whole box after all chests are written.
    contentsChanged(home);
  }

  private static String nameOf(ItemStack stack) {
    ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    // An item with no registry key sorts under the empty name.
    return Objects.toString(id, "");
  }

  // --- Drops ----------------------------------------------------------------------------------

  /**
   * Splits the saved contents of a Qiankun chest item with {@link QiankunRules#apart}: what
   * rides stays in the item's tag, the rest is taken out and returned loose.
   */
  static List<ItemStack> unnest(ItemStack item) {
    // Anything but a Qiankun chest item yields nothing and is left unchanged.
    if (item == null || !(item.m_41720_() instanceof QiankunChestItem)) {
      return List.of();
    }
    var data = BlockItem.m_186336_(item);
    if (data == null) {
      return List.of();
    }
    // Only compound entries of the Items list are read.
    var places = data.m_128437_("Items", net.minecraft.nbt.Tag.TAG_COMPOUND);
    if (places.isEmpty()) {
      return List.of();
    }
    var stacks = new ItemStack[places.size()];
    var held = new boolean[places.size()];
    var nests = new boolean[places.size()];
    for (int i = 0; i < places.size(); i++) {
      stacks[i] = QiankunChestBlockEntity.savedStack(places.m_128728_(i));
      // held and nests are parallel to places; nests marks saved stacks that
      // DigitalStorageBlockEntity.nests accepts.
      held[i] = !stacks[i].m_41619_();
      nests[i] = held[i] && DigitalStorageBlockEntity.nests(stacks[i]);
    }
    // Two index lists into places come back: [0] the entries that stay in the item, [1] those
    // taken out.
    var parted = QiankunRules.apart(held, nests);
    // With nothing to take out the item is left untouched.
    if (parted[1].length == 0) {
      return List.of();
    }
    var riding = new ListTag();
    for (int place : parted[0]) {
      // Entries are copied so the new list shares nothing with the old one.
      riding.add(places.m_128728_(place).m_6426_());
    }
    var loose = new ArrayList<ItemStack>(parted[1].length);
    for (int place : parted[1]) {
      loose.add(stacks[place]);
    }
    // Other keys of the block data are kept as they are; only Items changes, and Slots too when
    // nothing rides.
    var carried = data.m_6426_();
    if (riding.isEmpty()) {
      carried.m_128473_("Items");
      carried.m_128473_("Slots");
    } else {
      carried.m_128365_("Items", riding);
    }
    // A tag left empty, or with nothing but its id, is removed.
    if (carried.m_128456_() || carried.m_128440_() == 1 && carried.m_128441_("id")) {
      // The item is changed in place; the returned list holds only the loose stacks.
      item.m_41749_(BLOCK_DATA);
    } else {
      item.m_41700_(BLOCK_DATA, carried);
    }
    return loose;
  }

  /** {@code drops} followed by what {@link #unnest} takes out of each of them. */
  static List<ItemStack> unnested(List<ItemStack> drops) {
    // The drops are the same objects unnest changes, so the first entries of out carry the trimmed
    // tags, followed by the loose items.
    var out = new ArrayList<>(drops);
    for (var drop : drops) {
      out.addAll(unnest(drop));
    }
    return out;
  }
}
