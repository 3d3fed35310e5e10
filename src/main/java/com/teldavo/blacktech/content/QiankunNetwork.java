/*
 * Defines the linked-chest channel and its three messages. Ask (id 0, client to server) forwards a
 * view request to the open QiankunChestMenu, Whole (id 1, server to client) carries the resulting
 * slot and count pairs to QiankunWhole, and Turn (id 2, client to server) swaps between the chest
 * and module menus. Each server handler first checks that the sender's open menu still has the
 * window id named in the message, so a request for a menu that has since closed does nothing. Both
 * read methods bound their list lengths before allocating, and register must run before anything
 * is sent.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.client.QiankunWhole;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The network channel of the linked chests ({@code qiankun1}): the client asks for a view or
 * a page switch, the server answers with the whole view. The version string must match exactly
 * on both sides.
 */
public final class QiankunNetwork {

	public static final String SPOKEN = "qiankun1";

	private QiankunNetwork() {
	}

	/**
	 * Client and server acceptance both require exact equality with SPOKEN, so any other version
	 * string is rejected.
	 */
	public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation("teldavo_black_tech", "qiankun"),
			() -> SPOKEN,
			version -> SPOKEN.equals(version),
			version -> SPOKEN.equals(version));

	/** No sort selected. */
	public static final int NO_SORT = -1;

	/**
	 * Keeps register from adding the same message ids a second time.
	 */
	private static boolean registered;

	/** Registers the messages once; their ids are part of the wire format. */
	public static void register() {
		if (registered) {
			return;
		}
		registered = true;
		CHANNEL.messageBuilder(Ask.class, 0, NetworkDirection.PLAY_TO_SERVER)
				.encoder(Ask::write).decoder(Ask::read).consumerMainThread(Ask::arrive).add();
		CHANNEL.messageBuilder(Whole.class, 1, NetworkDirection.PLAY_TO_CLIENT)
				.encoder(Whole::write).decoder(Whole::read).consumerMainThread(Whole::arrive).add();
		CHANNEL.messageBuilder(Turn.class, 2, NetworkDirection.PLAY_TO_SERVER)
				.encoder(Turn::write).decoder(Turn::read).consumerMainThread(Turn::arrive).add();
	}

	/**
	 * Page switch: the client asks the server to swap the open chest menu for the module menu
	 * or back. The server only switches when the window id matches and the menu is still valid.
	 */
	public static final class Turn {

		public static final int CHEST = 0;
		public static final int MODULES = 1;

		final int window;
		final int to;

		public Turn(int window, int to) {
			this.window = window;
			// Any value other than MODULES becomes CHEST; because read goes through this
			// constructor, a stray 7 from the wire also means CHEST.
			this.to = to == MODULES ? MODULES : CHEST;
		}

		public void send() {
			CHANNEL.sendToServer(this);
		}

		void write(FriendlyByteBuf buffer) {
			buffer.m_130130_(window);
			buffer.m_130130_(to);
		}

		static Turn read(FriendlyByteBuf buffer) {
			return new Turn(buffer.m_130242_(), buffer.m_130242_());
		}

		void arrive(Supplier<NetworkEvent.Context> context) {
			ServerPlayer player = context.get().getSender();
			// Marked handled before the checks, so rejected requests count as handled too.
			context.get().setPacketHandled(true);
			if (player == null || player.f_36096_ == null
					|| player.f_36096_.f_38840_ != window) {
				return;
			}
			// Only switch away from the other menu type, and only while it is still valid
			QiankunChestBlockEntity home = null;
			// Each branch fires only for the opposite page, a chest menu asking for MODULES or a
			// module menu asking for CHEST; asking for the page already open leaves home null and
			// returns.
			if (player.f_36096_ instanceof QiankunChestMenu chest && to == MODULES && chest.m_6875_(player)) {
				home = chest.home();
			}
			if (player.f_36096_ instanceof QiankunModulesMenu modules && to == CHEST && modules.m_6875_(player)) {
				home = modules.home();
			}
			if (home == null || home.m_58901_()) {
				return;
			}
			// Brackets the switch with an opened and closed pair, so the chest stays marked open
			// while the old menu's close releases its own hold.
			QiankunChestBlockEntity lid = QiankunChests.opened(home);
			if (to == MODULES) {
				QiankunModulesMenu.open(player, home);
			} else {
				QiankunChestMenu.open(player, home);
			}
			QiankunChests.closed(lid);
		}
	}

	/**
	 * Client → server: asks for a view of the open chest menu with scroll position, sort,
	 * typed filter text and the listed kinds.
	 */
	public static final class Ask {

		final int window;
		final int number;
		final int scroll;
		final int sort;
		final String typed;
		final boolean tooMany;
		final int[] kinds;

		public Ask(int window, int number, int scroll, int sort, String typed,
				boolean tooMany, List<Integer> kinds) {
			this.window = window;
			this.number = number;
			this.scroll = scroll;
			this.sort = sort;
			// Filter text passes through QiankunRules.typed both here and in read.
			this.typed = QiankunRules.typed(typed);
			// More than 8000 kinds sets tooMany and sends an empty list instead, the same limit
			// read enforces on arrival.
			this.tooMany = tooMany || kinds.size() > 8000;
			int count = this.tooMany ? 0 : kinds.size();
			this.kinds = new int[count];
			for (int i = 0; i < count; i++) {
				this.kinds[i] = kinds.get(i);
			}
		}

		private Ask(int window, int number, int scroll, int sort, String typed,
				boolean tooMany, int[] kinds) {
			this.window = window;
			this.number = number;
			this.scroll = scroll;
			this.sort = sort;
			this.typed = typed;
			this.tooMany = tooMany;
			this.kinds = kinds;
		}

		public void send() {
			CHANNEL.sendToServer(this);
		}

		void write(FriendlyByteBuf buffer) {
			buffer.m_130130_(window);
			buffer.m_130130_(number);
			buffer.m_130130_(Math.max(0, scroll));
			buffer.m_130130_(sort + 1); // NO_SORT (-1) goes out as 0
			// The 200 length limit matches the one read passes to m_130136_.
			buffer.m_130072_(typed, 200);
			buffer.writeBoolean(tooMany);
			buffer.m_130130_(kinds.length);
			for (int kind : kinds) {
				buffer.m_130130_(kind);
			}
		}

		static Ask read(FriendlyByteBuf buffer) {
			int window = buffer.m_130242_();
			int number = buffer.m_130242_();
			int scroll = buffer.m_130242_();
			// Undoes the +1 from write, so a wire 0 comes back as NO_SORT.
			int sort = buffer.m_130242_() - 1;
			String typed = QiankunRules.typed(buffer.m_130136_(200));
			boolean tooMany = buffer.readBoolean();
			int count = buffer.m_130242_();
			// A bad or oversized count drops the list and marks it as too many
			if (count < 0 || count > 8000) {
				tooMany = true;
				count = 0;
			}
			int[] kinds = new int[count];
			for (int i = 0; i < count; i++) {
				kinds[i] = buffer.m_130242_();
			}
			return new Ask(window, number, scroll, sort, typed, tooMany, kinds);
		}

		void arrive(Supplier<NetworkEvent.Context> context) {
			// Forwarded only when the window id still matches the open chest menu
			ServerPlayer player = context.get().getSender();
			if (player != null && player.f_36096_ instanceof QiankunChestMenu menu
					&& menu.f_38840_ == window) {
				// Duplicate kinds collapse in the set before the menu sees them.
				Set<Integer> named = new HashSet<>();
				for (int kind : kinds) {
					named.add(kind);
				}
				menu.asked(player, number, scroll, sort, typed, named, tooMany);
			}
			context.get().setPacketHandled(true);
		}
	}

	/**
	 * Server → client: the whole view as pairs of slot and count, handed to
	 * {@link QiankunWhole} on the client.
	 */
	public static final class Whole {

		/** Most entries per message. */
		static final int MOST = 1000;

		final int window;
		final int[] slots;
		final int[] counts;

		Whole(int window, int[] slots, int[] counts) {
			this.window = window;
			this.slots = slots;
			this.counts = counts;
		}

		/** Sends the whole view for the given window to the player. */
		static void send(ServerPlayer player, int window, List<int[]> whole) {
			// Only the first MOST entries are sent: a 1500-entry view arrives as its first 1000
			// pairs, each taken from element 0 (slot) and element 1 (count).
			int n = Math.min(MOST, whole.size());
			int[] slots = new int[n];
			int[] counts = new int[n];
			for (int i = 0; i < n; i++) {
				slots[i] = whole.get(i)[0];
				counts[i] = whole.get(i)[1];
			}
			CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Whole(window, slots, counts));
		}

		void write(FriendlyByteBuf buffer) {
			buffer.m_130130_(window);
			buffer.m_130130_(slots.length);
			for (int i = 0; i < slots.length; i++) {
				buffer.m_130130_(slots[i]);
				buffer.m_130130_(counts[i]);
			}
		}

		static Whole read(FriendlyByteBuf buffer) {
			int window = buffer.m_130242_();
			int n = buffer.m_130242_();
			// A count outside 0..1000 becomes 0, giving an empty view without reading any pairs.
			if (n < 0 || n > MOST) {
				n = 0;
			}
			int[] slots = new int[n];
			int[] counts = new int[n];
			for (int i = 0; i < n; i++) {
				slots[i] = buffer.m_130242_();
				counts[i] = Math.max(1, buffer.m_130242_()); // counts are at least 1
			}
			return new Whole(window, slots, counts);
		}

		void arrive(Supplier<NetworkEvent.Context> context) {
			// DistExecutor keeps the client-only QiankunWhole call from running on a dedicated
			// server.
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> QiankunWhole.arrive(window, slots, counts));
			context.get().setPacketHandled(true);
		}
	}
}
