/*
 * Builds the engine's panel on both sides. The server constructor binds it to the live engine's
 * stone slot, change callback and readout. The client constructor rebuilds it from the block
 * position alone, using the engine's slot if the client has that engine and a 30-value
 * SimpleContainerData for the readout. On both sides most records the engine's grade for
 * gradeLine, and statusLine formats feeding statuses with two figures of its own.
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

/** The engine's panel: what it holds, and what it moves. */
public class SpiritVeinEngineMenu extends MachineMenu {
    /** The engine's grade, which sets the highest tier it can reach. */
    private final int most;

    /** Server side: bound to the block. */
    public SpiritVeinEngineMenu(int id, Inventory inventory, SpiritVeinEngineBlockEntity machine) {
        super(BlackTechMenus.SPIRIT_VEIN_ENGINE.get(), id, inventory,
                machine.stones(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
        // On the server the grade comes straight from the engine.
        most = machine.machineGrade();
    }

    /** Client side: only the position crosses the wire. */
    public SpiritVeinEngineMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Reads the block position the server wrote into the opening data.
        this(id, inventory, data.m_130135_());
    }

    private SpiritVeinEngineMenu(int id, Inventory inventory, BlockPos pos) {
        // The client keeps the engine's one stone slot and fills the readout from synced data.
        super(BlackTechMenus.SPIRIT_VEIN_ENGINE.get(), id, inventory,
                slotAt(inventory, pos), NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
        // On the client the grade comes from the block at pos, or 0 when that block is not a
        // MachineBlock.
        most = inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_() instanceof MachineBlock machine ? machine.grade() : 0;
    }

    private static IItemHandler slotAt(Inventory inventory, BlockPos pos) {
        BlockEntity block = inventory.f_35978_.m_9236_().m_7702_(pos);
        // With no engine at pos on the client, the menu gets nothing() in place of the slot.
        return block instanceof SpiritVeinEngineBlockEntity engine ? engine.stones() : nothing();
    }

    @Override
    public String machine() {
        return "spirit_vein_engine";
    }

    /** The engine holds spiritual energy. */
    @Override
    public String upperUnit() {
        return "spiritual_energy";
    }

    @Override
    public String lowerUnit() {
        // Null: the panel shows only the one store.
        return null;
    }

    @Override
    public Component gradeLine() {
        String ns = "teldavo_black_tech";
        // Capping most against itself, then indexing TIERS, names the highest tier this grade
        // reaches.
        return Component.m_237110_("vein." + ns + ".most",
                Component.m_237115_("vein." + ns + "." + VeinRules.TIERS[VeinRules.capped(most, most)]));
    }

    @Override
    public Component statusLine() {
        int state = status();
        // Only a transfer status carries the paid and fed figures.
        if (!VeinRules.feeding(state)) {
            return super.statusLine();
        }
        // Feeding statuses show number(4) through VeinRules.decimal and number(5) through figure.
        return Component.m_237110_(
                "status.teldavo_black_tech." + STATUS_WORDS[state],
                VeinRules.decimal(number(4)),
                figure(number(5)));
    }
}
