/*
 * Battery window menu, built either from the block entity with its readout and level access, or
 * from a block position read out of a FriendlyByteBuf. It names the machine and its single energy
 * unit for MachineMenu, and it picks its header line from lower().
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;

/**
 * The qi battery menu.
 */
public class QiBatteryMenu extends MachineMenu {

    /**
     * Instantiates a new Qi battery menu.
     *
     * @param id        the id
     * @param inventory the inventory
     * @param machine   the machine
     */
    public QiBatteryMenu(int id, Inventory inventory, QiBatteryBlockEntity machine) {
        super(BlackTechMenus.QI_BATTERY.get(), id, inventory, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()), machine.m_58900_().m_60734_());
    }

    /**
     * Instantiates a new Qi battery menu.
     *
     * @param id        the id
     * @param inventory the inventory
     * @param data      the data
     */
    public QiBatteryMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, data.m_130135_());
    }

    private QiBatteryMenu(int id, Inventory inventory, BlockPos pos) {
        // With no block entity at hand, the data starts as a new 30-entry SimpleContainerData, and
        // the block is looked up at pos in the level reached through the inventory.
        super(BlackTechMenus.QI_BATTERY.get(), id, inventory, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    @Override
    public String machine() {
        return "qi_battery";
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        // null means no second unit is named.
        return null;
    }

    @Override
    public Component gradeLine() {
        if (lower() > 1L) {
            // The value is clamped before the cast so a count above Integer.MAX_VALUE cannot wrap
            // negative; lower() of 5 gives 5, while 0 or 1 fall through to the front line.
            int grands = (int) Math.min(Integer.MAX_VALUE, lower());
            return Component.m_237110_("window.teldavo_black_tech.qi_battery.bank."
                            + FormationRules.TIER_WORDS.get(FormationRules.bankTier(grands)),
                    grands, FormationRules.bankKeeps(grands));
        }
        return Component.m_237115_("window.teldavo_black_tech.qi_battery.front");
    }
}
