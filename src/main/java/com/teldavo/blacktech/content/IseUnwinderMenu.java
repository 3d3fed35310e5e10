/*
 * Connects the unwinder to PowerMenu with its stone slot, readout and labels. On the server it
 * wraps the real block entity, passing the stone slot, its change call and the live readout; on
 * the client it reads a position from the buffer, looks up the stone slot in its own level, and
 * uses a blank data holder of 30 values.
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

public class IseUnwinderMenu extends PowerMenu {

    /** Client side: reads the machine's position from the buffer. */
    public IseUnwinderMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Passes the position read from the buffer on to the private constructor.
        this(id, inventory, data.m_130135_());
    }

    public IseUnwinderMenu(int id, Inventory inventory, IseUnwinderBlockEntity machine) {
        super((MenuType) BlackTechPower.ISE_UNWINDER_MENU.get(), id, inventory,
                machine.stones(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    private IseUnwinderMenu(int id, Inventory inventory, BlockPos pos) {
        // Saving is NOTHING_TO_SAVE here, and the readout is a blank SimpleContainerData of 30
        // values.
        super((MenuType) BlackTechPower.ISE_UNWINDER_MENU.get(), id, inventory,
                slotAt(inventory, pos), NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private static IItemHandler slotAt(Inventory inventory, BlockPos pos) {
        BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        // If the entity at that position isn't an unwinder, the slot falls back to nothing()
        // rather than failing.
        return entity instanceof IseUnwinderBlockEntity machine ? machine.stones() : nothing();
    }

    @Override
    public String machine() {
        return "ise_unwinder";
    }

    @Override
    public String upperUnit() {
        return "immortal_spiritual_energy";
    }

    @Override
    public String lowerUnit() {
        return "spiritual_energy";
    }
}
