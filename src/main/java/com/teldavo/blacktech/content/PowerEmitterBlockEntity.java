/*
 * Keeps a stored charge of one carried kind, taking it in only through the Forge energy, spiritual
 * or immortal path that matches that kind, and never giving it back through those paths.
 * serverTick drives everything. Every tick it reads redstone. Once a second, on a tick offset by
 * position, it rolls the sent counters, clamps the charge, may rescan the reach with look, and
 * opens a second with begin or drops it with stop. give then pays out every tick while running.
 * look fills kept, begin turns kept into targets for the shared EmitterRules.Second, and give
 * draws from held while carrying fractional loss in loss. Settings, owner and charge go through
 * the save tag as non-default values only, and carried() packs them into the item.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * The emitter's block entity.
 *
 * <p>It holds a charge, looks through its reach for what can take its
 * carrier, and each second spreads a budget of its charge over what it found,
 * a part every tick.
 */
public class PowerEmitterBlockEntity extends BlockEntity implements MenuProvider, ImmortalStore {

  /**
   * Save-tag keys; TAG_HELD is also read by PowerEmitterItem to show the charge a picked-up
   * emitter carries.
   */
  static final String TAG_HELD = "Held";
  static final String TAG_LOSS = "Loss";
  static final String TAG_REDSTONE_MODE = "RedstoneMode";
  static final String TAG_OFF = "Off";
  static final String TAG_REACH = "Reach";
  static final String TAG_FEEDS = "Feeds";
  static final String TAG_SHARING = "Sharing";
  static final String TAG_CAP = "Cap";
  static final String TAG_OWNER_ONLY = "OwnerOnly";
  static final String TAG_OWNER = "Owner";

  /** The stored charge. */
  private long held;

  /** Fractional loss carried between gives. */
  private long loss;

  /** The state of the current second's spread. */
  private final EmitterRules.Second second = new EmitterRules.Second();

  /** What the last second asked for, for the readout. */
  private long askedLast;

  /** The last second's budget, for the readout. */
  private long budgetLast;

  /** What is in reach, nearest first. */
  private final List<BlockPos> kept = new ArrayList<>();

  /** Whether the last look still describes the current settings. */
  private boolean looked;

  /** Seconds since the last look. */
  private long sinceLook;

  /** The last second's carry, for the panel. */
  private long sentLast;

  /** This second's carry so far. */
  private long sentSince;

  /**
   * 0 is the default: it is not saved when 0, readRedstone does not read the signal when it is 0,
   * and on load the stored value passes through MachineRules.redstoneMode.
   */
  private int redstoneMode = 0;

  /**
   * Set only by readRedstone; while false nothing is received, give is skipped, and the switch to
   * false drops the current second.
   */
  private boolean running = true;

  /** What the screen sets. */
  private final EmitterRules.Settings settings = new EmitterRules.Settings();

  /** Who placed it. */
  private UUID owner;

  /** When it was last lifted; not saved. */
  private long liftedAt = Long.MIN_VALUE;

  /**
   * Exposed by getCapability only for an fe emitter; it only receives, through take, and reports
   * its long figures capped to int.
   */
  private final IEnergyStorage energy = new IEnergyStorage() {
    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
      return running && "fe".equals(current()) ? (int) take(maxReceive, simulate) : 0;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
      return 0;
    }

    @Override
    public int getEnergyStored() {
      // Clamped so a charge above Integer.MAX_VALUE reads as Integer.MAX_VALUE instead of wrapping
      // to a negative int.
      return (int) Math.min(Integer.MAX_VALUE, held);
    }

