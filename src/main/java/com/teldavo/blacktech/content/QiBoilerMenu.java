/*
 * Builds the boiler's menu in one of two ways. On the server it wraps the live block entity's fuel
 * slot, its setChanged callback and its readout. On the client it reads a block position from the
 * buffer and takes the fuel slot from the client-side block entity there, or an empty handler if
 * none is found. It then uses a blank 30-entry data container and no save callback in their place.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/** built from the block entity on the server, or from a block position sent to the client. */
public class QiBoilerMenu extends MachineMenu {

    public QiBoilerMenu(int id, Inventory inventory, QiBoilerBlockEntity machine) {
        super(BlackTechMenus.QI_BOILER.get(), id, inventory,
                machine.fuel(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    /**
     * the opening buffer must begin with the block position, since that is the only thing read
     * from it here.
     */
    public QiBoilerMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, data.m_130135_());
    }

    private QiBoilerMenu(int id, Inventory inventory, BlockPos pos) {
        super(BlackTechMenus.QI_BOILER.get(), id, inventory,
                fuelAt(inventory, pos), NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private static IItemHandler fuelAt(Inventory inventory, BlockPos pos) {
        BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        // falls back to nothing() when the position holds no boiler, so the menu can still be
        // built.
        return entity instanceof QiBoilerBlockEntity machine ? machine.fuel() : nothing();
    }

    @Override
    public String machine() {
        return "qi_boiler";
    }

    @Override
    protected int slotKind() {
        return 1;
    }

    /**
     * unit keys for the menu's upper and lower gauges: stored FE above and fuel below.
     */
    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        return "fuel";
    }
}
