/*
 * Draws and runs the machine window. The background pass (m_7286_) paints the plate, one or two
 * fill bars, a pulsing lamp, the redstone, overclock and sides keys, the output ghost and, when
 * open, the side panel. The label pass (m_280003_) writes the bar figures and the status lines,
 * recording shortened lines in `shortened`, and m_88315_ then picks tooltips for whatever is
 * hovered, using that record. Each tick (m_181908_) feeds the bar readings into two
 * RateRules.Readings so bar tooltips can show a rate per second. Clicks on the keys pass an
 * integer id to m_105208_. `panelOpen` stays on this screen only: it hides the bar text and bar
 * tooltips and turns on the face keys and swatches.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.FaceRules;
import com.teldavo.blacktech.content.MachineBlockEntity;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.OverclockRules;
import com.teldavo.blacktech.content.RateRules;
import com.teldavo.blacktech.content.SoundRules;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Geometry constants are either offsets added to f_97735_ and f_97736_, or pixel coordinates on
 * the plate texture.
 */
public class MachineScreen extends AbstractContainerScreen<MachineMenu> {
	public static final int WIDTH = 176;
	public static final int HEIGHT = 166;
	/**
	 * Passed as both texture width and height in every blit, so every U and V below is a pixel
	 * position on a 256-pixel square sheet.
	 */
	public static final int SHEET = 256;
	public static final int BAR_X = 8;
	public static final int BAR_WIDTH = 140;
	public static final int BAR_HEIGHT = 12;

	public static final int UPPER_BAR_Y = 18;
	public static final int LOWER_BAR_Y = 33;
	public static final int STATUS_Y = 50;
	/**
	 * With a single bar, the status lines move up to 35, into the space the lower bar at 33 would
	 * use.
	 */
	public static final int STATUS_Y_ONE_BAR = 35;
	public static final int HEAVEN_LINE_GAP = 10;

	public static final int FILL_U = 0;
	/**
	 * Fill strips are stacked 14 pixels apart: a 12-pixel bar plus a 2-pixel gap. fillV picks one
	 * strip by unit.
	 */
	public static final int SE_FILL_V = 168;
	public static final int FE_FILL_V = 182;
	public static final int FUEL_FILL_V = 196;
	public static final int PROGRESS_FILL_V = 210;
	public static final int ISE_FILL_V = 224;
	public static final int FLUID_FILL_V = 238;
	public static final int LAMP_X = 145;
	public static final int LAMP_Y = 5;
	public static final int LAMP_SIZE = 7;
	public static final int LAMP_U = 176;
	public static final int LAMP_V = 0;
	public static final int LAMP_STEPS = 5;
	/**
	 * Lamp frames sit LAMP_SIZE + 1 = 8 pixels apart across from LAMP_U. Frame 0 is drawn when
	 * idle, and LAMP_PULSE reaches frame 4. The gold lamp uses the row at V 8.
	 */
	public static final int GOLD_LAMP_V = 8;

	public static final int REDSTONE_X = 136;
	public static final int REDSTONE_Y = 68;
	public static final int REDSTONE_SIZE = 12;
	public static final int REDSTONE_U = 176;
	/**
	 * Each redstone mode has its own icon, 13 pixels apart horizontally. The hovered version is on
	 * the row 13 pixels below.
	 */
	public static final int REDSTONE_V = 16;
	public static final int SIDES_X = 121;
	public static final int SIDES_Y = 68;
	public static final int SIDES_SIZE = 12;
	public static final int SIDES_U = 176;
	/**
	 * Four frames 13 apart: closed, open, closed hovered, open hovered. The frame index is built
	 * in m_7286_.
	 */
	public static final int SIDES_V = 106;

	public static final int OVERCLOCK_X = 106;
	public static final int OVERCLOCK_Y = 68;
	public static final int OVERCLOCK_SIZE = 12;
	public static final int OVERCLOCK_BAR = 2;
	public static final int OVERCLOCK_GAP = 1;
	public static final int OVERCLOCK_RISE = 2;
	/**
	 * Overclock bars are 2 wide with 1-pixel gaps. The first bar is 2 tall and each next bar is 2
	 * taller.
	 */
	public static final int OVERCLOCK_FIRST = 2;
	private static final int OVERCLOCK_LIT = 0xFF8EDDD3;
	private static final int OVERCLOCK_HOT = 0xFFD8FFF8;
	private static final int OVERCLOCK_DARK = 0xFF2C3A38;
	private static final int OVERCLOCK_DIM = 0xFF56645F;
	private static final int OVERCLOCK_DIM_HOT = 0xFF74847E;

