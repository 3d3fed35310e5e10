package com.teldavo.blacktech.content;

import java.math.BigInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraftforge.items.ItemStackHandler;

/**
 * The matter decompiler. Items come in from the top and are taken apart: their
 * atoms go into the touching matter store, their spirit energy goes to the
 * store first and whatever it refuses into the machine's own buffer, which is
 * pushed out of the other sides once a second.
 */
public class MatterDecompilerBlockEntity extends MachineBlockEntity {
  static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
  static final String TAG_PROGRESS = "Progress";
  static final String TAG_INPUT = "Input";

  /** Items come in from the top; spirit energy leaves by every other side. */
  public static boolean takesThings(Direction side) {
    // A null side counts as taking items, as it does for giving spirit energy.
    return side == null || side == Direction.UP;
  }

  public static boolean givesSpirit(Direction side) {
    return side == null || side != Direction.UP;
  }

  @Override
  protected MachineSides faces() {
    // Items use takesThings and spirit energy uses givesSpirit, so the two never share a face
    // except through a null side.
    return new MachineSides(MatterDecompilerBlockEntity::takesThings, null, null,
        MatterDecompilerBlockEntity::givesSpirit);
  }

  private long spiritualEnergy;
  /** Ticks into the batch in the input; a batch every {@link #needed} ticks. */
  private int progress;
  private int quiet = 40;
  private boolean workedLast;
  /** Finds the matter store this machine touches. */
  private final MatterStore.Kept store = new MatterStore.Kept();
  /** One spirit run per side. */
  private final SpiritRun[] runs = new SpiritRun[Direction.values().length];

  private final ItemStackHandler input = new ItemStackHandler(1) {
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      return MatterWorth.decompilable(stack);
    }

