/*
 * Builds the generator's screen, with its fuel slot and readout, by one of two routes. On the
 * server, the machine supplies its slot, change callback and live readout. On the client, only a
 * BlockPos arrives in the buffer, so the slot is looked up in the local level and the readout
 * starts as an empty 30-value SimpleContainerData.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

public class SpiritStoneGeneratorMenu extends MachineMenu {

    public SpiritStoneGeneratorMenu(int id, Inventory inventory, SpiritStoneGeneratorBlockEntity machine) {
        super(BlackTechMenus.SPIRIT_STONE_GENERATOR.get(), id, inventory,
                machine.fuel(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    public SpiritStoneGeneratorMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Reads the position that was written to the buffer when the menu opened.
        this(id, inventory, data.m_130135_());
    }

    private SpiritStoneGeneratorMenu(int id, Inventory inventory, BlockPos pos) {
        // There is no machine object on this route, so NOTHING_TO_SAVE takes the place of its
        // change callback.
        super(BlackTechMenus.SPIRIT_STONE_GENERATOR.get(), id, inventory,
                fuelAt(inventory, pos), NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private static IItemHandler fuelAt(Inventory inventory, BlockPos pos) {
        BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        // If the position holds no generator, nothing() supplies the handler so the menu can still
        // be built.
        return entity instanceof SpiritStoneGeneratorBlockEntity machine ? machine.fuel() : nothing();
    }

    @Override
    public String machine() {
        return "spirit_stone_generator";
    }

    @Override
    protected int slotKind() {
        return 1;
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        return "fuel";
    }
}
