/*
 * A panel for the Sun Gatherer that shows a status line with the gathering figures. On the server
 * it wraps the machine's live readout. On a client it is rebuilt from the block position read from
 * the packet, using a blank 30-slot data store and the level reached through the inventory.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;

/**
 * The Sun Gatherer's panel: its status with the gathering rate, in Forge Energy.
 */
public class SunGathererMenu extends MachineMenu {

    public SunGathererMenu(int id, Inventory inventory, SunGathererBlockEntity machine) {
        super(BlackTechMenus.SUN_GATHERER.get(), id, inventory, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    public SunGathererMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Reads the block position from the packet and hands it to the private constructor.
        this(id, inventory, data.m_130135_());
    }

    private SunGathererMenu(int id, Inventory inventory, net.minecraft.core.BlockPos pos) {
        // The data starts out blank here; the block is looked up at the given position in that
        // level.
        super(BlackTechMenus.SUN_GATHERER.get(), id, inventory, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    @Override
    public String machine() { return "sun_gatherer"; }

    @Override
    public String upperUnit() { return "forge_energy"; }

    /** This machine has no lower unit. */
    @Override
    public String lowerUnit() { return null; }

    @Override
    public Component statusLine() {
        // The status value picks the translation word. Slot 4 is then shown in tenths and slot 5
        // as a whole figure.
        return Component.m_237110_("status.teldavo_black_tech." + STATUS_WORDS[status()],
                tenths(number(4)), figure(number(5)));
    }
}