    @Override
    protected void onContentsChanged(int slot) {
      m_6596_();
    }
  };

  private final SpiritualEnergy spiritOut = new SpiritualEnergy() {
    @Override
    public long stored() {
      return spiritualEnergy;
    }

    @Override
    public long capacity() {
      return buffer();
    }

    @Override
    public long receive(long amount, boolean raw, boolean simulate) {
      return 0;
    }

    @Override
    public long extract(long amount, boolean simulate) {
      // While the machine is stopped, nothing can be drawn out of it; a negative request is
      // treated as zero.
      if (!running()) {
        return 0;
      }
      long given = SpiritRules.givable(spiritualEnergy, Math.max(0, amount));
      // A simulated extract reports the amount without taking it.
      if (!simulate && given > 0) {
        spiritualEnergy -= given;
        m_6596_();
      }
      return given;
    }

    @Override
    public boolean canReceive() {
      return false;
    }

    @Override
    public boolean canExtract() {
      return true;
    }
  };

  private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> input);
  /**
   * Both holders are made again in reviveCaps after invalidateCaps has ended them.
   */
  private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spiritOut);

  public MatterDecompilerBlockEntity(BlockPos pos, BlockState state) {
    super(BlackTechMatter.DECOMPILER_TYPE.get(), pos, state);
    for (int i = 0; i < runs.length; i++) {
      runs[i] = new SpiritRun();
    }
  }

  @Override
  public String name() {
    return "matter_decompiler";
  }

  @Override
  public Component m_5446_() {
    return m_58900_().m_60734_().m_49954_();
  }

  public ItemStackHandler input() {
    return input;
  }

  public long buffer() {
    // Base values of 10000 for the buffer, 1000 for output and 20 ticks per batch are scaled by
    // grade; gradeLines uses the same bases.
    return MachineGrades.store(10000L, machineGrade());
  }

  public long givesPerSecond() {
    return MachineGrades.speed(1000L, machineGrade());
  }

  /** Ticks per batch, shortened by grade. */
  public int needed() {
    return MachineGrades.paced(20, machineGrade());
  }

  /** The atom vector a piece leaves behind, or null when it will not go back. */
  public static BigInteger[] atomsOf(ItemStack stack) {
    if (stack.m_41720_() instanceof CompressedItem) {
      return MatterWorth.compressedAtoms(stack);
    }
    MatterRules.Worth worth = MatterWorth.worth(stack);
    return worth == null
        ? null
        : MatterRules.big(MatterRules.decompiled(worth));
  }

  /** Spirit energy one piece releases when taken apart. */
  public static BigInteger releasedBy(ItemStack stack) {
    if (stack.m_41720_() instanceof CompressedItem) {
      return MatterWorth.compressedSe(stack);
    }
    MatterRules.Worth worth = MatterWorth.worth(stack);
    // An item with no worth releases nothing.
    return worth == null ? BigInteger.ZERO : BigInteger.valueOf(worth.released());
  }

  /** How many pieces of the stack come apart at once, limited by the store's room. */
  static int batch(ItemStack stack, BigInteger[] atoms, MatterStore touched) {
    // No atoms or no touched store gives a batch of zero.
    if (atoms == null || !touched.any()) {
      return 0;
    }
    return MatterRules.decompileBatch(stack.m_41613_(), touched.room(), MatterRules.total(atoms));
  }

  int status() {
    // After a tick that worked, the code 501 is returned without further checks; otherwise the
    // status comes from the piece, the store and whether one piece fits.
    if (workedLast) {
      return 501;
    }
    ItemStack piece = input.getStackInSlot(0);
    boolean has = MatterWorth.decompilable(piece);
    MatterStore touched = store.of(this);
    BigInteger[] atoms = has ? atomsOf(piece) : null;
    return MatterRules.decompilerStatus(has && atoms != null, touched.any(),
        atoms != null && touched.fits(atoms));
  }

  /** The pieces the next batch takes, at least one so the figures always show something. */
  private int shown(ItemStack piece, BigInteger[] atoms) {
    // A batch of zero, for example when the store is full, still shows the figures for one piece.
    return Math.max(1, batch(piece, atoms, store.of(this)));
  }

  /** Total atoms the next batch brings. */
  long figureA() {
    ItemStack piece = input.getStackInSlot(0);
    BigInteger[] atoms = MatterWorth.decompilable(piece) ? atomsOf(piece) : null;
    // Atoms totalling 3 per piece with a batch of 4 give 12, before DenseRules.carried.
    return atoms == null
        ? 0
        : DenseRules.carried(MatterRules.total(MatterRules.many(atoms, shown(piece, atoms))));
  }

  /** Spirit energy the next batch releases. */
  long figureB() {
    ItemStack piece = input.getStackInSlot(0);
    BigInteger[] atoms = MatterWorth.decompilable(piece) ? atomsOf(piece) : null;
    return atoms == null
        ? 0
        : DenseRules.carried(releasedBy(piece).multiply(BigInteger.valueOf(shown(piece, atoms))));
  }

  @Override
  public MachineReadout readout() {
    // Each supplier is called when the readout is read, so the figures stay live rather than being
    // copied here.
    return controlled(new MachineReadout(this::status,
        () -> spiritualEnergy, this::buffer, () -> progress, this::needed, this::figureA, this::figureB));
  }

  @Override
  public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
    return new MatterDecompilerMenu(id, inventory, this);
  }

  /** True once every 20 ticks, offset by position so machines do not all push at once. */
  boolean onTheSecond() {
    if (f_58857_ == null) {
      return false;
    }
    // floorMod keeps the offset between 0 and 19 even for a negative packed position; an offset of
    // 7 pushes whenever the game time modulo 20 is 13.
    long offset = Math.floorMod(f_58858_.m_121878_(), 20);
    return (f_58857_.m_46467_() + offset) % 20L == 0;
  }

  @Override
  public void serverTick() {
    // buffer() depends on grade, so a stored amount can exceed the current buffer until it is
    // clamped here.
    spiritualEnergy = MachineRules.clamp(spiritualEnergy, buffer());

    boolean worked = false;
    // While stopped, nothing is taken apart or pushed, progress is kept, and the tick counts as
    // not worked.
    if (running()) {
      worked = decompile();
      if (onTheSecond() && push()) {
        m_6596_();
      }
    }

    // status() reads this on the next call.
    workedLast = worked;
    quiet = MachineRules.quietAfter(worked, quiet);
    light(MachineRules.lit(quiet));
    chime(spiritualEnergy, buffer());
  }

  /**
   * One tick of a batch: count up to {@link #needed}, then take apart as many
   * pieces as the store has room for. Their spirit energy goes to the store
   * first; what it refuses fills the buffer as far as that has room.
   *
   * @return true while the machine has a batch to work, which is what lights it.
   */
  boolean decompile() {
    ItemStack piece = input.getStackInSlot(0);
    // An empty or refused slot resets progress, and the change is marked only when progress was
    // not already zero.
    if (!MatterWorth.decompilable(piece)) {
      if (progress != 0) {
        progress = 0;
        m_6596_();
      }
      return false;
    }

    BigInteger[] atoms = atomsOf(piece);
    MatterStore touched = store.of(this);
    // A missing store or too little room for a single piece holds progress where it is and leaves
    // the machine unlit.
    if (atoms == null || !touched.fits(atoms)) {
      return false;
    }

    progress++;
    m_6596_();
    // With needed() at 20, ticks 1 to 19 only count up and the 20th takes the batch apart.
    if (progress < needed()) {
      return true;
    }

    // Only as many pieces as the store can hold come apart at once, paid in a
    // single put for all of them.
    int pieces = batch(piece, atoms, touched);
    BigInteger[] taken = MatterRules.many(atoms, pieces);
    // If the batch is zero or the put fails, progress stays at needed() and the next tick retries.
    if (pieces > 0 && touched.put(taken)) {
      // Released spirit energy goes to the store first; the rest into the buffer.
      BigInteger released = releasedBy(piece).multiply(BigInteger.valueOf(pieces));
      // The released amount is capped at Long.MAX_VALUE before it is offered to the store.
      long toStore = released.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
      // putSe's return is what the store accepted: with 500 released, 300 accepted and 150 of
      // buffer room, the buffer gains 150 and the other 50 is not kept anywhere.
      long kept = toStore - touched.putSe(toStore);
      long room = MachineRules.room(spiritualEnergy, buffer());
      spiritualEnergy += Math.min(kept, room);
      piece.m_41774_(pieces);
      // Setting the slot again sends the change through onContentsChanged.
      input.setStackInSlot(0, piece);
      progress = 0;
      return true;
    }
    return false;
  }

  /** Offers up to {@link #givesPerSecond} of spirit energy to the giving sides. */
  boolean push() {
    if (f_58857_ == null || spiritualEnergy <= 0) {
      return false;
    }
    long budget = givesPerSecond();
    boolean moved = false;
    // The budget is shared across all sides in Direction order, so earlier sides are served first
    // and one push gives out at most givesPerSecond in total.
    for (Direction side : Direction.values()) {
      if (!givesEnergy(side) || spiritualEnergy <= 0 || budget <= 0) {
        continue;
      }
      long offered = Math.min(spiritualEnergy, budget);
      long given = SpiritRun.give(f_58857_, f_58858_, side, runs[side.m_122411_()], offered, false, false);
      if (given > 0) {
        spiritualEnergy -= given;
        budget -= given;
        moved = true;
      }
    }
    return moved;
  }

  @Override
  public void interact(Player player, InteractionHand hand) {
    // The vessel count comes from the store found when this is called.
    say(player, "matter_decompiler.stores", figure(spiritualEnergy), figure(buffer()),
        store.of(this).vessels());
  }

  /** Tooltip lines for a grade: pace, buffer and spirit output. */
  public static void gradeLines(int grade, java.util.List<Component> tooltip) {
    String ns = "teldavo_black_tech";
    tooltip.add(Component.m_237110_("tooltip." + ns + ".matter_decompiler.pace",
        MachineGrades.paced(20, grade),
        figure(MachineGrades.store(10000L, grade)))
        .m_130940_(ChatFormatting.GRAY));
    tooltip.add(Component.m_237110_("tooltip." + ns + ".matter_decompiler.gives",
        10,
        figure(MachineGrades.speed(1000L, grade)))
        .m_130940_(ChatFormatting.DARK_GRAY));
  }

  @Override
  protected ItemStackHandler[] held() {
    return new ItemStackHandler[] { input };
  }

  // ---- Capabilities ----------------------------------------------------------

  @Override
  public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
    if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) {
      return inputCap.cast();
    }
    if (cap == BlackTechSpirit.SPIRIT && givesEnergy(side)) {
      return spiritCap.cast();
    }
    return super.getCapability(cap, side);
  }

  @Override
  public void invalidateCaps() {
    super.invalidateCaps();
    inputCap.invalidate();
    spiritCap.invalidate();
  }

  @Override
  public void reviveCaps() {
    super.reviveCaps();
    inputCap = LazyOptional.of(() -> input);
    spiritCap = LazyOptional.of(() -> spiritOut);
  }

  // ---- Persistence -----------------------------------------------------------

  @Override
  protected void m_183515_(CompoundTag tag) {
    super.m_183515_(tag);
    // Zero values are not written; loading clamps whatever it reads to zero or more.
    if (spiritualEnergy > 0) {
      tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
    }
    if (progress > 0) {
      tag.m_128405_(TAG_PROGRESS, progress);
    }
    tag.m_128365_(TAG_INPUT, input.serializeNBT());
  }

  @Override
  public void m_142466_(CompoundTag tag) {
    super.m_142466_(tag);
    spiritualEnergy = Math.max(0, tag.m_128454_(TAG_SPIRITUAL_ENERGY));
    progress = Math.max(0, tag.m_128451_(TAG_PROGRESS));
    // Without an input entry, the slot keeps whatever it already holds.
    if (tag.m_128441_(TAG_INPUT)) {
      input.deserializeNBT(tag.m_128469_(TAG_INPUT));
    }
  }
}
