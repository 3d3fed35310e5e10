/*
 * Builds the port's screen menu on either side, with every path ending in the same private
 * constructor. The server path wires it to the machine's live readout. The client path reads a
 * position from the network buffer and starts from a blank 30-slot data block. The status code and
 * status line are both derived from slot 24 of that data.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.Block;

/** The port's screen: the stored spiritual energy and how much moved each way. */
public class MatterPortMenu extends MachineMenu {
    private final ContainerData numbers;

    public MatterPortMenu(int id, Inventory inventory, MatterPortBlockEntity machine) {
        this(id, inventory, machine.readout(), ContainerLevelAccess.m_39289_(
                machine.m_58904_(), machine.m_58899_()), machine.m_58900_().m_60734_());
    }

    public MatterPortMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // The buffer carries only the block position; the level and block come from the player's
        // own level.
        this(id, inventory, data.m_130135_());
    }

    private MatterPortMenu(int id, Inventory inventory, BlockPos pos) {
        this(id, inventory, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private MatterPortMenu(int id, Inventory inventory, ContainerData numbers, ContainerLevelAccess access, Block block) {
        super(BlackTechMatter.PORT_MENU.get(), id, inventory, numbers, access, block);
        this.numbers = numbers;
    }

    @Override public String machine() { return "matter_energy_port"; }

    @Override public String upperUnit() { return "spiritual_energy"; }

    @Override public String lowerUnit() { return null; }

    /** The status word the port last reported. */
    public int told() { return numbers.m_6413_(24); }

    @Override public int status() {
        // Word 13 passes straight through. Any other word becomes 11 when MatterRules.working
        // accepts it, and 0 when it doesn't.
        int word = told();
        if (word == 13) return 13;
        return MatterRules.working(word) ? 11 : 0;
    }

    @Override public Component statusLine() {
        // When MatterRules has no word for the code, the base class line is shown. Otherwise the
        // translation key is built from the word, with slots 4 and 5 as its two figures.
        String word = MatterRules.statusWord(told());
        if (word == null) return super.statusLine();
        return Component.m_237110_("status.teldavo_black_tech." + word,
                figure(number(4)), figure(number(5)));
    }
}
