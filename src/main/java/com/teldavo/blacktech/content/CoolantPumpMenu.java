/*
 * Builds the coolant pump's container screen on both sides. The server constructor wires in the
 * pump's live readout. The client constructor reads a block position from the buffer and starts
 * from thirty blank synced numbers. The upper bar is labelled in Forge Energy, and the lower bar
 * gets its own coolant line.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;

/**
 * The coolant pump's screen: the shared generator face with Forge Energy on
 * the upper bar and the coolant tank on the lower one. {@code fluid} names the
 * tank here, whichever fluid it holds, not a power the pump spends.
 */
public class CoolantPumpMenu extends GeneratorMenu {
    /** Server side, given the real block entity. */
    public CoolantPumpMenu(int windowId, Inventory inventory, CoolantPumpBlockEntity machine) {
        // The base receives the live readout suppliers, so its numbers track the pump's fields.
        super(BlackTechGenerators.COOLANT_PUMP_MENU.get(), windowId, inventory,
                machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    /** Client side, from the buffer the server wrote. */
    public CoolantPumpMenu(int windowId, Inventory inventory, FriendlyByteBuf buf) {
        this(windowId, inventory, buf.m_130135_());
    }

    private CoolantPumpMenu(int windowId, Inventory inventory, BlockPos pos) {
        // No block entity is at hand here: thirty empty slots await sync, and the block is looked
        // up in the client level at pos.
        super(BlackTechGenerators.COOLANT_PUMP_MENU.get(), windowId, inventory,
                new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    @Override
    public String machine() {
        return "coolant_pump";
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        return "fluid";
    }

    @Override
    public Component barLine(String unit, long stored, long capacity) {
        // Only the fluid bar gets the coolant line with stored and capacity figures; every other
        // unit keeps the base's wording.
        if (!"fluid".equals(unit)) return super.barLine(unit, stored, capacity);
        return Component.m_237110_("bar.teldavo_black_tech.coolant",
                figure(stored), figure(capacity));
    }
}
