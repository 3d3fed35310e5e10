/*
 * The panel for the celestial focus. It is built either from a live machine or from a position
 * read from a network buffer, and it has fixed keys naming the machine and its two pool units.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;

/** 聚能台面板：蓄能与 FE 两池及阵列读数。 */
public class CelestialFocusMenu extends MachineMenu {

    public CelestialFocusMenu(int id, Inventory inventory, CelestialFocusBlockEntity machine) {
        // Uses the machine's live readout, with access bound to the machine's level and position.
        super(BlackTechMenus.CELESTIAL_FOCUS.get(), id, inventory, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                BlackTechBlocks.CELESTIAL_FOCUS.get());
    }

    public CelestialFocusMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, data.m_130135_());
    }

    private CelestialFocusMenu(int id, Inventory inventory, BlockPos pos) {
        // With no machine object, the data is a plain 30-slot SimpleContainerData, and access uses
        // the player's level at the position read from the buffer.
        super(BlackTechMenus.CELESTIAL_FOCUS.get(), id, inventory, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                BlackTechBlocks.CELESTIAL_FOCUS.get());
    }

    @Override
    public String machine() {
        return "celestial_focus";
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
