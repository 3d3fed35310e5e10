/*
 * Serves the item terminal on both sides. On the server, every tenth tick or right after a move,
 * it sums the storages reachable through a screen block's link (or the uplink's heard sources) by
 * kind, fingerprints the result and sends it in parts only when the fingerprint changed. Power
 * figures go out every tick but only when they differ. On the client, the static packet entry
 * points write into the one registered `shown` menu. Each click runs `holds`, then `affords`, then
 * `take`, `put` or `place`, then `paid`, and sets `dirty` so the next tick resends the contents.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/** The storage terminal window: lists the linked storages' items by kind and moves them to and
 * from the player. Server-checked against the screen block on every click. */
public class ScreenStoreMenu extends AbstractContainerMenu {

	/**
	 * Viewer distance passed to `screen.near` on opening and on every later check.
	 */
	private static final double NEAR = 8.0;

	/**
	 * Layout figures share the units of the slot coordinates given in `lay`.
	 */
	public static final int WIDTH = 194;
	public static final int PITCH = 18;
	public static final int EDGE = 8;
	public static final int SEARCH_X = EDGE;
	public static final int SEARCH_Y = 17;
	public static final int SEARCH_WIDTH = 118;
	public static final int SEARCH_HEIGHT = 12;
	/**
	 * The sort control ends at 130 + 56 = 186, which is WIDTH minus EDGE. The search box ends at 8
	 * + 118 = 126, leaving a gap of 4 before it.
	 */
	public static final int SORT_X = 130;
	public static final int SORT_Y = 16;
	public static final int SORT_WIDTH = 56;
	public static final int SORT_HEIGHT = 14;
	public static final int GRID_X = EDGE;
	public static final int GRID_Y = 34;
	/**
	 * 194 - 8 - 12 = 174, so the bar sits flush against the right-hand edge margin.
	 */
	public static final int BAR_X = 174;
	public static final int BAR_WIDTH = 12;
	public static final int BAR_Y = GRID_Y;
	/**
	 * Six rows of PITCH (6 * 18 = 108) run from 34 to 142, just above INFO_Y at 145.
	 */
	public static final int BAR_HEIGHT = 108;
	public static final int INFO_Y = 145;
	/**
	 * Works out to 145 + 21 = 166.
	 */
	public static final int INVENTORY_Y = INFO_Y + 21;
	public static final int HOTBAR_GAP = 4;
	public static final int POWER_GAP = 4;
	public static final int POWER_X = EDGE;
	/**
	 * Works out to 166 + 54 + 4 + 18 + 4 = 246: the hotbar row starts at 224 and ends at 242, then
	 * comes the gap. Adding POWER_HEIGHT gives 258, which stays inside HEIGHT.
	 */
	public static final int POWER_Y = INVENTORY_Y + 3 * PITCH + HOTBAR_GAP + 18 + POWER_GAP;
	public static final int POWER_WIDTH = 160;
	public static final int POWER_HEIGHT = 12;
	public static final int HEIGHT = 264;

	/** The one menu on this side, read by the client packets. */
	private static ScreenStoreMenu shown;

	/** The screen block, or the viewer's position for the heard variant. */
	private final BlockPos pos;

	private final Level level;

	/**
	 * Fixed when the menu is built. The heard variant only accepts clicks from this exact player.
	 */
	private final Player viewer;

	/** Opened over the furnaces offered to the viewer's uplink rather than from a screen block:
	 * no block, no power line, no charge for moves. */
	private final boolean heard;

	/** Hearing radius of the heard variant. */
	private final int hearing;

	/** The heard sources, re-resolved every ten ticks rather than on every call. */
	private List<IItemHandler> heardStores = List.of();

	/** Game tick of the last resolve of {@code heardStores}. */
	private long heardAt = Long.MIN_VALUE;

