/*
 * Packs a matter compiler's state into a flat row of int slots and unpacks it again for the
 * screen. On the server, Told answers each index from the live machine: the ordered item id in two
 * 16-bit halves, a chest flag, each stored element and the store's spirit energy and space in four
 * pieces each, with every lower index left to the machine readout. On the client, machine is null
 * and a SimpleContainerData of DATA_SLOTS values is read instead. The accessors rebuild longs from
 * four consecutive pieces with MachineRules.joined and turn them into Components. Orders and
 * button presses reach the machine only where data is a Told and machine is set.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * The matter compiler's screen. It has no slots: the machine readout, the
 * ordered item, whether a chest is nearby and the store's contents all travel
 * through {@link Told}.
 */
public class MatterCompilerMenu extends AbstractContainerMenu implements MachineWindow {
  /** Ordered item id, split into a low and a high 16-bit half. */
  public static final int ORDER_LOW = 30;
  public static final int ORDER_HIGH = 31;

  public static final int CHEST = 32;

  /** Each stored element as four pieces, then the store's spirit energy and its space. */
  public static final int FIRST_STORED = 33;
  /**
   * Element e takes indices FIRST_STORED + 4e to FIRST_STORED + 4e + 3, and the store's spirit
   * energy and space follow with four each, so DATA_SLOTS is one past the end; with three
   * elements, STORE_SE would be 45, STORE_SE_SPACE 49 and DATA_SLOTS 53.
   */
  public static final int STORE_SE = FIRST_STORED + MatterRules.ELEMENTS.length * 4;
  public static final int STORE_SE_SPACE = STORE_SE + 4;
  public static final int DATA_SLOTS = STORE_SE_SPACE + 4;

  /** Width and mask of one half of the ordered item id. */
  private static final int PIECE_BITS = 16;
  private static final int PIECE_MASK = 0xFFFF;

  private final ContainerData data;
  private final ContainerLevelAccess access;
  private final Block block;
  private final MatterCompilerBlockEntity machine;

  @Override
  public BlockPos pos() {
    // Yields null when there is no access or when it gives back no position.
    return access == null ? null : access.m_6721_((level, pos) -> pos).orElse(null);
  }

  public int grade() {
    // Any block that is not a MachineBlock counts as grade 0.
    return block instanceof MachineBlock machine ? machine.grade() : 0;
  }

  /**
   * Server side: Told reads this machine, and the block comes from the machine's own state.
   */
  public MatterCompilerMenu(int id, Inventory inventory, MatterCompilerBlockEntity machine) {
    this(id, machine, new Told(machine),
        ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
        machine.m_58900_().m_60734_());
  }

  public MatterCompilerMenu(int id, Inventory inventory, FriendlyByteBuf data) {
    this(id, inventory, data.m_130135_());
  }

