/*
 * Opens the relay panel in two ways. On the server it is built from the block entity's live
 * readout. On the client it reads a block position from the buffer and fills a 30-slot
 * SimpleContainerData that the base menu keeps in step. Both pass a level access and the block at
 * that position.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;

/**
 * The energy relay's panel: it reads energy only, with no lower unit.
 */
public class EnergyRelayMenu extends MachineMenu {

    public EnergyRelayMenu(int id, Inventory inventory, EnergyRelayBlockEntity machine) {
        super(BlackTechMenus.ENERGY_RELAY.get(), id, inventory, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    public EnergyRelayMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, data.m_130135_());
    }

    private EnergyRelayMenu(int id, Inventory inventory, BlockPos pos) {
        super(BlackTechMenus.ENERGY_RELAY.get(), id, inventory, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    @Override
    public String machine() {
        return "energy_relay";
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        // null means there is no second unit to show.
        return null;
    }
}
