/*
 * Client window for a networked item store: it shows a scrollable 9-by-6 grid of the stored item
 * kinds, filtered by a search box and sorted by name or count, with a power bar, and sends clicks
 * on the grid back as TerminalNetwork.Click messages. refresh() rebuilds the filtered, sorted list
 * and keeps scroll in range, and it runs before each tick, click and frame so the mouse, drawing
 * and tooltip code all index the same list. Each tick also records power samples and turns paid or
 * refused notices taken from the menu into floating text that ages out.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.FigureRules;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.MachineRules;
import com.teldavo.blacktech.content.RateRules;
import com.teldavo.blacktech.content.ScreenPowerRules;
import com.teldavo.blacktech.content.ScreenStoreMenu;
import com.teldavo.blacktech.content.TerminalNetwork;
import com.teldavo.blacktech.content.TerminalRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class ScreenStoreWindow extends AbstractContainerScreen<ScreenStoreMenu> {
	/**
	 * Prefix for every translation key built below.
	 */
	private static final String NS = "teldavo_black_tech";
	public static final int WIDTH = 194;
	private static final int SLOT_WELL = 18;
	private static final int SEARCH_MOST = 50;
	private static final int COUNT_LIFT = 200;
	private static final int THUMB = 0xFF8B9099;
	private static final int THUMB_LIT = 0xFFB4BAC4;

	private static final int PAID_INK = 0xFFF0B428;
	private static final int REFUSED_INK = 0xFFE6463C;
	private static final int NOTICE_LIFT = 300;
	private static final int NOTICE_START = 10;

	/**
	 * Static, so the chosen sort order is shared by every window and kept after one is closed and
	 * another opened; TerminalRules.nextOrder steps it on each sort-button press.
	 */
	private static int order = 0;

	private EditBox search;
	private LookButton sortButton;
	private List<TerminalNetwork.Kind> shown = List.of();
	/**
	 * Cache keys for refresh(); the -1 starting values force the first call to build the list.
	 */
	private int seenVersion = -1;
	private String seenSearch = "";
	private int seenOrder = -1;
	private int scroll;
	private boolean dragging;
	/**
	 * Makes the opening sound play once per window even when the setup override runs again.
	 */
	private boolean clicked;
	/**
	 * Records where the info line was cut short so that hovering it can show the whole text;
	 * cleared and refilled on every label pass.
	 */
	private final SharpText.Shortened shortened = new SharpText.Shortened();

	/**
	 * Collects one sample of stored power per tick; perSecond() gives the rate line in the power
	 * tooltip.
	 */
	private final RateRules.Readings powerReadings = new RateRules.Readings();
	private int ticks;
	private final List<Notice> notices = new ArrayList<>();

	/**
	 * One floating message: its text, its colour, which also marks it paid or refused, and the
	 * tick count when it arrived.
	 */
	private record Notice(Component words, int ink, int born) {
	}

	public ScreenStoreWindow(ScreenStoreMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		// Fixed layout values; every pixel offset in this class, such as the grid at 8,34 and the
		// power bar at 8,246, assumes them.
		this.f_97726_ = WIDTH;
		this.f_97727_ = 264;
		this.f_97731_ = 155;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// Reads the old box's text before replacing it, so the filter survives the box being
		// rebuilt.
		String typed = search == null ? "" : search.m_94155_();
		search = new EditBox(this.f_96547_, f_97735_ + 8 + 2, f_97736_ + 17 + 2, 114, 10,
				Component.m_237115_("screen." + NS + ".terminal.search"));
		search.m_94199_(SEARCH_MOST);
		search.m_94182_(false);
		search.m_94144_(typed);
		search.m_257771_(Component.m_237115_("screen." + NS + ".terminal.search"));
		m_142416_(search);

		sortButton = m_142416_(new LookButton(f_97735_ + 130, f_97736_ + 16, 56, 14, orderWords(),
				b -> {
					// The button's label is reset at once; the list re-sorts on the next refresh
					// because order no longer equals seenOrder.
					order = TerminalRules.nextOrder(order);
					b.m_93666_(orderWords());
				}, Component.m_237115_("screen." + NS + ".terminal.sort.tip")));
		if (!clicked) {
			clicked = true;
			click(1.0F);
		}
	}

	private static Component orderWords() {
		// Any order other than 1 is labelled as count.
		return Component.m_237115_("screen." + NS + ".terminal.sort."
				+ (order == 1 ? "name" : "count"));
	}

	@Override
	public void m_7861_() {
		super.m_7861_();
		// Closing uses a lower pitch (0.8) than opening (1.0).
		click(0.8F);
	}

	private static void click(float pitch) {
		// Without the registered sound this is a silent no-op.
		if (!BlackTechSounds.WINDOW_CLICK.isPresent())
			return;
		Minecraft.m_91087_().m_91106_()
				.m_120367_(SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6F));
	}

	private void refresh() {
		String typed = search == null ? "" : search.m_94155_();
		// Skips work unless the menu's version, the search text or the order changed, so calling
		// this every frame costs little.
		if (f_97732_.version() == seenVersion && typed.equals(seenSearch) && order == seenOrder)
			return;
		seenVersion = f_97732_.version();
		seenSearch = typed;
		seenOrder = order;
		List<TerminalNetwork.Kind> out = new ArrayList<>();
		for (TerminalNetwork.Kind kind : f_97732_.kinds()) {
			// Filters on the displayed name of each kind's stack.
			if (TerminalRules.matches(kind.thing().m_41786_().getString(), typed))
				out.add(kind);
		}
		out.sort((a, b) -> TerminalRules.compare(order,
				a.thing().m_41786_().getString(), a.count(),
				b.thing().m_41786_().getString(), b.count()));
		shown = out;
		// A step of 0 only clamps scroll, which matters when filtering leaves fewer rows than the
		// old offset.
		scroll = TerminalRules.scrolled(scroll, 0, shown.size());
	}

	@Override
	protected void m_181908_() {
		super.m_181908_();
		if (search != null)
			search.m_94120_();
		refresh();
		ticks++;
		powerReadings.add(f_97732_.held());

		// Each notice is a pair: [0] == 2 marks a refusal, anything else a payment; [1] is the
		// amount shown.
		for (long[] came : f_97732_.takeNotices()) {
			boolean refused = came[0] == 2L;
			Component words = refused
					? Component.m_237110_("screen." + NS + ".terminal.refused",
							FigureRules.grouped(came[1]))
					: Component.m_237110_("screen." + NS + ".terminal.paid",
							FigureRules.grouped(came[1]));
			notices.add(new Notice(words, refused ? REFUSED_INK : PAID_INK, ticks));
			// Caps the list at NOTICE_START entries by dropping the oldest, so a burst of notices
			// cannot grow it without bound.
			if (notices.size() > NOTICE_START)
				notices.remove(0);
		}

		// Expires notices by age in ticks, independent of the cap above.
		notices.removeIf(n -> !ScreenPowerRules.alive(ticks - n.born()));
	}

	private boolean overPower(double mouseX, double mouseY) {
		return m_6774_(8, 246, 160, 12, mouseX, mouseY);
	}

	private Component powerLine() {
		// A capacity of zero or less means the store draws no power, so a single free line
		// replaces the amounts.
		if (f_97732_.heldCapacity() <= 0)
			return Component.m_237115_("screen." + NS + ".terminal.power.free");
		return Component.m_237110_("bar." + NS + ".forge_energy",
				FigureRules.fit(f_97732_.held(), 5), FigureRules.fit(f_97732_.heldCapacity(), 5));
	}

	private List<Component> powerLines() {
		List<Component> out = new ArrayList<>();
		if (f_97732_.heldCapacity() <= 0) {
			out.add(Component.m_237115_("screen." + NS + ".terminal.power.free"));
			return out;
		}
		// With power, the list holds the amount line and the cost line; render inserts the rate
		// line between them.
		out.add(Component.m_237110_("bar." + NS + ".forge_energy",
				FigureRules.grouped(f_97732_.held()), FigureRules.grouped(f_97732_.heldCapacity())));
		out.add(Component.m_237110_("screen." + NS + ".terminal.power.cost",
				FigureRules.grouped(f_97732_.cost())).m_130940_(ChatFormatting.GRAY));
		return out;
	}

	private int kindUnder(double mouseX, double mouseY) {
		int place = placeUnder(mouseX, mouseY);
		// Turns a grid cell into an index into shown, or -1 when the cell is past the end of the
		// list.
		return place < 0 ? -1 : TerminalRules.shown(scroll, place, shown.size());
	}

	private int placeUnder(double mouseX, double mouseY) {
		double x = mouseX - this.f_97735_ - 8;
		double y = mouseY - this.f_97736_ - 34;
		if (x < 0 || y < 0 || x >= 18 * 9 || y >= 18 * 6)
			return -1;
		// Row-major over 18-pixel cells: at x 40, y 20 inside the grid, row 1 and column 2 give
		// place 1*9+2 = 11.
		return (int) (y / 18) * 9 + (int) (x / 18);
	}

	private boolean overBar(double mouseX, double mouseY) {
		return m_6774_(174, 34, 12, 18 * 6, mouseX, mouseY);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		refresh();
		if (button == 0 && overBar(mouseX, mouseY)) {
			dragging = true;
			// Pressing on the bar jumps the view to the pressed height and starts a drag that the
			// drag override follows until release.
			scroll = TerminalRules.scrollAt((int) mouseY - this.f_97736_ - 34, 18 * 6, shown.size());
			return true;
		}
		if (placeUnder(mouseX, mouseY) >= 0 && (button == 0 || button == 1)) {
			boolean second = button == 1;
			// While a stack is carried, any grid cell sends a type-1 click with an empty stack,
			// whatever kind sits under the mouse.
			if (!f_97732_.m_142621_().m_41619_()) {
				new TerminalNetwork.Click(f_97732_.f_38840_, 1,
						ItemStack.f_41583_, second ? 1 : 0, false).send();
				return true;
			}
			int kind = kindUnder(mouseX, mouseY);
			// Otherwise only a cell holding a kind sends a type-0 click naming that kind's stack;
			// the right button sets the button value to 1.
			if (kind >= 0) {
				new TerminalNetwork.Click(f_97732_.f_38840_, 0,
						shown.get(kind).thing(), second ? 1 : 0, m_96638_()).send();
			}
			// Returns true even over an empty cell, so grid clicks never fall through to the base
			// class.
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (dragging) {
			scroll = TerminalRules.scrollAt((int) mouseY - this.f_97736_ - 34, 18 * 6, shown.size());
			return true;
		}
		return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		// Any released button ends a bar drag.
		dragging = false;
		return super.m_6348_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		if (delta != 0 && (placeUnder(mouseX, mouseY) >= 0 || overBar(mouseX, mouseY))) {
			// Wheel up (positive delta) moves the view back one step, wheel down forward one; only
			// over the grid or the bar.
			scroll = TerminalRules.scrolled(scroll, delta > 0 ? -1 : 1, shown.size());
			return true;
		}
		return super.m_6050_(mouseX, mouseY, delta);
	}

	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		// While the search box has focus, every key except 256 goes to it and is consumed, so
		// typed letters do not reach the base class key handling.
		if (key != 256 && search != null && search.m_94204_()) {
			search.m_7933_(key, scan, modifiers);
			return true;
		}
		return super.m_7933_(key, scan, modifiers);
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		refresh();
		m_280273_(graphics);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		drawNotices(graphics, partialTick);
		m_280072_(graphics, mouseX, mouseY);
		if (overPower(mouseX, mouseY)) {
			List<Component> lines = powerLines();
			if (f_97732_.heldCapacity() > 0)
				lines.add(1, MachineMenu.rateLine("forge_energy", powerReadings.perSecond()));
			graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
		}
		int kind = kindUnder(mouseX, mouseY);
		// The item tooltip is hidden while a stack is carried, matching the click path that then
		// ignores which kind is under the mouse.
		if (kind >= 0 && f_97732_.m_142621_().m_41619_()) {
			TerminalNetwork.Kind under = shown.get(kind);
			List<Component> lines = new ArrayList<>(Screen.m_280152_(this.f_96541_, under.thing()));
			lines.add(Component.m_237110_("screen." + NS + ".terminal.held",
					FigureRules.grouped(under.count())));
			lines.add(Component.m_237115_("screen." + NS + ".terminal.take"));
			graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
		}

		Component whole = shortened.under(mouseX - f_97735_, mouseY - f_97736_);
		// The full info text shows only when no other tooltip is drawn: no slot hovered, no kind,
		// not over the power bar.
		if (whole != null && f_97734_ == null && kind < 0 && !overPower(mouseX, mouseY))
			graphics.m_280557_(this.f_96547_, whole, mouseX, mouseY);
	}

	private void drawNotices(GuiGraphics graphics, float partialTick) {
		if (notices.isEmpty())
			return;

		graphics.m_280168_().m_85836_();
		// Lifts notices by NOTICE_LIFT in depth so they are drawn over items and counts.
		graphics.m_280168_().m_252880_(0.0F, 0.0F, NOTICE_LIFT);
		for (Notice notice : notices) {
			// partialTick gives smooth fade and rise between ticks.
			float age = ticks - notice.born() + partialTick;
			int opacity = ScreenPowerRules.opacity(age);
			if (opacity <= 0)
				continue;
			int width = this.f_96547_.m_92852_(notice.words());
			// Refused notices are centred over the 160-pixel power bar; paid ones are
			// right-aligned 2 pixels from its end.
			boolean refused = notice.ink() == REFUSED_INK;
			int x = refused
					? f_97735_ + 8 + (160 - width) / 2
					: f_97735_ + 8 + 160 - width - 2;
			int y = f_97736_ + 246 - 10 - Math.round(ScreenPowerRules.rise(age));
			// Puts the opacity in the top byte and keeps the ink's colour from its low three
			// bytes.
			graphics.m_280614_(this.f_96547_, notice.words(), x, y, (opacity << 24) | (notice.ink() & 0xFFFFFF), true);
		}
		graphics.m_280168_().m_85849_();
	}

	@Override
	protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		CultivationLook.window(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
		boolean kit = CultivationLook.kit();
		CultivationLook.bar(graphics, f_97735_ + 8, f_97736_ + 17, 118, 12);
		for (int place = 0; place < 9 * 6; place++)
			well(graphics, kit, f_97735_ + 8 + (place % 9) * SLOT_WELL, f_97736_ + 34 + (place / 9) * SLOT_WELL);
		for (Slot slot : f_97732_.f_38839_) {
			if (slot.m_6659_())
				well(graphics, kit, f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1);
		}
		bar(graphics, kit, mouseX, mouseY);
		power(graphics, kit);

		for (int place = 0; place < 9 * 6; place++) {
			int at = TerminalRules.shown(scroll, place, shown.size());
			if (at < 0)
				break;
			TerminalNetwork.Kind kind = shown.get(at);
			int x = f_97735_ + 8 + (place % 9) * SLOT_WELL + 1;
			int y = f_97736_ + 34 + (place / 9) * SLOT_WELL + 1;
			graphics.m_280480_(kind.thing(), x, y);
			String count = TerminalRules.slotCount(kind.count());
			graphics.m_280168_().m_85836_();
			// Counts are lifted by COUNT_LIFT so they draw over the item icon; the text ends at
			// x+17, flush with the cell's right edge.
			graphics.m_280168_().m_252880_(0.0F, 0.0F, COUNT_LIFT);
			graphics.m_280056_(this.f_96547_, count, x + 17 - this.f_96547_.m_92895_(count), y + 9, 0xFFE6E6E6, true);
			graphics.m_280168_().m_85849_();
		}
	}

	private void power(GuiGraphics graphics, boolean kit) {
		int x = f_97735_ + 8;
		int y = f_97736_ + 246;
		if (kit)
			CultivationLook.slot(graphics, x - 1, y - 1, 162, 14);
		else
			CultivationLook.bar(graphics, x - 1, y - 1, 162, 14);
		// Fill width is scaled to the 160-pixel inner bar and is drawn only when positive.
		int fill = MachineRules.barFill(f_97732_.held(), f_97732_.heldCapacity(), 160);
		if (fill > 0)
			graphics.m_280509_(x, y, x + fill, y + 12, 0xFFE0602C);
	}

	private static void well(GuiGraphics graphics, boolean kit, int x, int y) {
		if (kit)
			CultivationLook.slot(graphics, x, y, SLOT_WELL, SLOT_WELL);
		else
			CultivationLook.bar(graphics, x, y, SLOT_WELL, SLOT_WELL);
	}

	private void bar(GuiGraphics graphics, boolean kit, int mouseX, int mouseY) {
		int x = f_97735_ + 174;
		int y = f_97736_ + 34;
		CultivationLook.sunk(graphics, x, y, 12, 18 * 6);
		int height = TerminalRules.thumbHeight(18 * 6, shown.size());
		int top = y + TerminalRules.thumbTop(scroll, 18 * 6, shown.size());
		boolean lit = dragging || overBar(mouseX, mouseY);
		boolean scrolls = TerminalRules.mostScroll(shown.size()) > 0;
		// Falls back to a plain rectangle when the kit look is off or its button draw returns
		// false; the lit colour is used only when the list can scroll.
		if (!kit || !CultivationLook.button(graphics, this.f_96547_, x, top, 12, height, Component.m_237119_(), scrolls, lit))
			graphics.m_280509_(x + 1, top + 1, x + 12 - 1, top + height - 1, lit && scrolls ? THUMB_LIT : THUMB);
	}

	@Override
	protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
		// Cleared first so hover areas match only what this frame draws; its coordinates are
		// window-relative, as render's lookup expects.
		shortened.clear();
		Font look = CultivationLook.font(this.f_96547_);

		CultivationLook.title(graphics, look, this.f_96539_, this.f_97728_, this.f_97729_, 178, 0xFFE6E6E6);
		graphics.m_280614_(look, this.f_169604_, this.f_97730_, this.f_97731_,
				CultivationLook.muted(0xFFE6E6E6), false);
		Component info = Component.m_237110_("screen." + NS + ".terminal.info",
				FigureRules.grouped(shown.size()),
				FigureRules.grouped(f_97732_.kinds().size()),
				FigureRules.grouped(f_97732_.inventories()));
		shortened.draw(graphics, look, info, null, 8, 145, 178,
				CultivationLook.muted(0xFFE6E6E6), CultivationLook.shadow());
		SharpText.draw(graphics, this.f_96547_, powerLine(), null, 11, 248, 154, 0xFFE6E6E6, true);
	}
}