  /** Client side, straight off the buffer; nothing here but numbers. */
  private MatterCompilerMenu(int id, Inventory inventory, BlockPos pos) {
    // The block is looked up in the player's level at the given position, and machine stays null,
    // so order and button presses do nothing on this side.
    this(id, null, new SimpleContainerData(DATA_SLOTS),
        ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
        inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
  }

  @SuppressWarnings("null")
  private MatterCompilerMenu(int id, MatterCompilerBlockEntity machine, ContainerData data,
      net.minecraft.world.inventory.ContainerLevelAccess access, Block block) {
    super(BlackTechMatter.COMPILER_MENU.get(), id);
    m_38886_(data, DATA_SLOTS);
    this.machine = machine;
    this.data = data;
    this.access = access;
    this.block = block;
    m_38884_(data);
  }

  /** Server side: reads the machine live, and its store at most once per tick. */
  static final class Told implements ContainerData {
    private final MatterCompilerBlockEntity machine;
    private final MachineReadout readout;
    /** The store's element counts, read once per tick. */
    private final long[] stored = new long[MatterRules.ELEMENTS.length];
    private long storeSe;
    private long storeSeSpace;
    private long readAt = Long.MIN_VALUE;

    Told(MatterCompilerBlockEntity machine) {
      this.machine = machine;
      this.readout = machine.readout();
    }

    /**
     * Every index in the store range calls this, so a run of reads across all those pieces within
     * one game tick reads the store only once; readAt starts at Long.MIN_VALUE so the first call
     * always reads.
     */
    private void readStore() {
      long now = machine.m_58904_() == null ? 0 : machine.m_58904_().m_46467_();
      if (now == readAt) {
        return;
      }
      readAt = now;
      MatterStore touched = machine.touched();
      // With no touched store, every element reads as the MatterRules.none() vector, while se and
      // seSpace are still asked of touched.
      BigInteger[] held = touched.any() ? touched.held() : MatterRules.none();
      for (int e = 0; e < stored.length; e++) {
        // The counts are kept as DenseRules.carried gives them, and stored(int) undoes this with
        // DenseRules.uncarried.
        stored[e] = DenseRules.carried(held[e]);
      }
      storeSe = touched.se();
      storeSeSpace = touched.seSpace();
    }

    @Override
    public int m_6413_(int index) {
      if (index == ORDER_LOW || index == ORDER_HIGH) {
        int number = MatterCompilerBlockEntity.itemNumber(machine.order());
        // An item number of 0x12345 splits into 0x2345 for ORDER_LOW and 0x1 for ORDER_HIGH; the
        // unsigned shift keeps a negative number from smearing its sign into the high half.
        return index == ORDER_LOW ? number & PIECE_MASK : number >>> PIECE_BITS & PIECE_MASK;
      }
      if (index == CHEST) {
        return machine.chestNearby() ? 1 : 0;
      }
      if (index >= FIRST_STORED && index < STORE_SE) {
        readStore();
        int at = index - FIRST_STORED;
        // at / 4 picks the element and at % 4 the piece, so at = 6 reads piece 2 of element 1.
        return MachineRules.piece(stored[at / 4], at % 4);
      }
      if (index >= STORE_SE && index < DATA_SLOTS) {
        readStore();
        int at = index - STORE_SE;
        // at 0 to 3 are the store's spirit energy and 4 to 7 its space.
        return MachineRules.piece(at < 4 ? storeSe : storeSeSpace, at % 4);
      }
      // Every other index, including anything at or past DATA_SLOTS, goes to the readout.
      return readout.m_6413_(index);
    }

    @Override
    public void m_8050_(int index, int value) {
    }

    @Override
    public int m_6499_() {
      return DATA_SLOTS;
    }

    MachineReadout readout() {
      return readout;
    }
  }

  /** Passes an order on to the machine; does nothing on the client. */
  public void order(Item item, int count, Player by) {
    if (machine != null) {
      machine.order(item, count, by);
    }
  }

  @Override
  public boolean m_6366_(Player player, int button) {
    // Only the server holds a Told; button 0 goes to press and every other button to pressFace,
    // and the client always answers false.
    if (data instanceof Told told) {
      if (button == 0) {
        return told.readout().press(button);
      }
      return told.readout().pressFace(button);
    }
    return false;
  }

  public long number(int which) {
    // Slot group which covers indices which*4 to which*4+3, so number(0) to number(5) use indices
    // 0 to 23.
    int at = which * 4;
    return MachineRules.joined(
        data.m_6413_(at), data.m_6413_(at + 1), data.m_6413_(at + 2), data.m_6413_(at + 3));
  }

  public Item ordered() {
    // Masking keeps each half to 16 bits before they are joined; two halves of 0xFFFF rebuild -1,
    // which means no order.
    int low = data.m_6413_(ORDER_LOW) & PIECE_MASK;
    int high = data.m_6413_(ORDER_HIGH) & PIECE_MASK;
    int number = high << PIECE_BITS | low;
    if (number == -1) {
      return null;
    }
    Item item = BuiltInRegistries.f_257033_.m_7942_(number);
    // A lookup that yields Items.f_41852_ also counts as no order.
    return item == Items.f_41852_ ? null : item;
  }

  public long printed() {
    return number(4);
  }

  public boolean chest() {
    // Any nonzero value means a chest is nearby.
    return data.m_6413_(CHEST) != 0;
  }

  public long storeSe() {
    return MachineRules.joined(data.m_6413_(STORE_SE), data.m_6413_(STORE_SE + 1),
        data.m_6413_(STORE_SE + 2), data.m_6413_(STORE_SE + 3));
  }

  public long storeSeSpace() {
    return MachineRules.joined(data.m_6413_(STORE_SE_SPACE), data.m_6413_(STORE_SE_SPACE + 1),
        data.m_6413_(STORE_SE_SPACE + 2), data.m_6413_(STORE_SE_SPACE + 3));
  }

  /** Spirit-energy line for the store. */
  public Component storeLine() {
    return Component.m_237110_("matter.teldavo_black_tech.compiler.store_se",
        MachineMenu.figure(storeSe()), MachineMenu.figure(storeSeSpace()));
  }

  /** One element's stored count. */
  public java.math.BigInteger stored(int element) {
    // Element e reads the four pieces at FIRST_STORED + 4e, the same layout Told writes.
    int at = FIRST_STORED + element * 4;
    return DenseRules.uncarried(MachineRules.joined(
        data.m_6413_(at), data.m_6413_(at + 1), data.m_6413_(at + 2), data.m_6413_(at + 3)));
  }

  public long left() {
    return number(5);
  }

  public int told() {
    // Index 24 holds the raw status word, 25 the redstone mode, and 26 and 27 the packed sides.
    return data.m_6413_(24);
  }

  public int status() {
    int word = told();
    // Word 13 is passed through unchanged; any other word becomes 11 when MatterRules.working
    // accepts it and 0 when it does not.
    if (word == 13) {
      return 13;
    }
    return MatterRules.working(word) ? 11 : 0;
  }

  public int redstoneMode() {
    return MachineRules.redstoneMode(data.m_6413_(25));
  }

  public int sidesPacked(int kind) {
    // Kind 1 reads index 27; every other kind reads 26.
    return data.m_6413_(kind == 1 ? 27 : 26);
  }

  public int sideMode(int kind, int face) {
    return MachineSides.unpackMode(sidesPacked(kind), face);
  }

  public boolean hasSides(int kind) {
    return MachineSides.settable(sidesPacked(kind));
  }

  public boolean hasSides() {
    return hasSides(0) || hasSides(1);
  }

  public Component seLine() {
    return Component.m_237110_("bar.teldavo_black_tech.spiritual_energy", MachineMenu.figure(number(0)),
        MachineMenu.figure(number(1)));
  }

  public long progress() {
    return number(2);
  }

  public long progressWhole() {
    return number(3);
  }

  public Component statusLine() {
    String ns = "teldavo_black_tech";
    int word = told();
    String said = MatterRules.statusWord(word);
    // A null word from MatterRules means a plain machine status; a word out of range falls back to
    // STATUS_WORDS[0].
    if (said == null) {
      int kit = word >= 0 && word < MachineMenu.STATUS_WORDS.length ? word : 0;
      return Component.m_237115_("status." + ns + "." + MachineMenu.STATUS_WORDS[kit]);
    }
    Item item = ordered();
    // With no order, the item name is an empty component, so the line still takes its three
    // arguments.
    Component name = item == null ? Component.m_237119_() : new ItemStack(item).m_41786_();
    return Component.m_237110_("status." + ns + "." + said, name, MachineMenu.figure(printed()),
        MachineMenu.figure(left()));
  }

  public List<Component> redstoneLines() {
    String ns = "teldavo_black_tech";
    return List.of(
        Component.m_237115_("redstone." + ns + "." + MachineMenu.REDSTONE_WORDS[redstoneMode()]),
        Component.m_237115_("redstone." + ns + ".press"));
  }

  public List<Component> sidesLines(boolean open) {
    return List.of(Component.m_237115_(
        "sides.teldavo_black_tech" + (open ? ".close" : ".open")));
  }

  public List<Component> faceLines(int kind, int face) {
    String ns = "teldavo_black_tech";
    return List.of(
        Component.m_237110_("sides." + ns + ".line",
            Component.m_237115_("sides." + ns + ".face." + MachineMenu.FACE_WORDS[face]),
            Component.m_237115_("sides." + ns + ".kind." + MachineMenu.KIND_WORDS[kind]),
            Component.m_237115_("sides." + ns + ".mode." + MachineMenu.SIDE_WORDS[sideMode(kind, face)])),
        Component.m_237115_("sides." + ns + ".press"));
  }

  @SuppressWarnings("null")
  @Override
  public boolean m_6875_(Player player) {
    return m_38889_(access, player, block);
  }

  @Override
  public net.minecraft.world.item.ItemStack m_7648_(Player player,
      int index) {
    // There are no slots, so a quick move never moves anything.
    return net.minecraft.world.item.ItemStack.f_41583_;
  }
}
