/*
 * Gives the repair bay's screen its pill slot and readout, built in one of two ways. On the
 * server, it wraps the bay's own pill handler, change callback and readout. On the client, it is
 * built from a block position read off the network buffer; it finds the pill slot through the
 * client's view of that block, saves nothing, and gets its numbers from a plain data array filled
 * by the server.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

public class MeridianRepairBayMenu extends GeneratorMenu {

    public MeridianRepairBayMenu(int id, Inventory inventory, MeridianRepairBayBlockEntity machine) {
        super(BlackTechGenerators.MERIDIAN_REPAIR_BAY_MENU.get(), id, inventory,
                machine.pills(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    public MeridianRepairBayMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // The position is read first because the client menu is built entirely from it.
        this(id, inventory, data.m_130135_());
    }

    private MeridianRepairBayMenu(int id, Inventory inventory, BlockPos pos) {
        super(BlackTechGenerators.MERIDIAN_REPAIR_BAY_MENU.get(), id, inventory,
                slotAt(inventory, pos), NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private static IItemHandler slotAt(Inventory inventory, BlockPos pos) {
        BlockEntity at = inventory.f_35978_.m_9236_().m_7702_(pos);
        // If there is no bay at the position, the slot is backed by an empty handler, so the
        // screen still opens.
        return at instanceof MeridianRepairBayBlockEntity bay ? bay.pills() : nothing();
    }

    @Override public String machine() { return "meridian_repair_bay"; }
    @Override public String upperUnit() { return "spiritual_energy"; }
    @Override public String lowerUnit() { return "progress"; }
}
