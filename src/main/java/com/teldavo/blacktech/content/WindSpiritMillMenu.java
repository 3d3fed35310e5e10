/*
 * Readout screen for the wind mill, built in two ways. On the server it takes the block entity's
 * live readout; on the client it reads a position from the buffer and uses a blank 30-slot data
 * store that syncing fills in. The labels then read the synced numbers by position.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;

/** Readout menu for the wind spirit mill. */
public class WindSpiritMillMenu extends GeneratorMenu {
    public WindSpiritMillMenu(int id, Inventory inventory, WindSpiritMillBlockEntity machine) {
        // Server path: the menu shows the machine's own live readout.
        super((MenuType) BlackTechGenerators.WIND_SPIRIT_MILL_MENU.get(), id, inventory, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()), machine.m_58900_().m_60734_());
    }

    public WindSpiritMillMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Client path: the buffer carries only the block position.
        this(id, inventory, data.m_130135_());
    }

    private WindSpiritMillMenu(int id, Inventory inventory, BlockPos pos) {
        // The 30 blank slots start at zero until synced; the block comes from that position in the
        // player's level.
        super((MenuType) BlackTechGenerators.WIND_SPIRIT_MILL_MENU.get(), id, inventory, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    @Override public String machine() { return "wind_spirit_mill"; }

    @Override public String upperUnit() { return "forge_energy"; }

    @Override public String lowerUnit() { return null; }

    @Override public Component statusLine() {
        // Only status 106 gets this line: number(4) shown as tenths (the mill's rate) and
        // number(5) as a figure (its windLow).
        if (told() != 106) return super.statusLine();
        return Component.m_237110_(
                "status.teldavo_black_tech." + GeneratorRules.statusWord(told()),
                tenths(number(4)),
                figure(number(5)));
    }

    @Override public Component heavenLine() {
        // The synced weather index is clamped into WEATHER_WORDS, so a value past the end shows
        // the last word and a negative one the first.
        int weather = (int) Math.max(0L, Math.min(GeneratorRules.WEATHER_WORDS.length - 1L,
                number(3)));
        return Component.m_237110_("wind.teldavo_black_tech.reading",
                figure(number(2)),
                Component.m_237115_("weather.teldavo_black_tech." + GeneratorRules.WEATHER_WORDS[weather]));
    }
}
