/*
 * Adds a generator status on top of MachineMenu, read from data slot 24 of the container data the
 * menu was built with. status maps that number to a lamp index through GeneratorRules and keeps
 * the index inside STATUS_WORDS. statusLine asks GeneratorRules.statusWord for a word and, when
 * there is one, builds a translated line with numbers 4 and 5 as its arguments.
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
 * The shared base of the generator menus: reads the generator's status
 * number from the container data and turns it into the lamp and status line.
 */
public abstract class GeneratorMenu extends MachineMenu {

    private final ContainerData numbers;

    protected GeneratorMenu(MenuType<?> type, int id, Inventory inventory, IItemHandler fuels,
            IItemHandler leftovers, Runnable serverWork, ContainerData numbers,
            ContainerLevelAccess living, Block jam) {
        super(type, id, inventory, fuels, leftovers, serverWork, numbers, living, jam);
        // The data is kept here as well as passed to the base class, so told can read slot 24
        // whichever constructor was used.
        this.numbers = numbers;
    }

    protected GeneratorMenu(MenuType<?> type, int id, Inventory inventory,
            IItemHandler slots, Runnable serverWork, ContainerData numbers,
            ContainerLevelAccess living, Block jam) {
        super(type, id, inventory, slots, serverWork, numbers, living, jam);
        this.numbers = numbers;
    }

    protected GeneratorMenu(MenuType<?> type, int id, Inventory inventory,
            ContainerData numbers, ContainerLevelAccess living, Block jam) {
        super(type, id, inventory, numbers, living, jam);
        this.numbers = numbers;
    }

    /** The generator's status number, from data slot 24. */
    public final int told() {
        return numbers.m_6413_(24);
    }

    @Override
    public int status() {
        // Example: if STATUS_WORDS held 4 words, a lamp index of 4 or -1 would show word 0.
        int lamp = GeneratorRules.lampStatus(told());
        // An index outside the known status words falls back to 0.
        return lamp >= 0 && lamp < STATUS_WORDS.length ? lamp : 0;
    }

    @Override
    public Component statusLine() {
        String word = GeneratorRules.statusWord(told());
        // Without a generator word, the machine's own status line is shown.
        if (word == null) return super.statusLine();
        // The key is the generator word under status.teldavo_black_tech, filled with number(4)
        // and number(5) as formatted by figure.
        return Component.m_237110_("status.teldavo_black_tech." + word,
                new Object[]{figure(number(4)), figure(number(5))});
    }
}
