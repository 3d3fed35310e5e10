/*
 * Serves as the container menu for both fume machines and carries the figures that screens read.
 * The server side builds it from a live block entity, with readout numbers and, for the refinery,
 * a read-only view of six product figures. The client side builds it from a position read off the
 * network buffer, using zeroed data that sync later fills. Every product figure is a long spread
 * over four int slots and rejoined by productFigure, with stored amount and capacity as its high
 * and low halves. Display lines choose translation keys by machine and status code.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.Block;

/**
 * The menu shared by the fume refinery and the fume generator. The refinery also syncs its
 * product stores.
 */
public class FumeMenu extends MachineMenu {
	/** The two machines over this one menu. */
	public static final String REFINERY = "fume_refinery";
	public static final String GENERATOR = "fume_generator";

	/** Six products, each a {@code long} split into four data slots. */
	public static final int PRODUCT_SLOTS = 6 * 4;

	private final String machine;
	private final ContainerData numbers;
	private final ContainerData products;

	/** Opened from the live block. */
	public FumeMenu(MenuType<?> type, String machine, int id, Inventory inventory, MachineBlockEntity entity) {
		this(type, machine, id, inventory, entity.readout(),
				ContainerLevelAccess.m_39289_(entity.m_58904_(), entity.m_58899_()),
				entity.m_58900_().m_60734_(), productsOf(entity));
	}

	/** Opened on the client from the sent position. */
	public FumeMenu(MenuType<?> type, String machine, int id, Inventory inventory,
					FriendlyByteBuf buffer) {
		// The buffer holds only a block position; the machine's block is looked up from the
		// client's own level.
		this(type, machine, id, inventory, buffer.m_130135_());
	}

	/** The client half: a zeroed view the first update fills. */
	private FumeMenu(MenuType<?> type, String machine, int id, Inventory inventory, BlockPos pos) {
		// Thirty number slots, left zero until the server's first update arrives.
		this(type, machine, id, inventory, new SimpleContainerData(30),
				ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
				inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_(), new SimpleContainerData(PRODUCT_SLOTS));
	}

	private FumeMenu(MenuType<?> type, String machine, int id, Inventory inventory,
					 ContainerData numbers, ContainerLevelAccess access, Block block, ContainerData products) {
		// The last argument is true for every machine but the refinery.
		super(type, id, inventory, null, null, NOTHING_TO_SAVE, numbers, access, block, !REFINERY.equals(machine));

		this.machine = machine;
		this.numbers = numbers;

		/*
		 * Only the refinery syncs its product stores.
		 */
		if (REFINERY.equals(machine)) {
			this.products = products;
			m_38884_(products);
		} else {
			this.products = null;
		}
	}

	private static ContainerData productsOf(MachineBlockEntity entity) {
		if (entity instanceof FumeRefineryBlockEntity refinery) {
			// Read-only view: index 13 reads store 13 / 4 = 3, piece 13 % 4 = 1, and writes are
			// ignored.
			return new ContainerData() {
				@Override
				public int m_6413_(int index) {
					return MachineRules.piece(refinery.productFigure(index / 4), index % 4);
				}

				@Override
				public void m_8050_(int index, int value) {
				}

				@Override
				public int m_6499_() {
					return PRODUCT_SLOTS;
				}
			};
		}

		// A non-refinery entity gets blank product data, which the generator constructor then
		// drops.
		return new SimpleContainerData(PRODUCT_SLOTS);
	}

	@Override
	public String machine() {
		return machine;
	}

	public boolean refinery() {
		return products != null;
	}

	@Override
	public String upperUnit() {
		return "forge_energy";
	}

	@Override
	public String lowerUnit() {
		return "progress";
	}

	/** A product's stored amount: the high half of its figure; the low half is its capacity. */
	public long product(int store) {
		return OxygenRules.high(productFigure(store));
	}

	public long productCapacity(int store) {
		return OxygenRules.low(productFigure(store));
	}

	private long productFigure(int store) {
		// Returns 0 for the generator and for stores outside 0 to 5, so product and
		// productCapacity are 0 there.
		if (products == null || store < 0 || store >= 6)
			return 0;

		// Store 2 reads slots 8 to 11, which are joined back into one long.
		int at = store * 4;
		return MachineRules.joined(products.m_6413_(at), products.m_6413_(at + 1), products.m_6413_(at + 2),
				products.m_6413_(at + 3));
	}

	private static Component line(String key, Object... arguments) {
		return Component.m_237110_("fume.teldavo_black_tech." + key, arguments);
	}

	/** A product's bar line: the product's own name first, the usual two figures after. */
	public Component productLine(int store) {
		// The store index must be valid for FumeRules.PRODUCT_NAMES, since this method has no
		// range check of its own.
		return line("bar." + FumeRules.PRODUCT_NAMES[store],
				figure(product(store)), figure(productCapacity(store)));
	}

	@Override
	public Component barLine(String unit, long held, long capacity) {
		// The progress bar is shown with the coal fume key rather than the parent's wording.
		if ("progress".equals(unit))
			return Component.m_237110_("bar.teldavo_black_tech.coal_fume",
					figure(held), figure(capacity));

		return super.barLine(unit, held, capacity);
	}

	@Override
	public String rateUnit(String unit, boolean changing) {
		// A steady (non-changing) rate is always labelled coal_fume.
		return changing ? super.rateUnit(unit, changing) : "coal_fume";
	}

	/** The refining and generating statuses carry two numbers each. */
	@Override
	public Component statusLine() {
		// Slot 24 of the numbers holds the status code.
		int status = numbers.m_6413_(24);
		if (status == 83)
			return Component.m_237110_("status.teldavo_black_tech.refining_fume",
					figure(number(4)), figure(OxygenRules.low(number(5))));

		if (status == 85)
			return Component.m_237110_("status.teldavo_black_tech.fume_to_fe",
					figure(number(4)), figure(OxygenRules.high(number(5))));

		return super.statusLine();
	}

	@Override
	public Component heavenLine() {
		// The refinery shows both halves of number(5), while the generator shows only the low
		// half.
		if (refinery()) {
			return line("line.refinery",
					figure(OxygenRules.high(number(5))),
					figure(OxygenRules.low(number(5))));
		}

		return line("line.generator", figure(OxygenRules.low(number(5))));
	}
}