	public static final int PANEL_X = 8;
	public static final int PANEL_Y = 17;
	public static final int PANEL_WIDTH = 140;
	public static final int PANEL_HEIGHT = 43;
	public static final int PANEL_U = 176;
	public static final int PANEL_V = 42;
	public static final int PANEL_PATCH = 12;
	/**
	 * The panel card is stretched by m_280260_ from a 12-pixel patch at (176, 42), with a slice
	 * width of 4.
	 */
	public static final int PANEL_SLICE = 4;
	public static final int FACE_SIZE = 12;
	public static final int FACE_PITCH = 13;
	public static final int FACE_U = 176;
	public static final int FACE_V = 56;
	public static final int LETTER_U = 176;
	public static final int LETTER_V = 84;
	public static final int LETTER_SIZE = 5;
	public static final int LETTER_PITCH = 6;
	public static final int KIND_U = 176;
	public static final int KIND_V = 92;
	public static final int KIND_SIZE = 12;
	public static final int[] GRID_X = {26, 90};
	public static final int GRID_Y = 23;
	public static final int[] KIND_X = {12, 76};
	public static final int KIND_Y = 23;
	public static final int[] FACE_COLUMN = {0, 0, 1, 1, 2, 2};
	/**
	 * Both arrays are indexed by face data value and lay the keys out in three columns by two
	 * rows. Faces 1, 2 and 5 form the top row and faces 0, 3 and 4 the bottom row, which matches
	 * the order of SWATCH_FACES.
	 */
	public static final int[] FACE_ROW = {1, 0, 0, 1, 1, 0};

	public static final int SWATCH_Y = 50;
	public static final int SWATCH_SIZE = 5;
	public static final int SWATCH_PITCH = 6;
	public static final int SWATCH_GAP = 2;
	public static final int[] SWATCH_X = {26, 90};
	/**
	 * Each row's kind sign sits 7 pixels left of that row's first swatch.
	 */
	public static final int[] SWATCH_SIGN_X = {19, 83};
	// Direction data values, in the order the swatches are drawn.
	public static final int[] SWATCH_FACES = {1, 2, 5, 0, 3, 4};
	/**
	 * Swatch row 0 shows kind 1 and row 1 shows kind 2. A swatch index is row * 6 + place, so it
	 * runs from 0 to 11, and sign draws the kind-2 row with its gas shape.
	 */
	public static final int[] SWATCH_KINDS = {1, 2};
	public static final int TILE_X = 156;
	public static final int TILE_Y = 1;
	public static final int TILE_SIZE = 16;
	// Translucent white laid over the ghosted output.
	private static final int GHOST_VEIL = 0x30FFFFFF;
	/**
	 * A rise and fall over 8 steps of 140 ms, so one full lamp pulse takes 1120 ms.
	 */
	private static final int[] LAMP_PULSE = {1, 2, 3, 4, 4, 3, 2, 1};
	private static final long LAMP_STEP_MILLIS = 140L;
	private static final int SLOT_WELL = 18;
	private static final int TITLE_ROOM = 133;

	private final ResourceLocation plate;
	/**
	 * Cleared at the start of every label pass and filled by fit. m_88315_ queries it afterwards,
	 * so hover lookups only find lines drawn in the current frame.
	 */
	private final SharpText.Shortened shortened = new SharpText.Shortened();
	/**
	 * One rate buffer per bar, fed every tick. The lower one is only fed while bars() is above 1.
	 */
	private final RateRules.Readings upperReadings = new RateRules.Readings();
	private final RateRules.Readings lowerReadings = new RateRules.Readings();

	/**
	 * Built once from slot 0 on the first m_7856_ call where a slot exists, and re-read every tick
	 * afterwards. It stays null for menus without a slot, and the tooltip and ghost calls receive
	 * it as it is.
	 */
	private SlotHints.Taken slotTakes;
	/**
	 * Keeps the opening click to one play, even if m_7856_ runs again.
	 */
	private boolean clicked;
	private boolean panelOpen;

	public MachineScreen(MachineMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);

		// The plate texture is chosen by machine name: textures/gui/<machine>.png in the mod
		// namespace.
		this.plate = new ResourceLocation("teldavo_black_tech", "textures/gui/" + menu.machine() + ".png");
		this.f_97726_ = WIDTH;
		this.f_97727_ = HEIGHT;
		// 72 is the y that m_280003_ uses for the inventory label.
		this.f_97731_ = 72;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();

