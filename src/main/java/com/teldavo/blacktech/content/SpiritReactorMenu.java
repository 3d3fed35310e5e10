/*
 * Builds the reactor's container menu on both sides. On the server it is made from the live block
 * entity, with its slot, readout and save hook. On the client it is made from a block position
 * read off the buffer, looking up the block and the slot there, with a blank 30-entry data set and
 * nothing to save. The grade is fixed when the menu opens and feeds the heat line, and the fluid
 * bar is relabelled as coolant.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * The reactor's screen. The inventory and bar plumbing live in {@link GeneratorMenu};
 * this class names the thing being shown and adds the coolant's lines.
 */
public class SpiritReactorMenu extends GeneratorMenu {

    /**
     * Fixed when the menu is built, so a grade change while the screen is open is not reflected
     * here.
     */
    private final int grade;

    public SpiritReactorMenu(int id, Inventory inventory, SpiritReactorBlockEntity machine) {
        super(BlackTechGenerators.SPIRIT_REACTOR_MENU.get(), id, inventory, machine.stones(),
                machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()), machine.m_58900_().m_60734_());
        this.grade = machine.machineGrade();
    }

    public SpiritReactorMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // The buffer supplies the block position that the private constructor works from.
        this(id, inventory, data.m_130135_());
    }

    private SpiritReactorMenu(int id, Inventory inventory, BlockPos pos) {
        super(BlackTechGenerators.SPIRIT_REACTOR_MENU.get(), id, inventory, slotAt(inventory, pos),
                NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
        // A block that is not a MachineBlock falls back to grade 0.
        this.grade = inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_() instanceof MachineBlock block ? block.grade() : 0;
    }

    private static IItemHandler slotAt(Inventory inventory, BlockPos pos) {
        BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        // If no reactor stands at the position, an empty handler from nothing() takes its place.
        return entity instanceof SpiritReactorBlockEntity machine ? machine.stones() : nothing();
    }

    @Override public String machine() { return "spirit_reactor"; }
    @Override protected int slotKind() { return 1; }
    @Override public String upperUnit() { return "spiritual_energy"; }
    @Override public String lowerUnit() { return "fluid"; }

    /** The heat line for the coolant on board, or none while there is no coolant. */
    @Override public Component gradeLine() {
        int status = told();
        // Status 117 is shown as ruined coolant, 116 as water, and any other status gives no heat
        // line at all.
        int kind = status == 117 ? 2 : status == 116 ? 1 : 0;
        if (kind == 0) return null;
        // Reported value 5 is scaled by 1000 through ReactorRules.times.
        long heat = ReactorRules.times(number(5), 1000L);
        // The held amount is fixed at Long.MAX_VALUE and the carry at zero, so this figure depends
        // only on grade and kind, not on the coolant actually on board.
        long carry = ReactorRules.carried(Long.MAX_VALUE, ReactorRules.intakeAt(grade), kind, 0L);
        return Component.m_237110_("heat.teldavo_black_tech.reactor",
                new Object[] { figure(heat), figure(carry), PumpRules.kelvin(kind) });
    }

    @Override
    public Component barLine(String unit, long held, long capacity) {
        // Every unit other than fluid keeps the superclass's wording.
        if (!"fluid".equals(unit)) return super.barLine(unit, held, capacity);
        return Component.m_237110_("bar.teldavo_black_tech.coolant",
                new Object[] { figure(held), figure(capacity) });
    }
}
