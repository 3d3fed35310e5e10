/*
 * Builds the stabilizer's container menu along two paths. On the server it wraps a live block
 * entity and its readout. On the client it reads a block position from the opening packet and uses
 * plain data slots that hold zeros until the server syncs them. Both paths pass the menu type, an
 * access bound to the level and position, and the block at that position to MachineMenu.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;

/** The stabilizer's screen — FORGE above, spiritual energy below. */
public class SpiritStabilizerMenu extends MachineMenu {

    // Client-side.
    public SpiritStabilizerMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Reads the position written when the menu was opened and hands it to the private
        // constructor.
        this(id, inventory, data.m_130135_());
    }

    // Server-side.
    public SpiritStabilizerMenu(int id, Inventory inventory, SpiritStabilizerBlockEntity machine) {
        super(BlackTechSpirit.SPIRIT_STABILIZER_MENU.get(), id, inventory, machine.readout(),
            ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
            machine.m_58900_().m_60734_());
    }

    // Client-side: no block entity under the data slots — zeros until synced.
    private SpiritStabilizerMenu(int id, Inventory inventory, net.minecraft.core.BlockPos pos) {
        super(BlackTechSpirit.SPIRIT_STABILIZER_MENU.get(), id, inventory, new SimpleContainerData(30),
            ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
            inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    @Override
    public String machine() {
        // Same string as the block entity's name().
        return "spirit_stabilizer";
    }

    @Override
    public String upperUnit() {
        return "forge_energy"; // FORGE feeds the body
    }

    @Override
    public String lowerUnit() {
        return "spiritual_energy"; // RAW in, steadied out
    }
}