		// Slot 0 is only read when hasSlot() is true, so menus without a slot never index the slot
		// list here.
		if (this.slotTakes == null && this.f_97732_.hasSlot()) {
			this.slotTakes = SlotHints.of(this.f_97732_.f_38839_.get(0));
		}
		if (!this.clicked) {
			this.clicked = true;
			click(1.0F);
		}
	}

	@Override
	public void m_7861_() {
		super.m_7861_();
		// The closing click uses a lower pitch (0.8) than the opening one (1.0).
		click(0.8F);
	}

	@Override
	protected void m_181908_() {
		super.m_181908_();

		if (this.slotTakes != null) {
			this.slotTakes.read(this.f_97732_.f_38839_.get(0), SlotHints.until());
		}
		// Readings keep being added while the panel is open, so the rate is already current when
		// the panel closes.
		this.upperReadings.add(this.f_97732_.barReading(this.f_97732_.upperUnit(), this.f_97732_.upper()));
		if (this.f_97732_.bars() > 1) {
			this.lowerReadings.add(this.f_97732_.barReading(this.f_97732_.lowerUnit(), this.f_97732_.lower()));
		}
	}

	private static void click(float pitch) {
		// When the sound is not registered, clicks are simply silent.
		if (!BlackTechSounds.WINDOW_CLICK.isPresent()) {
			return;
		}
		// m_119755_ takes the pitch, then the volume, which is fixed at 0.6 for every window
		// click.
		Minecraft.m_91087_().m_91106_().m_120367_(
				SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6F));
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Order matters here: the background, then super's contents, then the slot tooltip, and
		// only then the custom tooltips, so they draw on top of everything else.
		m_280273_(graphics);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		m_280072_(graphics, mouseX, mouseY);

		// Text drawn shortened shows its whole line when hovered.
		Component whole = this.shortened.under(mouseX - this.f_97735_, mouseY - this.f_97736_);
		// Skipped while a slot is hovered, so the shortened-line tooltip never stacks on an item
		// tooltip.
		if (whole != null && this.f_97734_ == null) {
			graphics.m_280557_(this.f_96547_, whole, mouseX, mouseY);
		}

		// Over the input slot: why the carried stack is refused, otherwise what the slot takes.
		if (this.f_97732_.hasSlot() && this.f_97734_ == this.f_97732_.f_38839_.get(0)) {
			// An empty carried stack gives no refusal, so the slot hint from SlotHints is shown
			// instead.
			Component refused = this.f_97732_.m_142621_().m_41619_() ? null : this.f_97732_.refusal(this.f_97732_.m_142621_());
			Component takes = refused != null ? refused : SlotHints.tooltip(this.slotTakes, this.f_97734_);
			if (takes != null) {
				graphics.m_280557_(this.f_96547_, takes, mouseX, mouseY);
			}
		}
		// While the panel is open it covers the bars, so no bar tooltip is offered. The other
		// hover checks below still run.
		if (this.panelOpen && this.f_97732_.hasSides()) {
		} else if (m_6774_(BAR_X, UPPER_BAR_Y, BAR_WIDTH, BAR_HEIGHT, mouseX, mouseY)) {
			graphics.m_280245_(this.f_96547_, SharpText.lines(this.f_96547_, this.f_97732_.barLines(
					this.f_97732_.upperUnit(), this.f_97732_.upper(), this.f_97732_.upperCapacity(),
					this.upperReadings.perSecond(), true)), mouseX, mouseY);
		} else if (this.f_97732_.bars() > 1 && m_6774_(BAR_X, LOWER_BAR_Y, BAR_WIDTH, BAR_HEIGHT, mouseX, mouseY)) {
			graphics.m_280245_(this.f_96547_, SharpText.lines(this.f_96547_, this.f_97732_.barLines(
					this.f_97732_.lowerUnit(), this.f_97732_.lower(), this.f_97732_.lowerCapacity(),
					this.lowerReadings.perSecond(), false)), mouseX, mouseY);
		}
		if (overRedstone(mouseX, mouseY)) {
			graphics.m_280666_(this.f_96547_, this.f_97732_.redstoneLines(), mouseX, mouseY);
		}
		if (overOverclock(mouseX, mouseY)) {
			graphics.m_280666_(this.f_96547_, this.f_97732_.overclockLines(), mouseX, mouseY);
		}
		if (overSides(mouseX, mouseY)) {
			graphics.m_280666_(this.f_96547_, this.f_97732_.sidesLines(this.panelOpen), mouseX, mouseY);
		}
		// keyUnder and swatchUnder return -1 unless the panel is open, so these tooltips appear
		// only on the panel.
		int key = keyUnder(mouseX, mouseY);
		if (key >= 0) {
			graphics.m_280666_(this.f_96547_,
					this.f_97732_.faceLines(MachineMenu.faceButtonKind(key), MachineMenu.faceButtonFace(key)), mouseX, mouseY);
		}
		int swatch = swatchUnder(mouseX, mouseY);
		if (swatch >= 0) {
			// Splits the swatch index back into a kind and a face. For example, swatch 8 gives
			// SWATCH_KINDS[1] = 2 and SWATCH_FACES[2] = 5.
			graphics.m_280666_(this.f_96547_, this.f_97732_.shownLines(SWATCH_KINDS[swatch / SWATCH_FACES.length],
					SWATCH_FACES[swatch % SWATCH_FACES.length], swatchShow(machineHere(), swatch)), mouseX, mouseY);
		}
		if (m_6774_(TILE_X, TILE_Y, TILE_SIZE, TILE_SIZE, mouseX, mouseY)) {
			List<Component> recipes = this.f_97732_.recipeLines();
			// A null or empty recipe list shows no tooltip.
			if (recipes != null && !recipes.isEmpty()) {
				graphics.m_280666_(this.f_96547_, recipes, mouseX, mouseY);
			}
		}
	}

	private boolean overRedstone(double mouseX, double mouseY) {
		return m_6774_(REDSTONE_X, REDSTONE_Y, REDSTONE_SIZE, REDSTONE_SIZE, mouseX, mouseY);
	}

	private boolean overOverclock(double mouseX, double mouseY) {
		// When the machine cannot be overclocked, this is false everywhere, so the tooltip, the
		// click and the hover colour all ignore the key.
		return this.f_97732_.overclockable() && m_6774_(OVERCLOCK_X, OVERCLOCK_Y, OVERCLOCK_SIZE, OVERCLOCK_SIZE, mouseX, mouseY);
	}

	private boolean overSides(double mouseX, double mouseY) {
		return this.f_97732_.hasSides() && m_6774_(SIDES_X, SIDES_Y, SIDES_SIZE, SIDES_SIZE, mouseX, mouseY);
	}

	// Face keys sit in a grid of three columns and two rows per kind, relative to the window corner.
	static int keyX(int kind, int face) { return GRID_X[kind] + FACE_COLUMN[face] * FACE_PITCH; }
	/**
	 * Example: kind 1, face 5 gives x = 90 + 2 * 13 = 116 and y = 23 + 0 * 13 = 23.
	 */
	static int keyY(int face) { return GRID_Y + FACE_ROW[face] * FACE_PITCH; }

	private int keyUnder(double mouseX, double mouseY) {
		if (!this.panelOpen || !this.f_97732_.hasSides()) {
			return -1;
		}
		// Kinds are checked in order 0 then 1, and faces 0 to 5. The first key hit wins, and kinds
		// without sides have no keys to hit.
		for (int kind = 0; kind < 2; kind++) {
			if (!this.f_97732_.hasSides(kind)) {
				continue;
			}
			for (int face = 0; face < 6; face++) {
				if (m_6774_(keyX(kind, face), keyY(face), FACE_SIZE, FACE_SIZE, mouseX, mouseY)) {
					return MachineMenu.faceButton(kind, face);
				}
			}
		}
		return -1;
	}

	// The machine block entity at the menu's position, or null when there is none.
	private MachineBlockEntity machineHere() {
		// Returns null when there is no position, no client or no level, or when the block entity
		// there is not a MachineBlockEntity. Each caller copes with null: swatchShow returns 0,
		// swatches returns false and keyShow skips the union.
		BlockPos pos = this.f_97732_.pos();
		return pos == null || this.f_96541_ == null || this.f_96541_.f_91073_ == null
				? null : this.f_96541_.f_91073_.m_7702_(pos) instanceof MachineBlockEntity machine ? machine : null;
	}

	// A key washes in the colour of its mode; for kind 1 it also takes what the block shows for kind 3 on that face.
	private int keyShow(MachineBlockEntity machine, int kind, int face) {
		int show = FaceRules.fromMode(this.f_97732_.sideMode(kind, face));
		if (kind == 1 && machine != null) {
			show = FaceRules.union(show, machine.faceShows(3, Direction.m_122376_(face)));
		}
		return show;
	}

	// Swatches show what the block currently shows on each face, with a gap after the first three.
	static int swatchX(int row, int place) { return SWATCH_X[row] + place * SWATCH_PITCH + (place >= SWATCH_FACES.length / 2 ? SWATCH_GAP : 0); }

	private static boolean swatches(MachineBlockEntity machine, int row) {
		// A swatch row appears only when the block entity is loaded and handles that row's kind.
		return machine != null && machine.handles(SWATCH_KINDS[row]);
	}

	private static int swatchShow(MachineBlockEntity machine, int swatch) {
		// With no block entity, every swatch shows 0.
		return machine == null ? 0 : machine.faceShows(SWATCH_KINDS[swatch / SWATCH_FACES.length], Direction.m_122376_(SWATCH_FACES[swatch % SWATCH_FACES.length]));
	}

	private int swatchUnder(double mouseX, double mouseY) {
		if (!this.panelOpen || !this.f_97732_.hasSides()) {
			return -1;
		}
		MachineBlockEntity machine = machineHere();
		// Uses the same skip rule as panel, so hidden rows cannot be hovered.
		for (int row = 0; row < SWATCH_KINDS.length; row++) {
			if (!swatches(machine, row)) {
				continue;
			}
			for (int place = 0; place < SWATCH_FACES.length; place++) {
				if (m_6774_(swatchX(row, place), SWATCH_Y, SWATCH_SIZE, SWATCH_SIZE, mouseX, mouseY)) {
					// Encodes the hit as row * 6 + place, which is the index that m_88315_
					// decodes.
					return row * SWATCH_FACES.length + place;
				}
			}
		}
		return -1;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Only the left button acts. Checks run in a fixed priority: redstone sends id 0,
		// overclock sends -1, the sides key only toggles, and face keys send their faceButton id.
		// Anything else goes to super.
		if (button == 0 && overRedstone(mouseX, mouseY) && this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
			this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
			click(1.2F);
			return true;
		}
		if (button == 0 && overOverclock(mouseX, mouseY) && this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
			this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, -1);
			click(1.3F);
			return true;
		}
		// Toggling the panel sends nothing and only changes this screen.
		if (button == 0 && overSides(mouseX, mouseY)) {
			this.panelOpen = !this.panelOpen;
			click(this.panelOpen ? 1.1F : 0.9F);
			return true;
		}
		// keyUnder is worked out for any button, but a key only acts on button 0.
		int key = keyUnder(mouseX, mouseY);
		if (button == 0 && key >= 0 && this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
			this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, key);
			click(1.2F);
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		// The plate blit is handed to CultivationLook.window as a callback rather than drawn here
		// directly.
		CultivationLook.window(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_, () ->
				graphics.m_280163_(this.plate, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, SHEET, SHEET));

		// Only the matter decompiler animates its flow.
		if ("matter_decompiler".equals(this.f_97732_.machine())) {
			// lowerCapacity is clamped before the int cast so it cannot wrap. For example,
			// 3,000,000,000 becomes 2,147,483,647.
			MatterLook.flow(graphics, this.f_97735_, this.f_97736_, FlowRules.DECOMPILER, FlowRules.DECOMPILER.length,
					SoundRules.working(this.f_97732_.status()), FlowRules.period(
							(int) Math.min(Integer.MAX_VALUE, this.f_97732_.lowerCapacity())), true);
		}
		// Wells are drawn before the bars so the bar fills lie over them.
		if (CultivationLook.kit()) wells(graphics);

		bar(graphics, UPPER_BAR_Y, this.f_97732_.upperUnit(), this.f_97732_.upper(), this.f_97732_.upperCapacity());
		if (this.f_97732_.bars() > 1) {
			bar(graphics, LOWER_BAR_Y, this.f_97732_.lowerUnit(), this.f_97732_.lower(), this.f_97732_.lowerCapacity());
		}

		// The frame comes from the clock in milliseconds. For example, at 1000 ms: 1000 / 140 = 7,
		// 7 % 8 = 7, LAMP_PULSE[7] = 1, so U = 176 + 8 = 184. When the machine is not working the
		// frame is 0, at U 176.
		int step = SoundRules.working(this.f_97732_.status()) ? LAMP_PULSE[(int) ((Util.m_137550_() / LAMP_STEP_MILLIS) % LAMP_PULSE.length)] : 0;
		if (this.f_97732_.lampGold()) {
			graphics.m_280163_(this.plate, this.f_97735_ + LAMP_X, this.f_97736_ + LAMP_Y, LAMP_U + step * (LAMP_SIZE + 1), GOLD_LAMP_V, LAMP_SIZE, LAMP_SIZE, SHEET, SHEET);
		} else {
			graphics.m_280163_(this.plate, this.f_97735_ + LAMP_X, this.f_97736_ + LAMP_Y, LAMP_U + step * (LAMP_SIZE + 1), LAMP_V, LAMP_SIZE, LAMP_SIZE, SHEET, SHEET);
		}

		// The mode moves U by 13 per mode and hovering moves V down by 13. For example, mode 2
		// while hovered draws from (202, 29).
		int lit = overRedstone(mouseX, mouseY) ? REDSTONE_SIZE + 1 : 0;
		graphics.m_280163_(this.plate, this.f_97735_ + REDSTONE_X, this.f_97736_ + REDSTONE_Y,
				REDSTONE_U + this.f_97732_.redstoneMode() * (REDSTONE_SIZE + 1), REDSTONE_V + lit, REDSTONE_SIZE, REDSTONE_SIZE, SHEET, SHEET);

		if (this.f_97732_.overclockable()) {
			overclockKey(graphics, overOverclock(mouseX, mouseY));
		}
		ghost(graphics);
		// Ghost of what the input slot takes.
		if (this.f_97732_.hasSlot()) {
			SlotHints.ghost(graphics, this.slotTakes, this.f_97732_.f_38839_.get(0), this.f_97735_, this.f_97736_);
		}

		if (this.f_97732_.hasSides()) {
			// Frame index 0 to 3. For example, open and hovered gives 1 + 2 = 3, so U = 176 + 39 =
			// 215.
			int face = (this.panelOpen ? 1 : 0) + (overSides(mouseX, mouseY) ? 2 : 0);
			graphics.m_280163_(this.plate, this.f_97735_ + SIDES_X, this.f_97736_ + SIDES_Y, SIDES_U + face * (SIDES_SIZE + 1), SIDES_V, SIDES_SIZE, SIDES_SIZE, SHEET, SHEET);
			if (this.panelOpen) {
				panel(graphics, mouseX, mouseY);
			}
		}
	}

	// Wells behind the slots, bars, lamp and buttons, drawn only with the cultivation kit.
	private void wells(GuiGraphics graphics) {
		// Slots for which m_6659_ is false get no well.
		for (Slot slot : this.f_97732_.f_38839_) {
			if (slot.m_6659_()) {
				CultivationLook.slot(graphics, this.f_97735_ + slot.f_40220_ - 1, this.f_97736_ + slot.f_40221_ - 1, SLOT_WELL, SLOT_WELL);
			}
		}
		// Each well is one pixel larger than its widget on every side.
		CultivationLook.slot(graphics, this.f_97735_ + BAR_X - 1, this.f_97736_ + UPPER_BAR_Y - 1, BAR_WIDTH + 2, BAR_HEIGHT + 2);
		if (this.f_97732_.bars() > 1) {
			CultivationLook.slot(graphics, this.f_97735_ + BAR_X - 1, this.f_97736_ + LOWER_BAR_Y - 1, BAR_WIDTH + 2, BAR_HEIGHT + 2);
		}
		CultivationLook.slot(graphics, this.f_97735_ + LAMP_X - 1, this.f_97736_ + LAMP_Y - 1, LAMP_SIZE + 2, LAMP_SIZE + 2);
		CultivationLook.slot(graphics, this.f_97735_ + REDSTONE_X - 1, this.f_97736_ + REDSTONE_Y - 1, REDSTONE_SIZE + 2, REDSTONE_SIZE + 2);
		if (this.f_97732_.hasSides()) CultivationLook.slot(graphics, this.f_97735_ + SIDES_X - 1, this.f_97736_ + SIDES_Y - 1, SIDES_SIZE + 2, SIDES_SIZE + 2);
		if (this.f_97732_.overclockable()) CultivationLook.slot(graphics, this.f_97735_ + OVERCLOCK_X - 1, this.f_97736_ + OVERCLOCK_Y - 1, OVERCLOCK_SIZE + 2, OVERCLOCK_SIZE + 2);
		// Copies the plate's own pixels at (156, 1) back over the recipe tile after the wells.
		graphics.m_280163_(this.plate, this.f_97735_ + TILE_X, this.f_97736_ + TILE_Y, 156, 1, TILE_SIZE, TILE_SIZE, SHEET, SHEET);
	}

	// One rising bar per overclock step, lit up to the current step.
	private void overclockKey(GuiGraphics graphics, boolean hot) {
		int x = this.f_97735_ + OVERCLOCK_X;
		int y = this.f_97736_ + OVERCLOCK_Y;
		graphics.m_280509_(x, y, x + OVERCLOCK_SIZE, y + OVERCLOCK_SIZE, OVERCLOCK_DARK);
		int step = this.f_97732_.overclockStep();
		int bars = OverclockRules.steps() - 1;
		// Bars are centred in the key. If steps() returned 4, there would be 3 bars spanning 3 * 2
		// + 2 * 1 = 8 pixels, so left = x + 2, with heights 2, 4 and 6 standing on floor = y + 10.
		int left = x + (OVERCLOCK_SIZE - (bars * OVERCLOCK_BAR + (bars - 1) * OVERCLOCK_GAP)) / 2;
		int floor = y + OVERCLOCK_SIZE - OVERCLOCK_FIRST;
		for (int i = 0; i < bars; i++) {
			int height = OVERCLOCK_FIRST + i * OVERCLOCK_RISE;
			int at = left + i * (OVERCLOCK_BAR + OVERCLOCK_GAP);
			// Bars below the current step are lit, so step 0 lights none. Hovering swaps in the
			// brighter colour of each pair.
			int colour = i < step ? (hot ? OVERCLOCK_HOT : OVERCLOCK_LIT) : (hot ? OVERCLOCK_DIM_HOT : OVERCLOCK_DIM);
			graphics.m_280509_(at, floor - height, at + OVERCLOCK_BAR, floor, colour);
		}
	}

	// While the output slot is empty, the output the machine would make is drawn there under a veil.
	private void ghost(GuiGraphics graphics) {
		// Slot 1 is the output slot. The ghost only appears while the menu has an output and that
		// slot holds nothing.
		if (!this.f_97732_.hasOutput() || this.f_97732_.f_38839_.get(1).m_6657_()) {
			return;
		}
		ItemStack part = this.f_97732_.ghost();
		if (part == null || part.m_41619_()) {
			return;
		}
		// The output slot sits at the fixed offset (152, 51) in the window, and the veil covers
		// its 16 by 16 item area.
		int x = this.f_97735_ + 152;
		int y = this.f_97736_ + 51;
		graphics.m_280203_(part, x, y);
		// The veil is drawn after the item so it tints the ghost.
		graphics.m_285944_(RenderType.m_285811_(), x, y, x + 16, y + 16, GHOST_VEIL);
	}

	// The side panel: a key per face for each kind, then the swatches of what the block shows.
	private void panel(GuiGraphics graphics, int mouseX, int mouseY) {
		CultivationLook.card(graphics, this.f_97735_ + PANEL_X, this.f_97736_ + PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT, () ->
				graphics.m_280260_(this.plate, this.f_97735_ + PANEL_X, this.f_97736_ + PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT,
						PANEL_SLICE, PANEL_PATCH, PANEL_PATCH, PANEL_U, PANEL_V));
		// Hover is worked out once for the whole panel rather than for each key.
		int under = keyUnder(mouseX, mouseY);
		MachineBlockEntity machine = machineHere();
		for (int kind = 0; kind < 2; kind++) {
			if (!this.f_97732_.hasSides(kind)) {
				continue;
			}
			graphics.m_280163_(this.plate, this.f_97735_ + KIND_X[kind], this.f_97736_ + KIND_Y, KIND_U + kind * (KIND_SIZE + 1), KIND_V, KIND_SIZE, KIND_SIZE, SHEET, SHEET);
			for (int face = 0; face < 6; face++) {
				int x = this.f_97735_ + keyX(kind, face);
				int y = this.f_97736_ + keyY(face);
				// The column is the side mode, plus 3 when hovered, and the row is the kind. For
				// example, mode 1 hovered on kind 1 draws from U 176 + 4 * 13 = 228, V 56 + 13 =
				// 69.
				int column = this.f_97732_.sideMode(kind, face) + (under == MachineMenu.faceButton(kind, face) ? 3 : 0);
				graphics.m_280163_(this.plate, x, y, FACE_U + column * FACE_PITCH, FACE_V + kind * FACE_PITCH, FACE_SIZE, FACE_SIZE, SHEET, SHEET);
				// The wash goes between the key base and its face letter, so the letter is drawn
				// over it.
				wash(graphics, x, y, keyShow(machine, kind, face));
				// Face letters are 6 pixels apart, indexed by face data value.
				graphics.m_280163_(this.plate, x + 1, y + 1, LETTER_U + face * LETTER_PITCH, LETTER_V, LETTER_SIZE, LETTER_SIZE, SHEET, SHEET);
			}
		}
		for (int row = 0; row < SWATCH_KINDS.length; row++) {
			if (!swatches(machine, row)) {
				continue;
			}
			sign(graphics, this.f_97735_ + SWATCH_SIGN_X[row], this.f_97736_ + SWATCH_Y, SWATCH_KINDS[row] == 2);
			for (int place = 0; place < SWATCH_FACES.length; place++) {
				// Example: on row 0, place 2 is at 26 + 12 = 38 and place 3 at 26 + 18 + 2 = 46,
				// so the gap adds 2 pixels after the third swatch.
				int x = this.f_97735_ + swatchX(row, place);
				int y = this.f_97736_ + SWATCH_Y;
				// Swatches are fully opaque (alpha 255), unlike the key wash at 112.
				graphics.m_280509_(x, y, x + SWATCH_SIZE, y + SWATCH_SIZE, FaceRules.argb(swatchShow(machine, row * SWATCH_FACES.length + place), 255));
			}
		}
	}

	// Translucent fill over a key in the colour of what it shows.
	static void wash(GuiGraphics graphics, int x, int y, int show) {
		// KIND_SIZE equals FACE_SIZE (12), so the wash covers the whole key.
		graphics.m_280509_(x, y, x + KIND_SIZE, y + KIND_SIZE, FaceRules.argb(show, 112));
	}

	// A small pixel sign naming the kind of a swatch row.
	private static void sign(GuiGraphics graphics, int x, int y, boolean gas) {
		int ink = CultivationLook.ink(0xFFE6E6E6);
		// Each pair is {x offset, width} for a one-pixel-high row. The gas sign has 3 rows and is
		// shifted down by 1; the other sign has 5 rows.
		int[][] gasRows = {{1, 2}, {0, 5}, {0, 5}};
		int[][] otherRows = {{2, 1}, {1, 3}, {0, 5}, {0, 5}, {1, 3}};
		int[][] rows = gas ? gasRows : otherRows;
		y += gas ? 1 : 0;
		for (int i = 0; i < rows.length; i++) {
			graphics.m_280509_(x + rows[i][0], y + i, x + rows[i][0] + rows[i][1], y + i + 1, ink);
		}
	}

	private void bar(GuiGraphics graphics, int y, String unit, long held, long capacity) {
		// barFill scales the amount to BAR_WIDTH. A result of zero or less draws nothing, and
		// otherwise the strip is cut from its left edge to that width.
		int fill = this.f_97732_.barFill(unit, held, capacity, BAR_WIDTH);
		if (fill <= 0) {
			return;
		}
		graphics.m_280163_(this.plate, this.f_97735_ + BAR_X, this.f_97736_ + y, FILL_U, fillV(unit), fill, BAR_HEIGHT, SHEET, SHEET);
	}

	static int fillV(String unit) {
		if ("spiritual_energy".equals(unit)) return SE_FILL_V;
		if ("fuel".equals(unit)) return FUEL_FILL_V;
		if ("progress".equals(unit)) return PROGRESS_FILL_V;
		if ("immortal_spiritual_energy".equals(unit)) return ISE_FILL_V;
		if ("fluid".equals(unit)) return FLUID_FILL_V;
		// Any unit not listed here uses the FE strip.
		return FE_FILL_V;
	}

	@Override
	protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
		// Must happen before any fit call, so the hover lookup in m_88315_ only matches this
		// frame's lines.
		this.shortened.clear();
		Font look = CultivationLook.font(this.f_96547_);
		CultivationLook.title(graphics, look, this.f_96539_, this.f_97728_, this.f_97729_, TITLE_ROOM, 0xFFE6E6E6);
		if (this.f_97732_.showsInventory()) {
			graphics.m_280614_(look, this.f_169604_, this.f_97730_, this.f_97731_,
					CultivationLook.muted(0xFFE6E6E6), false);
		}
		// The open side panel covers the bars and status lines.
		if (this.panelOpen && this.f_97732_.hasSides()) {
			return;
		}
		// Figures go 11 pixels in and 2 down on each bar, within 134 pixels. They are drawn with
		// SharpText.draw and not recorded, so they give no hover tooltip.
		figures(graphics, () -> this.f_97732_.barLine(this.f_97732_.upperUnit(), this.f_97732_.upper(), this.f_97732_.upperCapacity()), 11, UPPER_BAR_Y + 2, BAR_WIDTH - 6);
		if (this.f_97732_.bars() > 1) {
			figures(graphics, () -> this.f_97732_.barLine(this.f_97732_.lowerUnit(), this.f_97732_.lower(), this.f_97732_.lowerCapacity()), 11, LOWER_BAR_Y + 2, BAR_WIDTH - 6);
		}

		// Status lines get less room when an output, or a slot beside a single bar, sits next to them.
		int statusY = this.f_97732_.bars() > 1 ? STATUS_Y : STATUS_Y_ONE_BAR;
		// Example: an output, or a slot with only one bar, gives 140 pixels; any other layout
		// gives 160.
		int room = this.f_97732_.hasOutput() ? BAR_WIDTH
				: this.f_97732_.hasSlot() && this.f_97732_.bars() < 2 ? BAR_WIDTH : 160;
		fit(graphics, this.f_97732_.statusLine(), this.f_97732_::statusLine, BAR_X, statusY, room);
		// The second line: heaven and grade lines, or the lag line when neither is shown.
		Component heaven = this.f_97732_.heavenLine();
		// Heaven and grade share the same y, so when both exist the grade line is drawn after the
		// heaven line on that spot.
		if (heaven != null) fit(graphics, heaven, this.f_97732_::heavenLine, BAR_X, statusY + HEAVEN_LINE_GAP, room);
		Component grade = this.f_97732_.gradeLine();
		if (grade != null) fit(graphics, grade, this.f_97732_::gradeLine, BAR_X, statusY + HEAVEN_LINE_GAP, room);
		Component lag = this.f_97732_.lagLine();
		if (lag != null && heaven == null && grade == null) fit(graphics, lag, this.f_97732_::lagLine, BAR_X, statusY + HEAVEN_LINE_GAP, room);
	}

	// Draws a line shortened to its room, remembering its whole text for hovering.
	private void fit(GuiGraphics graphics, Component whole, Supplier<Component> line, int x, int y, int room) {
		// The whole text is recorded for hover, and the shortened form is only built through
		// MachineMenu.shortly when needed. Colour and shadow come from CultivationLook.
		this.shortened.draw(graphics, CultivationLook.font(this.f_96547_), whole, () -> MachineMenu.shortly(line), x, y, room, CultivationLook.ink(0xFFE6E6E6), CultivationLook.shadow());
	}

	private void figures(GuiGraphics graphics, Supplier<Component> line, int x, int y, int room) {
		// Uses the plain font and a fixed colour, not CultivationLook.font and ink as fit does.
		SharpText.draw(graphics, this.f_96547_, line.get(), () -> MachineMenu.shortly(line), x, y, room, 0xFFE6E6E6, true);
	}
}
