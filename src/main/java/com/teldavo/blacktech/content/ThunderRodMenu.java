/*
 * Menu for the thunder rod, built on GeneratorMenu with the machine name thunder_rod and
 * forge_energy as its upper unit. The block-entity constructor passes the machine's live readout,
 * level and block. The buffer constructor reads a position and builds the menu from the player's
 * own level at that spot, with a 30-slot data container.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;

public class ThunderRodMenu extends GeneratorMenu {
    public ThunderRodMenu(int id, Inventory inventory, ThunderRodBlockEntity machine) {
        super((MenuType) BlackTechGenerators.THUNDER_ROD_MENU.get(), id, inventory, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    public ThunderRodMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, data.m_130135_());
    }

    private ThunderRodMenu(int id, Inventory inventory, BlockPos pos) {
        super((MenuType) BlackTechGenerators.THUNDER_ROD_MENU.get(), id, inventory, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    @Override
    public String machine() {
        return "thunder_rod";
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        // No lower unit is named; the readout passes fixed zeros for two of its values.
        return null;
    }
}
