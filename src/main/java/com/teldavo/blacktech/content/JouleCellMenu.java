/*
 * A menu for the joule cell that draws one joule bar and a store-bank line. On the server it is
 * built from the block entity's readout. On the client it is built from a block position read off
 * the network, with a 30-slot container data that syncing fills in. Both constructors pass the
 * block at that position and a level access for it.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;

/**
 * Screen menu for the joule cell: one energy bar in joules and the
 * store bank line.
 */
public class JouleCellMenu extends PowerMenu {

    public JouleCellMenu(int id, Inventory inventory, JouleCellBlockEntity machine) {
        super(BlackTechPower.JOULE_CELL_MENU.get(), id, inventory,
                machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    public JouleCellMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Expects the buffer to begin with the block position.
        this(id, inventory, data.m_130135_());
    }

    // client side: the readout arrives through synced container data
    private JouleCellMenu(int id, Inventory inventory, BlockPos pos) {
        // On the client, the level and the block are taken from the player's own level at pos.
        super(BlackTechPower.JOULE_CELL_MENU.get(), id, inventory,
                new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    @Override
    public String machine() {
        return "joule_cell";
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        // There is no second unit, so only one bar is shown.
        return null;
    }

    @Override
    public Component barLine(String unit, long held, long capacity) {
        // The unit argument is ignored; the bar always reads in joules.
        return Component.m_237110_("bar.teldavo_black_tech.joules",
                figure(held), figure(capacity));
    }

    @Override
    public Component gradeLine() {
        return StoreBank.line(lower());
    }
}
