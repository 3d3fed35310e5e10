/*
 * Builds the module screen of a linked chest as a container menu. The server constructor wires 60
 * module slots to the keeper's module handler and serves computed values through Figures. The
 * client constructor uses an empty Mirror handler and a plain 9-field data array that the menu
 * sync fills. lay adds slots in a fixed order, 60 module slots then 27 main and 9 hotbar slots, so
 * indices 0..59 are modules and 60..95 the player's, which the shift-click code relies on. The
 * open count decides which module slots are active and accept items, and QiankunRules.mayTakeOut,
 * fed by tiers and held, decides removal; the validity check compares the chest against the box
 * captured at opening.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.QiankunConfig;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.NetworkHooks;

/**
 * The module menu of a linked chest: 60 module slots above the player inventory.
 * On the server it reads the modules of the link keeper; on the client {@link #pos} comes
 * from the opening buffer and the figures arrive through a 9-field {@link ContainerData}.
 */
public class QiankunModulesMenu extends AbstractContainerMenu {

	/**
	 * Pixel layout constants; lay derives every slot position from EDGE, PITCH, GRID_Y and
	 * INVENTORY_Y.
	 */
	public static final int EDGE = 8;
	public static final int PITCH = 18;
	public static final int WIDTH = 212;
	public static final int BACK_X = 136, BACK_Y = 16, BACK_WIDTH = 68, BACK_HEIGHT = 14;
	public static final int GRID_X = EDGE, GRID_Y = 34, ROWS = 6;
	public static final int INFO_Y = 145;
	public static final int INVENTORY_Y = 169;
	public static final int GAUGE_Y = 249, GAUGE_HEIGHT = 12;
	public static final int HEIGHT = 267;

	/** Indices into the {@link ContainerData}; each figure after OPEN takes two fields. */
	static final int OPEN = 0, POWER = 1, STORE = 3, BONUS = 5, STACKS = 7, FIGURES = 9;

	private final BlockPos pos;
	private final ContainerData data;
	private final IItemHandler modules;
	/** the opened chest on the server; null on the client. */
	private final QiankunChestBlockEntity home;
	/** the box of the chest at opening time, for the validity check. */
	private final QiankunRules.Box openedAs;
	/**
	 * The chest whose module handler, power and bonus the menu reads. It is null on the client,
	 * which is how open() tells the two sides apart.
	 */
	private final QiankunChestBlockEntity keeper;
	/** the chest kept open for the lid animation on the server; cleared when the menu closes. */
	private QiankunChestBlockEntity lid;

	// -- server -------------------------------------------------------

	QiankunModulesMenu(int id, Inventory inventory, QiankunChestBlockEntity home) {
		super(BlackTechQiankun.MODULES_MENU.get(), id);
		this.home = home;
		this.pos = home.m_58899_();
		this.openedAs = home.box();
		this.keeper = home.keeper();
		this.modules = keeper.modules();
		this.data = new Figures();
		lay(inventory);
		m_38884_(data);
		// Takes a hold on the chest for the lid animation; the returned chest is kept in lid and
		// handed back to QiankunChests.closed in m_6877_.
		this.lid = QiankunChests.opened(home);
	}

	// -- client -------------------------------------------------------

