/*
 * Turns a power machine's status into what its menu shows. told() reads the status from slot 24 of
 * the synced numbers. status() maps it through PowerRules.lampStatus to a lamp index, and
 * statusLine() maps it through PowerRules.statusWord to a line. A status that is not a power
 * status falls through to the generic lamp and line of MachineMenu.
 */
package com.teldavo.blacktech.content;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.items.IItemHandler;

/**
 * The menu of a power machine. Whenever the machine reports one of the power
 * statuses of {@link PowerRules}, the lamp and the status line are taken from
 * those instead of the generic ones.
 */
public abstract class PowerMenu extends MachineMenu {

    /** The screen's synced numbers — the status line reads them. */
    private final ContainerData numbers;

    protected PowerMenu(net.minecraft.world.inventory.MenuType<?> type, int containerId, Inventory inventory,
                        IItemHandler stem, Runnable changed, ContainerData screenNumbers,
                        ContainerLevelAccess access, Block machine) {
        super(type, containerId, inventory, stem, changed, screenNumbers, access, machine);
        // Keeps its own reference to the same ContainerData handed to super, so told() can read
        // slot 24 without going through the parent.
        this.numbers = screenNumbers;
    }

    protected PowerMenu(net.minecraft.world.inventory.MenuType<?> type, int containerId, Inventory inventory,
                        ContainerData screenNumbers, ContainerLevelAccess access, Block machine) {
        super(type, containerId, inventory, screenNumbers, access, machine);
        // Same as the first constructor: both must set numbers, or told() would read a null field.
        this.numbers = screenNumbers;
    }

    /** The power status the block entity reports in slot 24 of the numbers. */
    public final int told() { return numbers.m_6413_(24); }

    @Override
    public int status() {
        // Example: told() 204 (FE_BURNING) gives lamp 10, and 150, not a power status, passes
        // through as 150.
        int lamp = PowerRules.lampStatus(told());
        // Any lamp outside the bounds of the STATUS_WORDS table in scope here falls back to 0, so
        // a stray synced value cannot index past that table.
        return lamp >= 0 && lamp < STATUS_WORDS.length ? lamp : 0;
    }

    @Override
    public Component statusLine() {
        String word = PowerRules.statusWord(told());
        // A null word means told() is outside 200..210, so the parent's generic line is kept.
        if (word == null) return super.statusLine();
        // The line is filled with the machine's numbers 4 and 5.
        return Component.m_237110_("status.teldavo_black_tech." + word,
                figure(number(4)), figure(number(5)));
    }
}
