/*
 * Builds the container menu for the teleporter pad on both sides. The server constructor takes its
 * numbers from the block entity's readout. The client constructor reads the block position from
 * the open packet and starts with blank data that the menu fills. The unit names tell the screen
 * which two stores it shows.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;

/**
 * Container menu for {@link HeavenlyTeleporterBlockEntity}.
 */
public class HeavenlyTeleporterMenu extends MachineMenu {
    /**
     * Server construction via the block entity's {@code MenuProvider}.
     */
    public HeavenlyTeleporterMenu(int id, Inventory inventory, HeavenlyTeleporterBlockEntity machine) {
        // The server menu is bound to the pad's level and position, and shows the live values from
        // readout().
        super(BlackTechMenus.HEAVENLY_TELEPORTER.get(), id, inventory, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                BlackTechBlocks.HEAVENLY_TELEPORTER.get());
    }

    /**
     * Client construction: the block position is read from the open packet.
     */
    public HeavenlyTeleporterMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // The position must be the first thing read from the open packet's buffer.
        this(id, inventory, data.m_130135_());
    }

    private HeavenlyTeleporterMenu(int id, Inventory inventory, BlockPos pos) {
        // The client starts with a blank array of 30 values in place of a readout; both
        // constructors must agree on the data size.
        super(BlackTechMenus.HEAVENLY_TELEPORTER.get(), id, inventory, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                BlackTechBlocks.HEAVENLY_TELEPORTER.get());
    }

    @Override
    public String machine() {
        return "heavenly_teleporter";
    }

    @Override
    public String upperUnit() {
        return "immortal_spiritual_energy";
    }

    @Override
    public String lowerUnit() {
        return "forge_energy";
    }
}