	/* Server machinery, never synced. */
	private int clock;
	/**
	 * Starts true so the first tick sends the contents at once rather than waiting out the clock.
	 */
	private boolean dirty = true;
	/**
	 * Fingerprint of the last contents sent. `sentOnce` keeps a real fingerprint of 0 from being
	 * taken as already sent.
	 */
	private long sent;
	private boolean sentOnce;
	/** Contents last received by the client. */
	private List<TerminalNetwork.Kind> kinds = List.of();
	/**
	 * Non-null only while a transfer is under way. Parts that arrive without a first part are
	 * dropped.
	 */
	private List<TerminalNetwork.Kind> incoming;
	private int inventories;
	/**
	 * Bumped once per complete transfer, so the screen can tell that new contents arrived.
	 */
	private int version;

	// What the power line last told the viewer; only changes are resent.
	private long sentHeld = -1;
	/**
	 * -1 never matches a freshly computed figure here (zero, or read from the screen), so the
	 * first tick always sends the power line.
	 */
	private long sentCapacity = -1;
	private long sentCost = -1;

	/** Power figures last received by the client: held power, its capacity and the cost of a move. */
	private long held;
	private long heldCapacity;
	private long cost;
	/** Pending power notices as {notice, amount}, consumed by the screen. */
	private final List<long[]> notices = new ArrayList<>();

	/** Server constructor. The pos is the screen block the player used. */
	ScreenStoreMenu(int id, Inventory inventory, BlockPos pos) { this(id, inventory, pos, false, 0); }

	/**
	 * Slots are added in the constructor, so menu indices 0–26 are the main inventory and 27–35
	 * the hotbar.
	 */
	private ScreenStoreMenu(int id, Inventory inventory, BlockPos pos, boolean heard, int hearing) {
		super(BlackTechScreens.STORE_MENU.get(), id);
		this.pos = pos;
		this.level = inventory.f_35978_.m_9236_();
		this.viewer = inventory.f_35978_;
		this.heard = heard;
		// A negative hearing radius is clamped to 0.
		this.hearing = Math.max(0, hearing);
		lay(inventory);
	}

	/** Client constructor. */
	public ScreenStoreMenu(int id, Inventory inventory, FriendlyByteBuf data) {
		// Reads back the position the server wrote in `open` or `openHeard`. No flag is sent, so
		// the client copy always takes the screen-block path with `heard` false. Registering as
		// `shown` makes the packets land here.
		this(id, inventory, data.m_130135_());
		shown = this;
	}

