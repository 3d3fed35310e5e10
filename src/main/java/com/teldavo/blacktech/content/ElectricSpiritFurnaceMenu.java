/*
 * Builds the furnace's container menu in one of two ways. On the server it uses the block entity
 * directly: its live handlers, setChanged as the save callback, and its readout. On the client it
 * reads a block position from the network buffer and looks up the slot handlers in the client's
 * level. There it passes a no-op save callback and a plain 30-entry data store in place of the
 * readout. The string methods supply the machine id and the two unit keys.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * The electric spirit furnace's screen menu: one input slot and one output slot.
 */
public class ElectricSpiritFurnaceMenu extends MachineMenu {

    /** Server side: the machine itself. */
    public ElectricSpiritFurnaceMenu(int window, Inventory inventory, ElectricSpiritFurnaceBlockEntity machine) {
        // setChanged serves as the save callback, so edits made through the menu mark the furnace
        // dirty.
        super((MenuType) BlackTechMenus.ELECTRIC_SPIRIT_FURNACE.get(), window, inventory, machine.input(), machine.output(),
                machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()), machine.m_58900_().m_60734_());
    }

    /** Client side: the machine is found at the position the server sent. */
    public ElectricSpiritFurnaceMenu(int window, Inventory inventory, FriendlyByteBuf data) {
        // The position is read first from the buffer and is the only thing read.
        this(window, inventory, data.m_130135_());
    }

    private ElectricSpiritFurnaceMenu(int window, Inventory inventory, BlockPos pos) {
        // The client side never saves, and it uses a 30-entry data store; the block comes from the
        // state at that position.
        super((MenuType) BlackTechMenus.ELECTRIC_SPIRIT_FURNACE.get(), window, inventory,
                inputAt(inventory, pos), outputAt(inventory, pos), NOTHING_TO_SAVE,
                new SimpleContainerData(30), ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private static IItemHandler inputAt(Inventory inventory, BlockPos pos) {
        BlockEntity be = inventory.f_35978_.m_9236_().m_7702_(pos);
        // If no furnace stands at that position, an empty handler from nothing() is used instead.
        return be instanceof ElectricSpiritFurnaceBlockEntity machine ? machine.input() : nothing();
    }

    private static IItemHandler outputAt(Inventory inventory, BlockPos pos) {
        BlockEntity be = inventory.f_35978_.m_9236_().m_7702_(pos);
        return be instanceof ElectricSpiritFurnaceBlockEntity machine ? machine.output() : nothing();
    }

    @Override
    public String machine() {
        // Identifiers for this machine and for the units of its upper and lower gauges.
        return "electric_spirit_furnace";
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        return "progress";
    }
}
