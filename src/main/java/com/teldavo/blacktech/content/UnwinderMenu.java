/*
 * Builds the unwinder's container menu in two ways. On the server it wraps the live block entity's
 * stone slot, change callback and readout. On the client it reads the block position from the
 * opening data, looks up the stone slot in the client level, and uses a plain 30-entry data
 * container in place of the readout. The unit names tell the screen what its two gauges count.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/** The unwinder's screen: one stone slot, spiritual energy above and forge energy below. */
public class UnwinderMenu extends MachineMenu {

    /** Opened on the server, from the block entity. */
    public UnwinderMenu(int id, Inventory inv, UnwinderBlockEntity machine) {
        super(BlackTechMenus.UNWINDER.get(), id, inv, machine.stones(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    /** Opened on the client, from the data the block sent along. */
    public UnwinderMenu(int id, Inventory inv, FriendlyByteBuf data) {
        // The position is the only thing read from the data, so whoever opens the menu must write
        // that BlockPos for it.
        this(id, inv, data.m_130135_());
    }

    private UnwinderMenu(int id, Inventory inv, BlockPos pos) {
        super(BlackTechMenus.UNWINDER.get(), id, inv, slotAt(inv, pos), NOTHING_TO_SAVE,
                new SimpleContainerData(30), ContainerLevelAccess.m_39289_(inv.f_35978_.m_9236_(), pos),
                inv.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    /** The unwinder's stone slot, or an empty handler when no unwinder is there. */
    private static IItemHandler slotAt(Inventory inv, BlockPos pos) {
        BlockEntity be = inv.f_35978_.m_9236_().m_7702_(pos);
        // Any other block entity, or none, gives an empty handler, so the menu still opens with a
        // slot that holds nothing.
        return be instanceof UnwinderBlockEntity machine ? machine.stones() : nothing();
    }

    @Override
    public String machine() {
        return "unwinder";
    }

    @Override
    public String upperUnit() {
        return "spiritual_energy";
    }

    @Override
    public String lowerUnit() {
        return "forge_energy";
    }
}
