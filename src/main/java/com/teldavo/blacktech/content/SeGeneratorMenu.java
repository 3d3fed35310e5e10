/*
 * Builds the generator's menu in two ways. On the server it works straight from the block entity,
 * passing its fuel handler, change callback and live readout. On the client it starts from a
 * position read off the network buffer: it takes the slot from whatever block entity sits there,
 * or from nothing(), and passes NOTHING_TO_SAVE and a SimpleContainerData of 30 values in place of
 * a readout. The overrides name the machine, its slot kind and its bar units, and give the fuel
 * bar its own text line.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * The generator's menu: one fuel slot, a spiritual energy bar for the buffer
 * and a fuel bar for what is left of the fuel burning now.
 */
public class SeGeneratorMenu extends PowerMenu {
    public SeGeneratorMenu(int containerId, Inventory inventory, SeGeneratorBlockEntity machine) {
        super((MenuType) BlackTechPower.SE_GENERATOR_MENU.get(), containerId, inventory,
                machine.fuel(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    public SeGeneratorMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        // The buffer is read for a BlockPos, which selects the private position-based constructor.
        this(containerId, inventory, data.m_130135_());
    }

    private SeGeneratorMenu(int containerId, Inventory inventory, BlockPos pos) {
        super((MenuType) BlackTechPower.SE_GENERATOR_MENU.get(), containerId, inventory,
                slotAt(inventory, pos), NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private static IItemHandler slotAt(Inventory inventory, BlockPos pos) {
        BlockEntity be = inventory.f_35978_.m_9236_().m_7702_(pos);
        // A missing or different block entity still opens the menu, using nothing()'s handler
        // instead of the fuel slot.
        return be instanceof SeGeneratorBlockEntity machine ? machine.fuel() : nothing();
    }

    @Override
    public String machine() {
        return "se_generator";
    }

    @Override
    protected int slotKind() {
        return 1;
    }

    @Override
    public String upperUnit() {
        return "spiritual_energy";
    }

    @Override
    public String lowerUnit() {
        return "fuel";
    }

    /** The fuel bar gets its own line; other bars use the shared one. */
    @Override
    public Component barLine(String unit, long held, long capacity) {
        // The fuel unit is matched by its string, which must stay equal to what lowerUnit returns,
        // or the fuel bar falls back to the shared line.
        if (!"fuel".equals(unit)) {
            return super.barLine(unit, held, capacity);
        }
        return Component.m_237110_("bar.teldavo_black_tech.se_fuel", figure(held), figure(capacity));
    }
}
