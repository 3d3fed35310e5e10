/*
 * Screen container for the extractor, holding the ore slot and the stone slot. On the server it
 * wraps the block entity's live handlers and readout; on the client it reads the block position
 * sent at open, finds the extractor's handlers there and starts with a blank 30-value data block.
 * The status methods turn the value at index 24 into the base menu's codes and text.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.items.IItemHandler;

/** The Spirit Ore Extractor's screen — one ore slot and one stone slot. */
public class SpiritOreExtractorMenu extends MachineMenu {

    /**
     * Kept so told() can read the machine's status value directly.
     */
    private final ContainerData numbers;

    /** Server side, wrapping the live extractor. */
    public SpiritOreExtractorMenu(int id, Inventory inventory, SpiritOreExtractorBlockEntity machine) {
        this(id, inventory, machine.input(), machine.output(), machine::m_6596_,
                machine.readout(), ContainerLevelAccess.m_39289_(
                        machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    /** Client side, reading what was sent when it was opened. */
    public SpiritOreExtractorMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Reads the block position, which must be the first thing written into the open data.
        this(id, inventory, data.m_130135_());
    }

    private SpiritOreExtractorMenu(int id, Inventory inventory, BlockPos pos) {
        // The client never saves, so its change callback is NOTHING_TO_SAVE.
        this(id, inventory, inputAt(inventory, pos), outputAt(inventory, pos),
                NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private SpiritOreExtractorMenu(int id, Inventory inventory, IItemHandler slot, IItemHandler output,
            Runnable changed, ContainerData data, ContainerLevelAccess access, Block block) {
        super(BlackTechMatter.EXTRACTOR_MENU.get(), id, inventory, slot, output, changed, data, access, block);
        this.numbers = data;
    }

    private static IItemHandler inputAt(Inventory inventory, BlockPos pos) {
        var entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        // When no extractor is at the position, an empty handler from nothing() stands in.
        return entity instanceof SpiritOreExtractorBlockEntity machine
                ? machine.input() : nothing();
    }

    private static IItemHandler outputAt(Inventory inventory, BlockPos pos) {
        var entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        return entity instanceof SpiritOreExtractorBlockEntity machine
                ? machine.output() : nothing();
    }

    @Override
    public String machine() {
        return "spirit_ore_extractor";
    }

    @Override
    public String upperUnit() {
        return "spiritual_energy";
    }

    @Override
    public String lowerUnit() {
        return "progress";
    }

    /** The status word the machine reported. */
    public int told() {
        return numbers.m_6413_(24);
    }

    @Override
    public int status() {
        int word = told();
        // 13 passes through unchanged; any other value becomes 11 when MatterRules.working accepts
        // it, otherwise 0.
        if (word == 13) {
            return 13;
        }
        return MatterRules.working(word) ? 11 : 0;
    }

    @Override
    public Component statusLine() {
        String said = MatterRules.statusWord(told());
        // Values with no status word fall back to the base line; the rest fill a translation key
        // with the values at indexes 4 and 5.
        if (said == null) {
            return super.statusLine();
        }
        return Component.m_237110_("status.teldavo_black_tech." + said,
                figure(number(4)),
                figure(number(5)));
    }
}