	/** Player inventory + hotbar. */
	private void lay(Inventory inventory) {
		// Menu slot r*9+c maps to inventory index 9+r*9+c. For example, row 1, column 2 is
		// inventory slot 20, at x 8+36=44 and y 166+18=184.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				m_38897_(new Slot(inventory, 9 + row * 9 + column,
						EDGE + column * PITCH, INVENTORY_Y + row * PITCH));
			}
		}
		// Hotbar menu slots 27–35 map to inventory indices 0–8, at y 166+54+4=224.
		for (int column = 0; column < 9; column++) {
			m_38897_(new Slot(inventory, column,
					EDGE + column * PITCH, INVENTORY_Y + 3 * PITCH + HOTBAR_GAP));
		}
	}

	public BlockPos pos() { return pos; }

	public List<TerminalNetwork.Kind> kinds() { return kinds; }

	public int inventories() { return inventories; }

	public int version() { return version; }

	public long held() { return held; }

	public long heldCapacity() { return heldCapacity; }

	public long cost() { return cost; }

	/** Hands over the pending notices and forgets them. */
	public List<long[]> takeNotices() {
		// Copies before clearing, so the list handed out does not empty along with the queue.
		List<long[]> out = List.copyOf(notices);
		notices.clear();
		return out;
	}

	/** The power line's client side: stores the figures and queues a notice, at most ten pending. */
	static void powerArrived(int window, long held, long capacity, long cost, int notice, long amount) {
		ScreenStoreMenu shown = ScreenStoreMenu.shown;
		// Packets meant for any window other than the registered one are ignored.
		if (shown == null || shown.f_38840_ != window) return;
		// Negative figures are clamped to zero before the screen sees them.
		shown.held = Math.max(0, held);
		shown.heldCapacity = Math.max(0, capacity);
		shown.cost = Math.max(0, cost);
		// Notice 0 means none. The server uses 1 after a charge and 2 when a move cannot be
		// afforded. Past ten pending notices, new ones are dropped until `takeNotices` runs.
		if (notice != 0 && shown.notices.size() < 10) {
			shown.notices.add(new long[]{notice, amount});
		}
	}

	/** The client half of the contents transfer: parts are gathered until the last one arrives. */
	static void arrived(int window, boolean first, boolean last, int inventories,
			List<TerminalNetwork.Kind> part) {
		ScreenStoreMenu shown = ScreenStoreMenu.shown;
		if (shown == null || shown.f_38840_ != window) return;
		// A first part always starts a fresh list, throwing away any half-finished transfer.
		if (first) shown.incoming = new ArrayList<>();
		if (shown.incoming == null) return;
		shown.incoming.addAll(part);
		if (last) {
			// Contents are replaced only on the last part, so the screen never shows a partial
			// list.
			shown.kinds = List.copyOf(shown.incoming);
			shown.inventories = inventories;
			shown.incoming = null;
			shown.version++;
		}
	}

	@Override
	public void m_6877_(Player viewer) {
		super.m_6877_(viewer);
		// Clears the registration only if it still points at this menu, so a later menu stays
		// registered when an older one closes.
		if (shown == this) shown = null;
	}

	/** Opens the terminal of an inventory screen, if the screen and its linked block allow it. */
	public static boolean open(ServerPlayer player, ScreenBlockEntity screen) {
		// Only screens of this kind open the terminal.
		if (!"inventory_screen".equals(screen.kind())) return false;
		Level level = screen.m_58904_();
		if (level == null) return false;
		BlockEntity source = linkedBlock(level, screen);
		// No source or no handler counts as zero slots when the rules decide.
		IItemHandler handler = source == null ? null : itemsOf(source);
		int slots = handler == null ? 0 : handler.getSlots();
		if (!ScreenRules.windowHolds(screen.powered(), screen.on(), screen.linked(), source != null,
				source != null, source != null, slots, screen.near(player, NEAR))) return false;

		BlockPos at = screen.m_58899_();
		// The window title is the name of the block at the link position.
		Component title = level.m_8055_(screen.linkPos()).m_60734_().m_49954_();
		// The server menu is built from the position alone. The same position is written into the
		// buffer that the client constructor reads.
		NetworkHooks.openScreen(player, new SimpleMenuProvider(
				(id, inventory, viewer) -> new ScreenStoreMenu(id, inventory, at), title),
				(Consumer<FriendlyByteBuf>) data -> data.m_130064_(at));
		return true;
	}

	/** Opens the heard variant over the furnaces offered to the player's uplink, if there are any. */
	public static boolean openHeard(ServerPlayer player, int hearing) {
		if (!(player.m_9236_() instanceof ServerLevel level)) return false;
		// Refuses to open when the uplink offers nothing at all.
		if (FurnaceStorage.offeredToUplink(level, player.m_20183_(), player.m_20148_(), hearing).isEmpty()) return false;
		// The position is fixed at opening, but `heardStores` queries the viewer again on each
		// resolve, so the sources follow the player.
		BlockPos at = player.m_20183_();
		Component title = Component.m_237115_("screen.teldavo_black_tech.heard.title");
		NetworkHooks.openScreen(player, new SimpleMenuProvider(
				(id, inventory, viewer) -> new ScreenStoreMenu(id, inventory, at, true, hearing), title),
				(Consumer<FriendlyByteBuf>) data -> data.m_130064_(at));
		return true;
	}

	/** The heard sources, resolved at most once every ten ticks. */
	private List<IItemHandler> heardStores() {
		if (!(level instanceof ServerLevel server)) return List.of();
		long now = server.m_46467_();
		// Re-resolves when never resolved, when 10 or more ticks have passed, or when the game
		// time went backwards. For example, resolved at 100: at 105 the cached list is returned,
		// at 110 it is refreshed.
		if (heardAt == Long.MIN_VALUE || now - heardAt >= 10 || now < heardAt) {
			heardStores = FurnaceStorage.offeredToUplink(server, viewer.m_20183_(), viewer.m_20148_(), hearing);
			heardAt = now;
		}
		return heardStores;
	}

	/** The linked block, re-found and checked each time: same world, loaded, the block the link
	 * names, not a screen, and within the screen's reach. */
	static BlockEntity linkedBlock(Level level, ScreenBlockEntity screen) {
		if (!screen.linked() || screen.m_58901_()) return null;
		// The dimension's id must match the world name stored in the link.
		if (!level.m_46472_().m_135782_().toString().equals(screen.linkWorld())) return null;
		BlockPos source = screen.linkPos();
		if (!level.m_46749_(source)) return null;
		ResourceLocation there = ForgeRegistries.BLOCKS.getKey(level.m_8055_(source).m_60734_());
		// The registry name of the block standing there must equal the one stored, so a replaced
		// block breaks the link.
		if (there == null || !there.toString().equals(screen.linkBlock())) return null;
		BlockEntity entity = level.m_7702_(source);
		// A screen handles items too; refusing it here keeps links from chaining into loops.
		if (entity == null || entity.m_58901_() || entity instanceof ScreenBlockEntity) return null;
		BlockPos at = screen.m_58899_();
		// Offsets from the screen to the source. The reach allowed depends on the source entity.
		long dx = source.m_123341_() - at.m_123341_();
		long dy = source.m_123342_() - at.m_123342_();
		long dz = source.m_123343_() - at.m_123343_();
		if (!ScreenRules.within(screen.reachFor(entity), true, dx, dy, dz)) return null;
		return entity;
	}

	/** The item handler of a block, unsided first, then from any side. */
	static IItemHandler itemsOf(BlockEntity entity) {
		// Tries the null side first. The six directions are then tried in enum order, and the
		// first handler found wins.
		IItemHandler found = entity.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null);
		if (found != null) return found;
		for (Direction side : Direction.values()) {
			found = entity.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElse(null);
			if (found != null) return found;
		}
		// Blocks without the capability are left to SectsStores.
		return SectsStores.of(entity);
	}

	private ScreenBlockEntity screen() {
		// Server side only: everything about money and identity is server truth.
		if (heard || level == null || level.m_5776_() || !level.m_46749_(pos)) return null;
		// Returns what `lead()` gives for a live screen block at `pos`. Power and the link are
		// then read from that result.
		return level.m_7702_(pos) instanceof ScreenBlockEntity screen && !screen.m_58901_() ? screen.lead() : null;
	}

	/** Every storage grouped with the linked block, or the heard sources. */
	List<IItemHandler> handlers() {
		if (heard) return heardStores();
		ScreenBlockEntity screen = screen();
		BlockEntity source = screen == null ? null : linkedBlock(level, screen);
		if (source == null || !(level instanceof ServerLevel server)) return List.of();
		// Gives the item handlers of every member grouped with the source, not only the source
		// itself.
		return ScreenSources.handlers(level, StoreGroups.of(server).members(level, source.m_58899_()));
	}

	/** Same truth for every click: still powered, still on, still linked to a block standing
	 * there, next to the viewer. */
	boolean holds(Player player) {
		// Heard clicks need the menu's own viewer, the player check, and at least one heard
		// source.
		if (heard) return player.m_6084_() && player == viewer && !heardStores().isEmpty();
		ScreenBlockEntity screen = screen();
		BlockEntity source = screen == null ? null : linkedBlock(level, screen);
		IItemHandler handler = source == null ? null : itemsOf(source);
		// With no screen every flag is false and the slot count 0, so the rules refuse.
		return ScreenRules.windowHolds(screen != null && screen.powered(), screen != null && screen.on(),
				screen != null && screen.linked(), source != null, source != null, source != null,
				handler == null ? 0 : handler.getSlots(), screen != null && screen.near(player, NEAR));
	}

	@Override
	public boolean m_6875_(Player player) {
		// Judged on the server only; the client keeps the window open.
		return level == null || level.m_5776_() || holds(player);
	}

	/**
	 * Groups stacks by item and tag through record equality. A null tag is a valid key part.
	 */
	private record Key(Item item, CompoundTag tag) {
		static Key of(ItemStack stack) { return new Key(stack.m_41720_(), stack.m_41783_()); }
	}

	/** What is in the handlers, by kind, largest counts first, at most 2000 kinds. */
	static List<TerminalNetwork.Kind> summary(List<IItemHandler> handlers) {
		// Keeps parallel lists with one entry per non-empty slot, which `TerminalRules.sum` merges
		// per key. `things` keeps a single-count copy of the first stack seen for each key, used
		// for display.
		List<Key> keys = new ArrayList<>();
		List<Long> counts = new ArrayList<>();
		Map<Key, ItemStack> things = new HashMap<>();
		for (IItemHandler handler : handlers) {
			for (int slot = 0; slot < handler.getSlots(); slot++) {
				ItemStack stack = handler.getStackInSlot(slot);
				if (stack.m_41619_()) continue;
				Key key = Key.of(stack);
				keys.add(key);
				counts.add((long) stack.m_41613_());
				things.putIfAbsent(key, stack.m_255036_(1));
			}
		}
		List<TerminalNetwork.Kind> out = new ArrayList<>();
		for (var kind : TerminalRules.sum(keys, counts).entrySet()) out.add(
				new TerminalNetwork.Kind(things.get(kind.getKey()), kind.getValue()));
		// Sorted by count, descending. Ties keep the order of the map returned by `sum`.
		out.sort(Comparator.<TerminalNetwork.Kind>comparingLong(TerminalNetwork.Kind::count).reversed());
		// Truncates after sorting, so the smallest kinds are dropped. For example, 2500 kinds
		// become the 2000 largest.
		return out.size() <= 2000 ? out : new ArrayList<>(out.subList(0, 2000));
	}

	private static long fingerprint(List<TerminalNetwork.Kind> list, int inventories) {
		// Seeded with the handler count, so gaining or losing a storage changes the print even
		// with equal contents. The print depends on list order. Two lists that give the same print
		// suppress a send.
		long out = inventories;
		for (TerminalNetwork.Kind kind : list) {
			out = out * 31 + Objects.hash(kind.thing().m_41720_(), kind.thing().m_41783_());
			out = out * 31 + kind.count();
		}
		return out;
	}

	@Override
	public void m_38946_() {
		super.m_38946_();
		if (level == null || level.m_5776_() || !(viewer instanceof ServerPlayer player)) return;
		// The power line every tick, before the throttle below.
		sendPower(player, 0, 0);
		// Contents at most every ten ticks unless a move made them dirty, and only when changed.
		if (--clock > 0 && !dirty) return;
		// After a pass, the next nine ticks decrement 10 down to 1 and return. The tenth reaches 0
		// and passes, unless a move set `dirty` sooner.
		clock = 10;
		dirty = false;
		List<IItemHandler> handlers = handlers();
		List<TerminalNetwork.Kind> list = summary(handlers);
		long print = fingerprint(list, handlers.size());
		// An unchanged print skips the send, but the clock and the dirty flag are already reset.
		if (sentOnce && print == sent) return;
		sent = print;
		sentOnce = true;
		TerminalNetwork.send(player, f_38840_, list, handlers.size());
	}

	private static long moveCost() {
		return ScreenPowerRules.moveCost(ScreenRules.powerNeeded, ScreenPowerRules.moveCost);
	}

	/** Sends the power line when a figure changed or a notice is due. */
	private void sendPower(ServerPlayer player, int notice, long amount) {
		ScreenBlockEntity screen = screen();
		boolean needed = ScreenRules.powerNeeded;
		// Held power and capacity read as zero for the heard variant, when no screen is found, or
		// when power is not needed.
		long held = screen == null || !needed || heard ? 0 : screen.heldPower();
		long capacity = screen == null || !needed || heard ? 0 : screen.heldPowerCapacity();
		// Heard moves are free, so their price reads as zero.
		long price = heard ? 0 : moveCost();
		// A notice forces a send even when no figure changed.
		if (notice != 0 || held != sentHeld || capacity != sentCapacity || price != sentCost) {
			sentHeld = held;
			sentCapacity = capacity;
			sentCost = price;
			TerminalNetwork.power(player, f_38840_, held, capacity, price, notice, amount);
		}
	}

	/** Whether the screen holds enough power for the move; tells the player when it does not. */
	private boolean affords(ServerPlayer player, long price) {
		if (heard) return true;
		ScreenBlockEntity screen = screen();
		// Fails also when the screen is gone. The player then gets notice 2 carrying the price.
		if (screen != null && ScreenPowerRules.canPay(screen.heldPower(), price)) return true;
		sendPower(player, 2, price);
		return false;
	}

	/** Charges the screen for what was actually moved and tells the player. */
	private void paid(ServerPlayer player, long price, long moved) {
		if (heard) return;
		// The charge comes from the price and the amount really moved. Notice 1 is sent only if it
		// is positive and `payMove` accepts it.
		long charged = ScreenPowerRules.charged(price, moved);
		ScreenBlockEntity screen = screen();
		if (charged > 0 && screen != null && screen.payMove(charged)) sendPower(player, 1, charged);
	}

	/** A click on the grid: action 0 takes {@code thing}, action 1 puts the carried stack. */
	void click(ServerPlayer player, int action, ItemStack thing, int button, boolean shift) {
		// Order matters: the rules check first, then affordability, then the move, and finally
		// payment for what actually moved.
		if (!holds(player)) return;
		// Taking and putting are priced through the same rule with opposite flags.
		long price = action == 0
				? ScreenPowerRules.price(moveCost(), true, false)
				: ScreenPowerRules.price(moveCost(), false, true);
		if (!affords(player, price)) return;
		List<IItemHandler> handlers = handlers();
		long moved = 0;
		if (action == 0) {
			moved = take(player, handlers, thing, button, shift);
		} else if (action == 1) {
			moved = put(handlers, button);
		}
		paid(player, price, moved);
		// Forces a contents pass on the next tick. Unknown actions move nothing but still pass
		// through `paid` with 0 and set this.
		dirty = true;
	}

	private long take(ServerPlayer player, List<IItemHandler> handlers, ItemStack thing, int button, boolean shift) {
		// An empty request moves nothing and is billed nothing.
		if (thing.m_41619_()) return 0;
		ItemStack carried = m_142621_();
		// A held stack grows by this kind only. Shift is exempt: it goes to the inventory.
		if (!shift && !carried.m_41619_() && !ItemHandlerHelper.canItemStacksStack(carried, thing)) return 0;

		// How much of this kind each storage holds, tag and all.
		long[] held = new long[handlers.size()];
		long total = 0;
		for (int i = 0; i < handlers.size(); i++) {
			IItemHandler handler = handlers.get(i);
			for (int slot = 0; slot < handler.getSlots(); slot++) {
				ItemStack there = handler.getStackInSlot(slot);
				// Counts only stacks that could merge with the request, so tag and item must both
				// match.
				if (ItemHandlerHelper.canItemStacksStack(there, thing)) held[i] = TerminalRules.add(held[i], there.m_41613_());
			}
			total = TerminalRules.add(total, held[i]);
		}

		// Bounded by what the click asks for and by what the held stack can still take.
		int stack = thing.m_41741_();
		// With a max stack of 64 and 40 carried, room is 24. Shift-clicks and an empty hand get
		// the full 64.
		long room = shift || carried.m_41619_() ? stack : Math.max(0, stack - carried.m_41613_());
		long wanted = Math.min(TerminalRules.takeAmount(button, shift, total, stack), room);
		// `takePlan` splits the wanted amount across the storages using the counts measured above.
		long[] plan = TerminalRules.takePlan(held, wanted);

		ItemStack got = ItemStack.f_41583_;
		for (int i = 0; i < handlers.size(); i++) {
			long left = plan[i];
			IItemHandler handler = handlers.get(i);
			for (int slot = 0; slot < handler.getSlots() && left > 0; slot++) {
				if (!ItemHandlerHelper.canItemStacksStack(handler.getStackInSlot(slot), thing)) continue;
				// Take what is actually there rather than what the plan assumed it would be.
				ItemStack can = handler.extractItem(slot, (int) Math.min(left, stack), true);
				if (can.m_41619_() || !ItemHandlerHelper.canItemStacksStack(can, thing)) continue;
				ItemStack taken = handler.extractItem(slot, can.m_41613_(), false);
				if (taken.m_41619_()) continue;
				left -= taken.m_41613_();
				// The first extracted stack becomes the result, and later extractions grow its
				// count.
				if (got.m_41619_()) got = taken;
				else got.m_41769_(taken.m_41613_());
			}
		}
		if (got.m_41619_()) return 0;
		long out = got.m_41613_();

		if (shift) {
			// Inventory first; what does not fit goes back to the storages, the rest is dropped.
			player.m_150109_().m_36054_(got);
			if (!got.m_41619_()) {
				// Example: 64 taken, 50 fit the inventory, `place` returns 10 of the 14 left to
				// storage, and 4 are dropped. That bills 64 - 10 = 54.
				int back = got.m_41613_();
				got = place(handlers, got);
				// What went back into storage did not move and is not billed.
				out -= back - got.m_41613_();
			}
			if (!got.m_41619_()) player.m_36176_(got, false);
		} else if (carried.m_41619_()) {
			m_142503_(got);
		} else {
			carried.m_41769_(got.m_41613_());
			m_142503_(carried);
		}
		return Math.max(0, out);
	}

	private long put(List<IItemHandler> handlers, int button) {
		ItemStack carried = m_142621_();
		// `putAmount` turns the button and the carried count into how many to put.
		int amount = TerminalRules.putAmount(button, carried.m_41613_());
		if (amount <= 0) return 0;
		// Works on a copy, so the carried stack shrinks only by what really found a home.
		ItemStack left = place(handlers, carried.m_255036_(amount));
		int placed = amount - left.m_41613_();
		if (placed <= 0) return 0;
		carried.m_41774_(placed);
		// A fully spent stack is replaced by EMPTY.
		m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
		return placed;
	}

	/** Puts {@code stack} across every storage, weighted by measured room, and returns what
	 * found no home: {@code EMPTY} when all of it went. */
	static ItemStack place(List<IItemHandler> handlers, ItemStack stack) {
		if (stack.m_41619_()) return ItemStack.f_41583_;
		long[] room = new long[handlers.size()];
		for (int i = 0; i < handlers.size(); i++) {
			// What this storage would take of this stack, simulated.
			room[i] = stack.m_41613_() - ItemHandlerHelper.insertItemStacked(handlers.get(i), stack.m_41777_(), true).m_41613_();
		}
		// `putPlan` divides the count across storages by their measured room.
		long[] plan = TerminalRules.putPlan(room, stack.m_41613_());
		ItemStack left = stack.m_41777_();
		for (int i = 0; i < handlers.size() && !left.m_41619_(); i++) {
			if (plan[i] <= 0) continue;
			// Never offers more than is left, even if the plan's shares add up to more.
			int share = (int) Math.min(plan[i], left.m_41613_());
			ItemStack rest = ItemHandlerHelper.insertItemStacked(handlers.get(i), left.m_255036_(share), false);
			// Whatever a storage refused stays in `left` for the next storage, or for the caller.
			left.m_41774_(share - rest.m_41613_());
		}

		return left;
	}

	/** Shift-click on an inventory slot: the stack goes into the storages, what does not fit
	 * stays in the slot. */
	public ItemStack m_7648_(Player player, int index) {
		// Out-of-range indices, client calls and failed checks all return EMPTY without touching
		// the slot.
		if (level == null || level.m_5776_() || index < 0 || index >= f_38839_.size() || !holds(player)) return ItemStack.f_41583_;
		Slot from = f_38839_.get(index);
		ItemStack stack = from.m_7993_();
		if (stack.m_41619_() || !(player instanceof ServerPlayer server)) return ItemStack.f_41583_;
		long price = ScreenPowerRules.price(moveCost(), false, true);
		if (!affords(server, price)) return ItemStack.f_41583_;
		ItemStack left = place(handlers(), stack.m_41777_());
		// If nothing was placed, nothing changes and nothing is charged.
		if (left.m_41613_() == stack.m_41613_()) return ItemStack.f_41583_;
		int moved = stack.m_41613_() - left.m_41613_();
		// The slot keeps only the leftover, then is marked changed.
		from.m_5852_(left);
		from.m_6654_();
		dirty = true;
		paid(server, price, moved);
		// Returns EMPTY on every path, whether or not anything moved.
		return ItemStack.f_41583_;
	}
}