    @Override
    public int getMaxEnergyStored() {
      return (int) Math.min(Integer.MAX_VALUE, capacity());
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

  /** Takes spiritual energy only in the raw or refined form this emitter carries. */
  private final SpiritualEnergy spirit = new SpiritualEnergy() {
    @Override
    public long stored() {
      return held;
    }

    @Override
    public long capacity() {
      return PowerEmitterBlockEntity.this.capacity();
    }

    @Override
    public long receive(long amount, boolean raw, boolean simulate) {
      // Accepts only while running and only when the offered form matches EmitterRules.raw for the
      // carried kind, so a raw emitter refuses refined energy and the other way round.
      return running && raw == EmitterRules.raw(current()) ? take(amount, simulate) : 0;
    }

    @Override
    public long extract(long amount, boolean simulate) {
      return 0;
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
   * Both optionals are replaced in reviveCaps after invalidateCaps, so holders of the old ones see
   * them invalidated.
   */
  private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
  private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spirit);

  public PowerEmitterBlockEntity(BlockPos pos, BlockState state) {
    super((BlockEntityType) BlackTechEmitters.EMITTER_TYPE.get(), pos, state);
  }

  /** What this emitter carries, read from its own block. */
  public String current() {
    // Falls back to fe when the block is not a PowerEmitterBlock.
    return m_58900_().m_60734_() instanceof PowerEmitterBlock block
        ? block.current() : "fe";
  }

  public int grade() {
    // Grade 0 when the block is not a PowerEmitterBlock.
    return m_58900_().m_60734_() instanceof PowerEmitterBlock block ? block.grade() : 0;
  }

  public int reach() {
    // The screen's reach for this grade plus a bonus from the wide_reach rank; the menu shows this
    // sum as the effective reach.
    return settings.reach(grade()) + ImmortalRules.reachBonus(
        ImmortalBlocks.rank(this, "wide_reach"));
  }

  public EmitterRules.Settings settings() {
    return settings;
  }

  /** Whether anything leaves at all: the redstone gate and the switch. */
  boolean giving() {
    return running && settings.on;
  }

  public long capacity() {
    return EmitterRules.store(current(), MachineGrades.storePercent, grade());
  }

  public long rate() {
    return EmitterRules.rate(current(), MachineGrades.speedPercent, grade());
  }

  public long held() {
    return held;
  }

  public int inReach() {
    return kept.size();
  }

  public long worth() {
    return EmitterRules.worth(
        current(), Energies.forgeEnergyPerSpiritualEnergy,
        Energies.qiPerSpiritualEnergy, Energies.qiPerImmortalChi, Energies.immortalChiPerIse);
  }

  /** The whole acceptance of the stock: fill it, refuse the rest. */
  long take(long offered, boolean simulate) {
    // EmitterRules.taken works out the accepted amount from held and capacity(). A simulated call
    // returns the same figure without touching held.
    long taken = EmitterRules.taken(held, capacity(), offered);
    if (!simulate && taken > 0) {
      held += taken;
      m_6596_();
    }
    return taken;
  }

  /** Only an ise emitter takes immortal energy. */
  @Override
  public long takeImmortal(long offered, boolean simulate) {
    // Gated by running like the energy and spirit receive paths.
    return running && "ise".equals(current()) ? take(offered, simulate) : 0;
  }

  @Override
  public boolean takesImmortal() {
    return "ise".equals(current());
  }

  @Override
  public boolean offersImmortal() {
    return "ise".equals(current());
  }

  void serverTick(ServerLevel level) {
    readRedstone(level);
    // The once-a-second work is spread over the second by position.
    long phase = Math.floorMod(f_58858_.m_121878_(), 20L);
    // With a phase of 7, the work runs when level.m_46467_() is 13, 33, 53 and so on, since (13 +
    // 7) % 20 is 0. floorMod keeps phase in 0..19 even when the long is negative.
    if ((level.m_46467_() + phase) % 20L == 0L) {
      // The counter is rolled first, so sentLast always holds one whole second of sends.
      sentLast = sentSince;
      sentSince = 0;
      // Clamping here drops any charge above a capacity() that has since fallen, before a budget
      // is worked out from it.
      held = MachineRules.clamp(held, capacity());
      // Rescans when a press, a placement or a load cleared looked, or when looksAgain judges the
      // count of seconds since the last look; otherwise one more second is counted.
      if (EmitterRules.looksAgain(sinceLook, !looked)) {
        look(level);
      } else {
        sinceLook += 1;
      }
      // Only the switch and the redstone gate decide whether a new second opens; otherwise any
      // leftover spread is dropped.
      if (giving()) {
        begin(level);
      } else {
        stop();
      }
    }
    // The give runs every tick.
    if (running) {
      give(level);
    }
  }

  private void readRedstone(ServerLevel level) {
    // With mode 0 the signal is never read and powered stays false.
    boolean powered = redstoneMode != 0 && level.m_276867_(f_58858_);
    boolean now = MachineRules.redstoneAllows(redstoneMode, powered);
    // Only a change is acted on, so stop and the change mark happen once per transition, not every
    // tick.
    if (now != running) {
      running = now;
      if (!running) {
        stop();
      }
      m_6596_();
    }
  }

  /**
   * Look through the reach and keep only what the screen feeds, nearest first,
   * up to a hundred.
   */
  void look(ServerLevel level) {
    // Resetting sinceLook here restarts the count that looksAgain reads.
    looked = true;
    sinceLook = 0;
    kept.clear();
    // The list is replaced, so the current spread is dropped.
    stop();
    int reach = reach();
    String current = current();
    // The placer lookup is built only in owner-only mode; the || order in the filter below means
    // the null owners is never consulted otherwise.
    EmitterOwners owners = settings.ownerOnly ? EmitterOwners.of(level) : null;
    // >> binds looser than + and -, so this is (x - reach) >> 4, the chunk column of the reach's
    // edge. The arithmetic shift floors, so -1 maps to chunk -1. Example: x 100 with reach 20
    // spans chunks 80 >> 4 = 5 to 120 >> 4 = 7.
    int x0 = f_58858_.m_123341_() - reach >> 4;
    int x1 = f_58858_.m_123341_() + reach >> 4;
    int z0 = f_58858_.m_123343_() - reach >> 4;
    int z1 = f_58858_.m_123343_() + reach >> 4;
    List<BlockPos> found = new ArrayList<>();
    for (int cx = x0; cx <= x1; cx++) {
      for (int cz = z0; cz <= z1; cz++) {
        LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
        // A null chunk is skipped, so its block entities stay out of kept until a later look.
        if (chunk == null) {
          continue;
        }
        for (BlockEntity entity : chunk.m_62954_().values()) {
          BlockPos at = entity.m_58899_();
          long dx = at.m_123341_() - f_58858_.m_123341_();
          long dy = at.m_123342_() - f_58858_.m_123342_();
          long dz = at.m_123343_() - f_58858_.m_123343_();
          // Drops what is out of reach, what touches the emitter, the emitter itself, kinds the
          // feeds mask excludes, and, in owner-only mode, blocks whose recorded placer fails
          // ownedBy against owner.
          if (!EmitterRules.within(reach, dx, dy, dz)
              || EmitterRules.touches(dx, dy, dz)
              || at.equals(f_58858_)
              || !EmitterRules.feeds(settings.feeds, EmitterFeed.kind(current, entity))
              || settings.ownerOnly && !EmitterRules.ownedBy(owner,
              owners == null ? null : owners.placer(at))) {
            continue;
          }
          // An immutable copy is what is kept.
          found.add(at.m_7949_());
        }
      }
    }
    // Nearest first, so the cap of a hundred below keeps the closest targets.
    found.sort(Comparator.comparingLong(other ->
        EmitterRules.distanceSquared(
            other.m_123341_() - f_58858_.m_123341_(),
            other.m_123342_() - f_58858_.m_123342_(),
            other.m_123343_() - f_58858_.m_123343_())));
    // At most the first hundred sorted positions are kept.
    for (int i = 0; i < found.size() && i < 100; i++) {
      kept.add(found.get(i));
    }
  }

  /**
   * Open this second: work out the budget and the targets among what is kept,
   * and hand them to the second to spread.
   */
  private void begin(ServerLevel level) {
    // Zeroed before any early return, so the readout shows nothing asked and no budget for a
    // second that never opens.
    askedLast = 0;
    budgetLast = 0;
    stop();
    // An empty charge or an empty reach list leaves the second stopped.
    if (held <= 0 || kept.isEmpty()) {
      return;
    }
    // The budget comes from held and rate(), using the same 10 that give and the loss pass.
    long budget = EmitterRules.budget(held, rate(), 10L);
    if (budget <= 0) {
      return;
    }
    String current = current();
    long worth = worth();
    int fill = EmitterRules.fill(held, capacity());
    List<EmitterRules.Target> fed = new ArrayList<>(kept.size());
    for (BlockPos at : kept) {
      // Only queries the entity when level.m_46749_(at) passes; otherwise null goes to
      // EmitterFeed.kind.
      BlockEntity entity = level.m_46749_(at) ? level.m_7702_(at) : null;
      int kind = EmitterFeed.kind(current, entity);
      // A target whose kind the mask now excludes becomes NOTHING instead of being removed, so the
      // list keeps one entry per kept position in the same order.
      fed.add(EmitterRules.feeds(settings.feeds, kind)
          ? EmitterFeed.target(current, entity, kind, worth, fill)
          : NOTHING);
    }
    second.begin(budget, fed, settings.sharing, settings.mostPerSecond());
    // Kept for the readout and for EmitterRules.status in status().
    askedLast = second.asked();
    budgetLast = budget;
  }

  /** A target that takes nothing; keeps its place in the list. */
  private static final EmitterRules.Target NOTHING = new EmitterRules.Target() {
    @Override
    public long want(long budget) {
      return 0;
    }

    @Override
    public int fill() {
      return -1;
    }

    @Override
    public long offer(long amount) {
      return 0;
    }
  };

  private void stop() {
    second.stop();
  }

  /** Give this tick's share of the second and pay the loss on what was sent. */
  void give(ServerLevel level) {
    // Returns early unless the current second still owes.
    if (!second.owing()) {
      return;
    }
    // The per-tick cap is worked from held with no rate limit; the rate was already applied to the
    // second's budget in begin.
    long sent = second.tick(EmitterRules.budget(held, Long.MAX_VALUE, 10L));
    if (sent <= 0) {
      return;
    }
    // lost and the new carried remainder are both worked from sent and the old loss, so rounding
    // left over from one give counts toward the next.
    long lost = EmitterRules.lost(sent, loss, 10L);
    loss = EmitterRules.carriedAfter(sent, loss, 10L);
    // Clamped at zero in case sent plus lost comes to more than held.
    held = Math.max(0, held - sent - lost);
    sentSince += sent;
    m_6596_();
  }

  /** The message over the bar. */
  int status() {
    // Codes are picked in order: the switch first, then EmitterRules.status's verdicts 0, 1 and 3.
    // Any other verdict gives the message for the carried kind, with fe as the default.
    if (!settings.on) {
      return 74;
    }
    int said = EmitterRules.status(held, kept.size(), askedLast, budgetLast);
    if (said == 0) {
      return 71;
    }
    if (said == 1) {
      return 70;
    }
    if (said == 3) {
      return 73;
    }
    // Feeding, named by what is carried.
    return switch (current()) {
      case "se" -> 67;
      case "raw_se" -> 68;
      case "ise" -> 69;
      default -> 66;
    };
  }

  public MachineReadout readout() {
    // The two zero suppliers fill slots this emitter does not use. The sixth supplier gives
    // askedLast when status() is 73 and the count of kept positions otherwise.
    return new MachineReadout(this::status,
            () -> held,
            this::capacity,
            () -> 0L,
            () -> 0L,
            () -> status() == 73 ? askedLast : kept.size(),
            () -> sentLast)
            .controls(() -> redstoneMode, () -> running, this::nextRedstoneMode);
  }

  // === The screen ===

  /** Apply a settings press from the screen. */
  public boolean press(int button) {
    // settings.press judges the button against the grade; a refused press changes nothing and is
    // reported as false.
    if (!settings.press(button, grade())) {
      return false;
    }
    // The settings changed, so look again.
    looked = false;
    // Switching off drops the spread at once instead of waiting for the next second.
    if (!settings.on) {
      stop();
    }
    m_6596_();
    return true;
  }

  /** Record who placed it. */
  void placedBy(UUID player) {
    owner = player;
    // The owner decides who passes the owner-only filter, so the next second rescans.
    looked = false;
    m_6596_();
  }

  void lift(long now) {
    // Not saved, so a reload forgets the lift.
    liftedAt = now;
  }

  boolean lifted(long now) {
    return CarryRules.liftedNow(liftedAt, now);
  }

  /**
   * The emitter as an item, carrying its saved data unless that matches a
   * freshly made emitter.
   */
  ItemStack carried() {
    ItemStack stack = new ItemStack(m_58900_().m_60734_());
    // The saved data is compared with a fresh entity's data for the same position and state.
    // Because saving writes only non-default values, an emitter left at defaults compares equal
    // and the item gets no block data.
    CompoundTag saved = m_187482_();
    // The owner is not carried.
    saved.m_128473_(TAG_OWNER);
    BlockEntity fresh = m_58903_().m_155264_(f_58858_, m_58900_());
    // When no fresh entity is made, an empty tag is compared instead.
    CompoundTag blank = fresh == null ? new CompoundTag() : fresh.m_187482_();
    boolean nothingSaved = saved.equals(blank);
    if (nothingSaved) {
      return stack;
    }
    BlockItem.m_186338_(stack, m_58903_(), saved);
    return stack;
  }

  private void nextRedstoneMode() {
    // readRedstone runs at once on the server, so a mode change takes effect without waiting for
    // the next tick.
    redstoneMode = MachineRules.nextRedstoneMode(redstoneMode);
    m_6596_();
    if (f_58857_ instanceof ServerLevel server) {
      readRedstone(server);
    }
  }

  // === MenuProvider ===

  @Override
  public Component m_5446_() {
    return m_58900_().m_60734_().m_49954_();
  }

  @Override
  public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory,
      Player player) {
    return new PowerEmitterMenu(containerId, playerInventory, this);
  }

  // === Capability ===

  @Override
  public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
    String current = current();
    // Each capability is offered only to the matching carried kind; an ise emitter has neither and
    // is reached through takeImmortal.
    if (cap == ForgeCapabilities.ENERGY && "fe".equals(current)) {
      return energyCap.cast();
    }
    if (cap == BlackTechSpirit.SPIRIT && EmitterRules.spiritual(current)) {
      return spiritCap.cast();
    }
    return super.getCapability(cap, side);
  }

