/*
 * Runs the dark matter machine. SE reaches one buffer, capped at VoidRules.BUFFER, by three
 * routes: the spiritIn capability, takeImmortal (as ISE), and stones eaten during serverTick. Each
 * server tick resets the per-tick ISE and stone allowances, eats stones, then moves SE from the
 * buffer into bound. Every full DARK_MATTER_SE of bound becomes one dark matter item in the output
 * slot. VoidRules and MachineRules make every darkness, room and rate decision; this class only
 * reads the world and the slots and feeds them. The buffer, bound and both slots are saved in the
 * block entity tag.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;

/**
 * The Void Gatherer: takes cultivation stones, spiritual energy and immortal
 * spiritual energy into one SE buffer and, while it is dark over the machine,
 * binds that energy into <b>dark matter</b>, one piece per
 * {@link VoidRules#DARK_MATTER_SE}.
 */
public class VoidGathererBlockEntity extends MachineBlockEntity implements ImmortalStore {

  /**
   * Keys shared by the save and load methods at the end of the class; both sides must use the same
   * key for a value to round-trip.
   */
  static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
  static final String TAG_BOUND = "Bound";
  static final String TAG_STONES = "Stones";
  static final String TAG_OUTPUT = "Output";

  /** SE held in the buffer, saved in the block entity tag. */
  private long spiritualEnergy;

  /** SE bound toward the next piece of dark matter. */
  private long bound;

  /** ISE that may still be taken this tick. */
  private long iseBudget = VoidRules.ISE_PER_TICK;

  /** Stone worth taken into the buffer this tick. */
  private long stoneSeThisTick;

  /** The stone slot — one stack of stones. */
  private final ItemStackHandler stones = new ItemStackHandler(1) {
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      // Only stones are accepted, whether they arrive through a capability or through interact.
      return StoneWorth.isStone(stack);
    }

