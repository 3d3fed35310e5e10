/*
 * Menu for the relay screen. The server constructor feeds in the machine's live readout; the
 * client constructor reads the block position from the network buffer and starts with 30 blank
 * data slots.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;

public class QiRelayMenu extends MachineMenu {

    public QiRelayMenu(int id, Inventory inv, QiRelayBlockEntity machine) {
        super(BlackTechMenus.QI_RELAY.get(), id, inv, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                BlackTechBlocks.QI_RELAY.get());
    }

    public QiRelayMenu(int id, Inventory inv, FriendlyByteBuf buffer) {
        this(id, inv, buffer.m_130135_());
    }

    private QiRelayMenu(int id, Inventory inv, BlockPos pos) {
        super(BlackTechMenus.QI_RELAY.get(), id, inv, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inv.f_35978_.m_9236_(), pos), BlackTechBlocks.QI_RELAY.get());
    }

    @Override
    public String machine() {
        return "qi_relay";
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    /**
     * Only the upper line has a unit; the lower one is null.
     */
    @Override
    public String lowerUnit() {
        return null;
    }
}
