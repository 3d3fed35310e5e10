/*
 * Slotless menu for the spirit cube. The server constructor wraps the block entity's live readout;
 * the client constructor has only the block position from the open buffer, so it uses an empty
 * 30-entry SimpleContainerData and looks the block up at that position. Unit names and the grade
 * line tell MachineMenu how to label the values.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;

/**
 * 灵能方块菜单，无物品槽。
 */
public class SpiritualEnergyCubeMenu extends MachineMenu {

    /** 服务端构造。 */
    public SpiritualEnergyCubeMenu(int containerId, Inventory inventory, SpiritualEnergyCubeBlockEntity machine) {
        super(BlackTechSpirit.SPIRITUAL_ENERGY_CUBE_MENU.get(), containerId, inventory, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()), machine.m_58900_().m_60734_());
    }

    /** 客户端构造。 */
    public SpiritualEnergyCubeMenu(int containerId, Inventory inventory, FriendlyByteBuf extra) {
        // extra carries the block position, which the private constructor needs.
        this(containerId, inventory, extra.m_130135_());
    }

    private SpiritualEnergyCubeMenu(int containerId, Inventory inventory, BlockPos pos) {
        super(BlackTechSpirit.SPIRITUAL_ENERGY_CUBE_MENU.get(), containerId, inventory,
                new SimpleContainerData(30), ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    @Override
    public String machine() {
        return "spiritual_energy_cube";
    }

    @Override
    public String upperUnit() {
        return "spiritual_energy";
    }

    @Override
    public String lowerUnit() {
        // Only the upper unit is labelled.
        return null; // 无下方单位
    }

    @Override
    public Component gradeLine() {
        // The grade line shows the store-bank state built from lower().
        return StoreBank.line(lower());
    }
}