	/** Client side: {@link #pos} comes from the opening buffer, the modules are only a mirror. */
	public QiankunModulesMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
		super(BlackTechQiankun.MODULES_MENU.get(), id);
		this.home = null;
		this.openedAs = null;
		this.keeper = null;
		this.pos = buffer.m_130135_();
		this.modules = new Mirror();
		// Nine fields, the same count as FIGURES, so each index lines up with what the server's
		// Figures reports.
		this.data = new SimpleContainerData(9);
		lay(inventory);
		m_38884_(data);
	}

	// -- open ---------------------------------------------------------

	/**
	 * Opens the menu on the server, titled with the chest's block name
	 * ({@code screen.teldavo_black_tech.qiankun.modules.title}).
	 */
	public static void open(ServerPlayer player, QiankunChestBlockEntity home) {
		Component title = Component.m_237110_(
				"screen.teldavo_black_tech.qiankun.modules.title",
				home.m_58900_().m_60734_().m_49954_());
		// The buffer writer sends the chest position, which the client constructor reads back as
		// pos before laying out its slots.
		NetworkHooks.openScreen(player,
				new SimpleMenuProvider((id, inventory, p) -> new QiankunModulesMenu(id, inventory, home), title),
				(Consumer<FriendlyByteBuf>) buffer -> buffer.m_130064_(home.m_58899_()));
	}

	private void lay(Inventory inventory) {
		// Module slots 0..59
		for (int i = 0; i < 60; i++) {
			// Ten columns by six rows: slot 23 sits at column 3, row 2, so x = 9 + 3*18 = 63 and y
			// = 34 + 1 + 2*18 = 71.
			m_38897_(new ModuleSlot(modules, i, 9 + i % 10 * PITCH, GRID_Y + 1 + i / 10 * PITCH));
		}
		// Player inventory: main rows first, then the hotbar
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				// Main inventory indices start at 9 because the hotbar holds 0..8; row 1, column 4
				// is index 9 + 9 + 4 = 22, drawn at x = 9 + 8 + 72 = 89.
				m_38897_(new Slot(inventory, 9 + row * 9 + column,
						9 + EDGE + column * PITCH, INVENTORY_Y + row * PITCH));
			}
		}
		for (int column = 0; column < 9; column++) {
			// The hotbar row sits 4 pixels below the third main row: y = 169 + 54 + 4 = 227.
			m_38897_(new Slot(inventory, column, 9 + EDGE + column * PITCH, INVENTORY_Y + 3 * PITCH + 4));
		}
	}

	// -- read slots ---------------------------------------------------

	public BlockPos pos() {
		return pos;
	}

	QiankunChestBlockEntity home() {
		return home;
	}

	private int figure(int at) {
		// Rebuilds one figure from the pair of fields at and at + 1; it is the counterpart of the
		// QiankunRules.piece split done in Figures.
		return QiankunRules.joined(data.m_6413_(at), data.m_6413_(at + 1));
	}

	/**
	 * On the client the synced count is clamped to 0..60, so a stray value such as 75 still
	 * activates no more than the 60 slots that exist.
	 */
	public int open() {
		// the server reads the keeper, the client the synced data
		return keeper != null
				? keeper.chestModuleSlots()
				: Math.max(0, Math.min(60, data.m_6413_(OPEN)));
	}

	public int set() {
		// Counts filled module slots; on the client this walks the Mirror, so the result reflects
		// the last sync.
		int n = 0;
		for (int i = 0; i < modules.getSlots(); i++) {
			if (!modules.getStackInSlot(i).m_41619_()) {
				n++;
			}
		}
		return n;
	}

	public int power() {
		return figure(POWER);
	}

	public int store() {
		return figure(STORE);
	}

	public int bonus() {
		return figure(BONUS);
	}

	public int stacks() {
		return figure(STACKS);
	}

	/**
	 * Out-of-range indices and empty slots give false; otherwise this is the inverse of the same
	 * rule ModuleSlot.m_8010_ uses, so it can be asked by index.
	 */
	public boolean keptIn(int slot) {
		// a filled slot whose module may not be taken out
		return slot >= 0 && slot < 60
				&& !modules.getStackInSlot(slot).m_41619_()
				&& !QiankunRules.mayTakeOut(slot, tiers(), held());
	}

	/** the grade of each module slot, 1 as fallback. */
	private int[] tiers() {
		// Both this array and the one in held are sized by the handler and rebuilt on every call,
		// so the take-out rule always sees the present contents.
		int[] tiers = new int[modules.getSlots()];
		for (int i = 0; i < tiers.length; i++) {
			tiers[i] = QiankunModuleItem.gradeOf(modules.getStackInSlot(i), 1);
		}
		return tiers;
	}

	private boolean[] held() {
		boolean[] held = new boolean[modules.getSlots()];
		for (int i = 0; i < held.length; i++) {
			held[i] = !modules.getStackInSlot(i).m_41619_();
		}
		return held;
	}

	// -- security -----------------------------------------------------

	@Override
	public boolean m_6875_(Player player) {
		if (home == null) {
			return true; // client side, the real check runs on the server
		}
		// Valid only while both chests exist, the home chest still reports the box it had at
		// opening, the keeper still reports first, and the player is near that box; Turn also
		// relies on this check before switching pages.
		return !home.m_58901_()
				&& !keeper.m_58901_()
				&& home.box().equals(openedAs)
				&& keeper.first()
				&& QiankunChests.near(player, openedAs);
	}

	@Override
	public void m_6877_(Player player) {
		super.m_6877_(player);
		// home is null on the client, so only the server releases the lid; clearing lid keeps a
		// second call from releasing it twice.
		if (home != null && lid != null) {
			QiankunChests.closed(lid);
			lid = null;
		}
	}

	/** Shift-click: moves a module between the module slots and the player inventory. */
	@Override
	public net.minecraft.world.item.ItemStack m_7648_(Player player, int index) {
		if (index < 0 || index >= f_38839_.size()) {
			return net.minecraft.world.item.ItemStack.f_41583_;
		}
		Slot from = f_38839_.get(index);
		net.minecraft.world.item.ItemStack stack = from.m_7993_();
		if (stack.m_41619_()) {
			return net.minecraft.world.item.ItemStack.f_41583_;
		}
		// Matches the 60 module slots added first in lay; everything from here to the end of the
		// slot list is player inventory.
		int moduleSlots = 60;
		if (index < moduleSlots) {
			// module → inventory, only if the module may be taken out
			if (!from.m_8010_(player)) {
				return net.minecraft.world.item.ItemStack.f_41583_;
			}
			// Works on a copy, so when m_38903_ reports false the slot keeps its module; on
			// success the remainder, or the empty stack after a full move, is written back.
			net.minecraft.world.item.ItemStack moving = stack.m_41777_();
			if (!m_38903_(moving, moduleSlots, f_38839_.size(), true)) {
				return net.minecraft.world.item.ItemStack.f_41583_;
			}
			from.m_5852_(moving.m_41619_() ? net.minecraft.world.item.ItemStack.f_41583_ : moving);
			return net.minecraft.world.item.ItemStack.f_41583_;
		}
		// inventory → module slots, modules only
		if (!(stack.m_41720_() instanceof QiankunModuleItem)) {
			return net.minecraft.world.item.ItemStack.f_41583_;
		}
		net.minecraft.world.item.ItemStack moving = stack.m_41777_();
		if (!m_38903_(moving, 0, moduleSlots, false)) {
			return net.minecraft.world.item.ItemStack.f_41583_;
		}
		from.m_5852_(moving.m_41619_() ? net.minecraft.world.item.ItemStack.f_41583_ : moving);
		from.m_6654_();
		return net.minecraft.world.item.ItemStack.f_41583_;
	}

	// -- slots --------------------------------------------------------

	/** A module slot: active below the open count, holds a single module. */
	private final class ModuleSlot extends SlotItemHandler {

		ModuleSlot(IItemHandler handler, int index, int x, int y) {
			super(handler, index, x, y);
		}

		@Override
		public boolean m_6659_() {
			// Slots at or past the open count are inactive: with 20 open, only indices 0..19 take
			// part.
			return getSlotIndex() < open();
		}

		@Override
		public boolean m_5857_(net.minecraft.world.item.ItemStack stack) {
			// Only modules, and only into an open empty slot
			return stack.m_41720_() instanceof QiankunModuleItem
					&& getSlotIndex() < open()
					&& m_7993_().m_41619_()
					&& super.m_5857_(stack);
		}

		@Override
		public boolean m_8010_(Player player) {
			// The gate blocks also the shift-click route
			return !m_7993_().m_41619_()
					&& QiankunRules.mayTakeOut(getSlotIndex(), tiers(), held());
		}

		@Override
		public int m_6641_() {
			// Returns 1 here and for any stack below, the same limit Mirror.getSlotLimit uses, so
			// each module slot holds one module.
			return 1;
		}

		@Override
		public int m_5866_(net.minecraft.world.item.ItemStack stack) {
			return 1;
		}
	}

	/** Client-side stand-in for the module slots, filled by the menu sync. */
	private static final class Mirror extends net.minecraftforge.items.ItemStackHandler implements IItemHandlerModifiable {

		Mirror() {
			super(60);
		}

		/**
		 * The one-item limit and module-only check match ModuleSlot, so the client copy accepts
		 * what the server slot accepts.
		 */
		@Override
		public int getSlotLimit(int slot) {
			return 1;
		}

		@Override
		public boolean isItemValid(int slot, net.minecraft.world.item.ItemStack stack) {
			return stack.m_41720_() instanceof QiankunModuleItem;
		}
	}

	/**
	 * Computes every field on demand from the keeper and the home chest, so the values are always
	 * current and m_8050_ has nothing to keep. Each figure after OPEN is split by
	 * QiankunRules.piece, and the index minus the base picks the piece: index 4 is STORE + 1,
	 * piece 1 of the power store.
	 */
	private final class Figures implements ContainerData {

		@Override
		public int m_6413_(int index) {
			return switch (index) {
				case OPEN -> keeper.chestModuleSlots();
				// Power and the configured store are capped at Integer.MAX_VALUE before the int
				// cast, so a larger value is sent as 2147483647 instead of wrapping.
				case POWER, POWER + 1 -> QiankunRules.piece(
						(int) Math.min(Integer.MAX_VALUE, keeper.power()), index - POWER);
				case STORE, STORE + 1 -> QiankunRules.piece(
						(int) Math.min(Integer.MAX_VALUE, QiankunConfig.powerStore()), index - STORE);
				case BONUS, BONUS + 1 -> QiankunRules.piece(keeper.chestStackBonus(), index - BONUS);
				// Uses home rather than keeper: the stack count comes from the opened chest's
				// share.
				case STACKS, STACKS + 1 -> QiankunRules.piece(home.share().stacks(), index - STACKS);
				// Indices outside 0..8 read as 0.
				default -> 0;
			};
		}

		@Override
		public void m_8050_(int index, int value) {
			// ignored: the values are computed
		}

		@Override
		public int m_6499_() {
			return FIGURES;
		}
	}
}