    @Override
    protected void onContentsChanged(int slot) {
      m_6596_();
    }
  };

  /** The grown dark matter — capped at one stack ({@link VoidRules#OUTPUT_STACK}). */
  private final ItemStackHandler output = new ItemStackHandler(1) {
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      // Refusing everything keeps outside inserts out; bind fills the slot with setStackInSlot,
      // which ItemStackHandler does not check against isItemValid.
      return false; // only the machine fills it
    }

    @Override
    protected void onContentsChanged(int slot) {
      m_6596_();
    }
  };

  /**
   * Receive-only view of the buffer handed out as the SPIRIT capability; stored and capacity read
   * the live field and constant.
   */
  private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
    @Override
    public long stored() {
      return spiritualEnergy;
    }

    @Override
    public long capacity() {
      return VoidRules.BUFFER;
    }

    /** SE comes in here; extraction is always refused. */
    @Override
    public long receive(long maxSE, boolean canonical, boolean simulate) {
      // A machine that is not running, or an offer that SpiritRules.machineTakes rejects, takes
      // nothing, even in a simulation.
      if (!running() || !SpiritRules.machineTakes(canonical)) {
        return 0L;
      }
      // The amount is bounded by the buffer's room, BUFFER minus what is stored. A simulated call
      // reports it without changing the buffer.
      long taken = SpiritRules.taken(maxSE, MachineRules.room(spiritualEnergy, VoidRules.BUFFER), Long.MAX_VALUE);
      if (!simulate && taken > 0) {
        spiritualEnergy += taken;
        m_6596_();
      }
      return taken;
    }

    @Override
    public long extract(long maxSE, boolean simulate) {
      return 0L;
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
   * The same LazyOptional instances are handed out and later invalidated, so holders of a
   * capability see it go away; reviveCaps builds new ones because an invalidated LazyOptional
   * stays invalid.
   */
  private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spiritIn);
  private LazyOptional<IItemHandler> stoneCap = LazyOptional.of(() -> stones);
  private LazyOptional<IItemHandler> outputCap = LazyOptional.of(() -> output);
  /**
   * Slot 0 of the combined view is the stone slot and slot 1 the output, in constructor order.
   */
  private LazyOptional<IItemHandler> bothCap = LazyOptional.of(
      () -> new CombinedInvWrapper(stones, output));

  public VoidGathererBlockEntity(BlockPos pos, BlockState state) {
    super(BlackTechMachines.VOID_GATHERER.get(), pos, state);
  }

  // --- observers for the menu -------------------------------------------

  public long spiritualEnergy() { return spiritualEnergy; }

  public long bound() { return bound; }

  public ItemStackHandler stones() { return stones; }

  public ItemStackHandler output() { return output; }

  @Override public String name() { return "void_gatherer"; }

  @Override protected MachineSides faces() {
    // items in, items out, energy in
    return new MachineSides(MachineRules::voidGathererTakesItems,
        MachineRules::voidGathererGivesItems, MachineRules::voidGathererTakesEnergy, null);
  }

  @Override protected IItemHandler itemsOut() { return output; }

  // --- darkness (read through MachineRules and VoidRules) ------------------

  /** Open sky directly above the machine. */
  boolean sky() {
    // With no level the machine never counts as under open sky, so status reports 6 and nothing
    // binds.
    return f_58857_ != null && f_58857_.m_45527_(f_58858_.m_7494_());
  }

  /** Sky light above the machine and the sky's darkening, combined by {@link MachineRules}. */
  int daylight() {
    if (f_58857_ == null) {
      return 0; // no world — no light at all
    }
    // The one value feeds both the clear-sky darkening and the final combination.
    float celestial = f_58857_.m_46490_(1F);
    return MachineRules.daylight(f_58857_.m_45517_(LightLayer.SKY, f_58858_.m_7494_()),
        MachineRules.clearSkyDarken(celestial), celestial);
  }

  boolean darkWorld() {
    // The dimension id is compared as a string, exactly, against the configured
    // MachineNumbers.darkWorlds.
    return f_58857_ != null
        && VoidRules.isDarkWorld(f_58857_.m_46472_().m_135782_().toString(), MachineNumbers.darkWorlds);
  }

  boolean skyLight() {
    return f_58857_ != null && f_58857_.m_6042_().f_223549_();
  }

  /** The one predicate the binder runs on. */
  boolean dark() {
    // Example: open sky, a world not listed and with sky light, daylight 5 gives false because 5
    // is above DARK_READING 4; daylight 4 gives true. Without open sky the result is always false.
    return VoidRules.dark(sky(), daylight(), darkWorld(), skyLight());
  }

  /**
   * Room for fresh dark matter: one stack, counted against what is actually
   * sitting in the slot.
   */
  int outputRoom() {
    ItemStack held = output.getStackInSlot(0);
    // Any stack other than dark matter gives 0 room, which stops bind and makes status report 7.
    if (!held.m_41619_() && !held.m_150930_(BlackTechBlocks.DARK_MATTER.get())) {
      return 0; // a foreign stack blocks the output
    }
    // The cap is the smaller of the slot limit and dark matter's max stack, capped again at
    // OUTPUT_STACK inside VoidRules; 10 held under a 64 cap leaves 54.
    return VoidRules.outputRoom(held.m_41613_(),
        Math.min(output.getSlotLimit(0), new ItemStack(BlackTechBlocks.DARK_MATTER.get()).m_41741_()));
  }

  int status() {
    return VoidRules.status(sky(), dark(), spiritualEnergy, outputRoom());
  }

  /**
   * Readout pair: while binding, the bound SE over one piece; while too bright,
   * the daylight value over the dark threshold.
   */
  long figureA() {
    // Each figure recomputes status, so the pair is read separately. While binding (53) it shows
    // bound over DARK_MATTER_SE; while too bright (54), daylight over DARK_READING; otherwise 0
    // over 0.
    int status = status();
    if (status == 53) {
      return bound;
    }
    if (status == 54) {
      return daylight();
    }
    return 0L;
  }

  long figureB() {
    int status = status();
    if (status == 53) {
      return VoidRules.DARK_MATTER_SE;
    }
    if (status == 54) {
      return VoidRules.DARK_READING;
    }
    return 0L;
  }

  @Override
  public MachineReadout readout() {
    // Every value is a supplier, so the readout reads the live fields each time it is polled
    // rather than a snapshot.
    return controlled(new MachineReadout(
        this::status,
        () -> spiritualEnergy, () -> VoidRules.BUFFER,
        () -> bound, () -> VoidRules.DARK_MATTER_SE,
        this::figureA, this::figureB));
  }

  /**
   * Server-side menu bound to this entity's live handlers and readout.
   */
  public AbstractContainerMenu m_7208_(int containerId, Inventory inv, Player player) {
    return new VoidGathererMenu(containerId, inv, this);
  }

  // --- the cycle: take stones, bind SE in the dark --------------------------------

  @Override
  public void serverTick() {
    // takeImmortal may run between ticks and draws down iseBudget, so the ISE limit is per tick
    // only because of this reset; the stone counter is reset for the same reason.
    iseBudget = VoidRules.ISE_PER_TICK; // fresh ISE budget every tick
    stoneSeThisTick = 0L;
    boolean runs = running();
    boolean changed = false;
    if (runs) {
      // Stones go in before binding, so SE from a stone eaten this tick can be bound in the same
      // tick.
      changed = takeStones();
      changed |= bind();
    }
    if (changed) {
      m_6596_();
    }
    // The status light and the output comparator update either way.
    signal(status(), output.getStackInSlot(0).m_41613_(), VoidRules.OUTPUT_STACK);
  }

  /** Eat stones one whole piece at a time, within the per-tick rate and the buffer's room. */
  boolean takeStones() {
    boolean took = false;
    // Stones are taken one at a time until the slot is empty, the tick's stone rate is spent or
    // the buffer lacks room for a whole piece. Example: stones worth 40_000 each with
    // STONE_SE_PER_TICK 100_000: the first (0 taken) and second (80_000) go in; the third would
    // reach 120_000 and waits.
    for (;;) {
      ItemStack feed = stones.getStackInSlot(0);
      long qi = StoneWorth.qiOf(feed);
      if (qi <= 0L) {
        return took; // empty, or worth nothing
      }
      long worth = MachineRules.stoneWorth(qi, Energies.qiPerSpiritualEnergy);
      if (!VoidRules.takesStone(worth, stoneSeThisTick, VoidRules.STONE_SE_PER_TICK,
          MachineRules.room(spiritualEnergy, VoidRules.BUFFER))) {
        return took; // rate reached or no room — the piece waits
      }
      feed.m_41774_(1);
      // The stack is set back after shrinking so the handler's onContentsChanged runs.
      stones.setStackInSlot(0, feed);
      // takesStone already required worth within the room, so the clamp only guards the ceiling.
      spiritualEnergy = MachineRules.clamp(spiritualEnergy + worth, VoidRules.BUFFER);
      stoneSeThisTick += worth;
      took = true;
    }
  }

  /** Bind toward the next piece, as much as the darkness allows this tick. */
  boolean bind() {
    // Example: dark, room left, 50_000 SE buffered, bound 99_990_000 gives min(100_000, 50_000,
    // 10_000) = 10_000, which finishes the piece.
    long rate = VoidRules.bound(dark(), outputRoom(), spiritualEnergy, bound, VoidRules.BIND_PER_TICK);
    if (rate <= 0L) {
      return false;
    }
    spiritualEnergy -= rate;
    bound += rate;
    // Rate never exceeds what the piece still needs, so bound reaches DARK_MATTER_SE exactly and
    // drops back to 0 below. Positive room guarantees a non-empty held stack is dark matter with
    // room for one more.
    if (VoidRules.pieceDone(bound)) {
      ItemStack held = output.getStackInSlot(0);
      output.setStackInSlot(0, held.m_41619_() ? new ItemStack(BlackTechBlocks.DARK_MATTER.get())
          : held.m_255036_(held.m_41613_() + 1));
      bound -= VoidRules.DARK_MATTER_SE;
    }
    return true;
  }

  // --- ISE in, hand interaction ------------------

  /**
   * ISE into the same SE buffer, limited by the per-tick ISE budget and by the
   * buffer's room.
   */
  @Override
  public long takeImmortal(long maxIse, boolean simulate) {
    // Example: if one ISE is worth 1_000 SE and the buffer has 2_500 SE of room, 2 ISE fit. An
    // offer of 10 with the full budget of 100 takes 2. A simulation leaves both the buffer and the
    // budget untouched.
    if (!running()) {
      return 0L;
    }
    long seOfOne = VoidRules.seOfOneIse(Energies.immortalChiPerIse, Energies.qiPerImmortalChi,
        Energies.qiPerSpiritualEnergy);
    long taken = VoidRules.iseTaken(maxIse, iseBudget,
        MachineRules.room(spiritualEnergy, VoidRules.BUFFER), seOfOne);
    if (!simulate && taken > 0L) {
      spiritualEnergy = MachineRules.clamp(spiritualEnergy + VoidRules.seOfIse(taken, seOfOne), VoidRules.BUFFER);
      iseBudget -= taken;
      m_6596_();
    }
    return taken;
  }

  @Override
  public boolean offersImmortal(Direction side) {
    // A null side is always offered; otherwise the side must be one that takes energy.
    return side == null || takesEnergy(side);
  }

  @Override
  public void interact(Player player, InteractionHand hand) {
    // A held stone is stored; an empty hand collects the whole output; anything else gets a report
    // of the stores.
    ItemStack mine = player.m_21120_(hand);
    if (StoneWorth.isStone(mine)) {
      int before = mine.m_41613_();
      // A copy is inserted, and the remainder replaces the held stack; the count taken is the
      // difference against the count read before.
      ItemStack rest = stones.insertItem(0, mine.m_41777_(), false);
      player.m_21008_(hand, rest);
      int took = before - rest.m_41613_();
      if (took > 0) {
        say(player, "void_gatherer.took", took, mine.m_41786_());
        m_6596_();
      } else {
        say(player, "void_gatherer.full");
      }
      return;
    }
    ItemStack grown = output.getStackInSlot(0);
    if (mine.m_41619_() && !grown.m_41619_()) {
      // The whole output stack is extracted at once. Whatever the inventory call does not accept
      // (it returns false) is handed to m_36176_.
      ItemStack given = output.extractItem(0, grown.m_41613_(), false);
      // read before handing over: adding to the inventory empties the stack
      int gave = given.m_41613_();
      Component gaveName = given.m_41786_();
      if (!player.m_150109_().m_36054_(given)) {
        player.m_36176_(given, false);
      }
      say(player, "void_gatherer.gave", gave, gaveName);
      m_6596_();
      return;
    }
    // Reports buffered SE, bound SE and the output count.
    say(player,
        "void_gatherer.stores",
        figure(spiritualEnergy),
        figure(bound),
        figure(grown.m_41613_()));
  }

  // --- capabilities & persistence ------------------------------------

  @Override
  protected ItemStackHandler[] held() {
    // Both slots together, stones first.
    return new ItemStackHandler[] { stones, output };
  }

  @Override
  public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
    // SE is exposed only on sides that take energy. Items get the combined view when a side both
    // takes and gives, one slot when it does one, and otherwise fall through to the parent.
    if (cap == BlackTechSpirit.SPIRIT && takesEnergy(side)) {
      return spiritCap.cast();
    }
    if (cap == ForgeCapabilities.ITEM_HANDLER) {
      boolean feed = takesItems(side);
      boolean serve = givesItems(side);
      if (feed && serve) {
        return bothCap.cast();
      }
      if (feed) {
        return stoneCap.cast();
      }
      if (serve) {
        return outputCap.cast();
      }
    }
    return super.getCapability(cap, side);
  }

  @Override
  public void invalidateCaps() {
    // All four holders are invalidated along with the parent's.
    super.invalidateCaps();
    spiritCap.invalidate();
    stoneCap.invalidate();
    outputCap.invalidate();
    bothCap.invalidate();
  }

  @Override
  public void reviveCaps() {
    super.reviveCaps();
    spiritCap = LazyOptional.of(() -> spiritIn);
    stoneCap = LazyOptional.of(() -> stones);
    outputCap = LazyOptional.of(() -> output);
    bothCap = LazyOptional.of(() -> new CombinedInvWrapper(stones, output));
  }

  @Override
  protected void m_183515_(CompoundTag tag) {
    super.m_183515_(tag);
    // Both counters are written as longs; each slot handler is written as its own nested tag.
    tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
    tag.m_128356_(TAG_BOUND, bound);
    tag.m_128365_(TAG_STONES, stones.serializeNBT());
    tag.m_128365_(TAG_OUTPUT, output.serializeNBT());
  }

  @Override
  public void m_142466_(CompoundTag tag) {
    super.m_142466_(tag);
    // Loaded counters are clamped, so bound never starts above one piece's worth and the buffer
    // never above BUFFER.
    spiritualEnergy = MachineRules.clamp(tag.m_128454_(TAG_SPIRITUAL_ENERGY), VoidRules.BUFFER);
    bound = MachineRules.clamp(tag.m_128454_(TAG_BOUND), VoidRules.DARK_MATTER_SE);
    // A missing slot tag leaves that handler's current contents in place.
    if (tag.m_128441_(TAG_STONES)) {
      stones.deserializeNBT(tag.m_128469_(TAG_STONES));
    }
    if (tag.m_128441_(TAG_OUTPUT)) {
      output.deserializeNBT(tag.m_128469_(TAG_OUTPUT));
    }
  }
}