  @Override
  public void invalidateCaps() {
    super.invalidateCaps();
    energyCap.invalidate();
    spiritCap.invalidate();
  }

  @Override
  public void reviveCaps() {
    super.reviveCaps();
    // New optionals over the same energy and spirit objects, since the old ones were invalidated.
    energyCap = LazyOptional.of(() -> energy);
    spiritCap = LazyOptional.of(() -> spirit);
  }

  // === NBT ===

  @Override
  protected void m_183515_(CompoundTag tag) {
    super.m_183515_(tag);
    // Only non-default values are written, and loading reads a missing key as that default. This
    // keeps an unused emitter's tag equal to a fresh one in carried().
    if (held > 0) {
      tag.m_128356_(TAG_HELD, held);
    }
    if (loss > 0) {
      tag.m_128356_(TAG_LOSS, loss);
    }
    if (redstoneMode != 0) {
      tag.m_128405_(TAG_REDSTONE_MODE, redstoneMode);
    }
    if (!settings.on) {
      tag.m_128379_(TAG_OFF, true);
    }
    if (settings.reach != 0) {
      tag.m_128405_(TAG_REACH, settings.reach);
    }
    // Feeds defaults to 3 rather than 0, so it is written only when different, and loading
    // restores 3 when the key is missing.
    if (settings.feeds != 3) {
      tag.m_128405_(TAG_FEEDS, settings.feeds);
    }
    if (settings.sharing != 0) {
      tag.m_128405_(TAG_SHARING, settings.sharing);
    }
    if (settings.cap != 0) {
      tag.m_128405_(TAG_CAP, settings.cap);
    }
    if (settings.ownerOnly) {
      tag.m_128379_(TAG_OWNER_ONLY, true);
    }
    if (owner != null) {
      tag.m_128362_(TAG_OWNER, owner);
    }
  }

  @Override
  public void m_142466_(CompoundTag tag) {
    super.m_142466_(tag);
    // A negative saved charge loads as 0.
    held = Math.max(0, tag.m_128454_(TAG_HELD));
    // loss is kept in 0..99; for example, a saved -1 loads as 99.
    loss = Math.floorMod(tag.m_128454_(TAG_LOSS), 100L);
    redstoneMode = MachineRules.redstoneMode(tag.m_128451_(TAG_REDSTONE_MODE));
    settings.on = !tag.m_128471_(TAG_OFF);
    settings.reach = tag.m_128451_(TAG_REACH);
    settings.feeds = tag.m_128441_(TAG_FEEDS) ? tag.m_128451_(TAG_FEEDS) : 3;
    settings.sharing = tag.m_128451_(TAG_SHARING);
    settings.cap = tag.m_128451_(TAG_CAP);
    settings.ownerOnly = tag.m_128471_(TAG_OWNER_ONLY);
    // Called only after every setting is read, with the block's grade.
    settings.held(grade());
    owner = tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
    // The reach list is rebuilt on the next second.
    looked = false;
  }
}
