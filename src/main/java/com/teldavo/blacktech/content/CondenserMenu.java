/*
 * Builds the Condenser's screen in two forms that share the MachineMenu layout. The server form
 * wraps the live block entity: its tray, its m_6596_ save callback and its readout go to
 * MachineMenu, and the stone choice is read from the machine. The client form is built from a
 * block position read off the network buffer, with blank data holders of 30 and 3 values that the
 * synced values from the server fill in. Only the server form can act on button 13, because only
 * it holds a machine.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * The Condenser's interface: the machine's tray, its two energy bars and the
 * stone choice.
 */
public class CondenserMenu extends MachineMenu implements StoneChoice {

    /** The client-side menu has no block entity to reach, so it leaves this null. */
    private final CondenserBlockEntity machine;
    private final ContainerData choice;

    /**
     * Open on the server for the real machine: the stone choice is read from the
     * machine, the other values from its readout.
     */
    public CondenserMenu(int id, Inventory inventory, CondenserBlockEntity machine) {
        // The server side passes machine::m_6596_ as the save callback, where the client form
        // passes NOTHING_TO_SAVE.
        super(BlackTechMenus.CONDENSER.get(), id, inventory, machine.tray(), machine::m_6596_,
                machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
        this.machine = machine;
        // The choice reads the machine's chosen stone and reach live each time it is asked, with a
        // constant 0 as the third value.
        this.choice = StoneChoice.read(machine::chosen, machine::reach, () -> 0);
        // Registers the choice values as data slots, so the server's values reach the client's
        // blank holder.
        m_38884_(choice);
    }

    /** Open on the client from the position the server sent. */
    public CondenserMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // The buffer carries only the block position.
        this(id, inventory, data.m_130135_());
    }

    private CondenserMenu(int id, Inventory inventory, BlockPos pos) {
        // The readout starts as 30 blank values, and the tray is whatever the client's own world
        // holds at that position.
        super(BlackTechMenus.CONDENSER.get(), id, inventory, trayAt(inventory, pos), NOTHING_TO_SAVE,
                new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
        // A null machine marks this as the client form, and m_6366_ relies on that.
        this.machine = null;
        this.choice = new SimpleContainerData(3);
        m_38884_(choice);
    }

    @Override public ContainerData choice() { return choice; }

    @Override public boolean ownStones() { return true; }

    @Override
    public boolean m_6366_(Player player, int button) {
        // button 13 cycles the held stone
        if (button == 13) {
            // With no machine to reach, the button is refused rather than passed to MachineMenu.
            if (machine == null) return false;
            machine.nextStone();
            return true;
        }
        return super.m_6366_(player, button);
    }

    /** The condenser's tray at a position, or an empty handler when none is there. */
    private static IItemHandler trayAt(Inventory inventory, BlockPos pos) {
        BlockEntity be = inventory.f_35978_.m_9236_().m_7702_(pos);
        // Any other block entity, or none at all, gives the empty handler, so a menu opened for a
        // vanished machine still builds.
        return be instanceof CondenserBlockEntity machine ? machine.tray() : nothing();
    }

    @Override public String machine() { return "condenser"; }

    /** Forge energy. */
    @Override public String upperUnit() { return "forge_energy"; }

    /** Spiritual energy. */
    @Override public String lowerUnit() { return "spiritual_energy"; }
}
