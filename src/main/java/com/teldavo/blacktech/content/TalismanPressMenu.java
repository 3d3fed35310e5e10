/*
 * Container screen for the press, with two item slots: the master slot and the output slot. The
 * server constructor wires in the machine's live handlers, its change callback and its readout.
 * The client constructor reads a block position, looks the press up in the client level, falls
 * back to nothing() when it is absent, and holds a data array sized READOUT_COUNT.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraftforge.items.IItemHandler;

/**
 * 符箓压印机面板 ({@link TalismanPressBlockEntity})。槽位就两格: 真符母架 + 成品出口
 * (料**不从这里喂**, 喂口 {@code TalismanPressBlockEntity#interact})。
 */
public class TalismanPressMenu extends GeneratorMenu {
	/** 服务端, 直接用机器的槽位与读数。 */
	public TalismanPressMenu(int id, Inventory inventory, TalismanPressBlockEntity machine) {
		super(BlackTechGenerators.TALISMAN_PRESS_MENU.get(), id, inventory, machine.master(), machine.output(),
				machine::m_6596_, machine.readout(),
				ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()), machine.m_58900_().m_60734_());
	}

	/** 客户端, 从数据包读方块坐标。 */
	public TalismanPressMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
		// The opening packet must start with the block position, because this constructor reads it
		// first.
		this(id, inventory, buffer.m_130135_());
	}

	private TalismanPressMenu(int id, Inventory inventory, BlockPos pos) {
		super(BlackTechGenerators.TALISMAN_PRESS_MENU.get(), id, inventory,
				slotAt(inventory, pos, false), slotAt(inventory, pos, true), NOTHING_TO_SAVE,
				new SimpleContainerData(TalismanPressRules.READOUT_COUNT),
				ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
				inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
	}

	/**
	 * below selects the output handler and otherwise the master handler. Any other block entity at
	 * the position yields nothing().
	 */
	private static IItemHandler slotAt(Inventory inventory, BlockPos pos, boolean below) {
		var entity = inventory.f_35978_.m_9236_().m_7702_(pos);
		if (entity instanceof TalismanPressBlockEntity press) {
			return below ? press.output() : press.master();
		}
		return nothing();
	}

	@Override
	public String machine() {
		return "talisman_press";
	}

	@Override
	public String upperUnit() {
		return TalismanPressRules.UPPER;   // 灵气
	}

	@Override
	public String lowerUnit() {
		return TalismanPressRules.LOWER;   // 进度
	}
}
