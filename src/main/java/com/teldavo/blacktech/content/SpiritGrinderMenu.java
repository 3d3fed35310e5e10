package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/** 灵石研磨机的界面容器 */
public class SpiritGrinderMenu extends MachineMenu {

    /** 直接绑定到研磨机方块实体的构造。 */
    public SpiritGrinderMenu(int id, Inventory inventory, SpiritGrinderBlockEntity machine) {
        // Wires the menu directly to this machine's handlers, its m_6596_ callback and its live
        // readout.
        super(BlackTechMenus.SPIRIT_GRINDER.get(), id, inventory,
                machine.input(), machine.output(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    /** 从网络数据里读出方块位置再构造。 */
    public SpiritGrinderMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Network constructor: only the block position is read from the packet data.
        this(id, inventory, data.m_130135_());
    }

    private SpiritGrinderMenu(int id, Inventory inventory, BlockPos pos) {
        // Uses NOTHING_TO_SAVE and a fresh SimpleContainerData in place of the machine's callback
        // and readout.
        super(BlackTechMenus.SPIRIT_GRINDER.get(), id, inventory,
                inputAt(inventory, pos), outputAt(inventory, pos), NOTHING_TO_SAVE,
                new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    // 按位置找研磨机，找不到就用空槽。
    private static IItemHandler inputAt(Inventory inventory, BlockPos pos) {
        // The block entity at the position is looked up separately for input and output; if it is
        // not a grinder, nothing() is used instead.
        BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        return entity instanceof SpiritGrinderBlockEntity machine ? machine.input() : nothing();
    }

    private static IItemHandler outputAt(Inventory inventory, BlockPos pos) {
        BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        return entity instanceof SpiritGrinderBlockEntity machine ? machine.output() : nothing();
    }

    @Override
    public String machine() {
        // Same identifier as SpiritGrinderBlockEntity.name().
        return "spirit_grinder";
    }

    @Override
    public String upperUnit() {
        // The upper figure is reported in the unit named forge_energy, matching the energy the
        // machine stores.
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        return "progress";
    }
}
