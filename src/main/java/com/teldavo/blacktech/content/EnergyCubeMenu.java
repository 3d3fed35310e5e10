/*
 * Menu for the energy cube's screen. On the server it is built from the entity's readout; on the
 * client from a block position read off the network buffer, with an empty SimpleContainerData of
 * 30 slots. Both constructors pass a level access at the cube's position and the block found
 * there.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;

/** The energy cube's screen. */
public class EnergyCubeMenu extends MachineMenu {

    public EnergyCubeMenu(int id, Inventory inventory, EnergyCubeBlockEntity machine) {
        super(BlackTechMenus.ENERGY_CUBE.get(), id, inventory, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    public EnergyCubeMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // The buffer carries only the cube's block position, which the private constructor
        // resolves in the player's level.
        this(id, inventory, data.m_130135_());
    }

    private EnergyCubeMenu(int id, Inventory inventory, BlockPos pos) {
        // No entity is needed on this side; the block is taken from whatever state stands at the
        // position.
        super(BlackTechMenus.ENERGY_CUBE.get(), id, inventory, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    @Override
    public String machine() {
        return "energy_cube";
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        // The energy cube has no lower unit.
        return null;
    }

    @Override
    public Component gradeLine() {
        // The grade line is built by StoreBank.line from the lower() value.
        return StoreBank.line(lower());
    }
}
