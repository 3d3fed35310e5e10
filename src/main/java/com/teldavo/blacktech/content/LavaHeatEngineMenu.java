/*
 * Builds the lava heat engine's screen on GeneratorMenu from either side. On the server it gets
 * the machine's live input and output handlers, its change callback and its readout. On the client
 * it reads the block position from the buffer and takes the handlers from the block entity there
 * in the client level, falling back to nothing() if that is not a lava heat engine. The client
 * side also uses NOTHING_TO_SAVE and a plain 30-slot data array. The overrides name the machine
 * and relabel the fuel bar and its rate as lava and fluid.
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
 * The lava heat engine's screen. The machinery is {@link GeneratorMenu}'s; this
 * is the wiring: which port is the input and which the output, and how the
 * units and the lava bar are labelled.
 */
public class LavaHeatEngineMenu extends GeneratorMenu {

    /** Server-side constructor. */
    public LavaHeatEngineMenu(int id, Inventory inventory, LavaHeatEngineBlockEntity machine) {
        super(BlackTechGenerators.LAVA_HEAT_ENGINE_MENU.get(), id, inventory,
                machine.input(), machine.output(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
    }

    /** Client-side constructor, from the block position sent with the menu. */
    public LavaHeatEngineMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, buf.m_130135_());
    }

    private LavaHeatEngineMenu(int id, Inventory inventory, BlockPos pos) {
        super(BlackTechGenerators.LAVA_HEAT_ENGINE_MENU.get(), id, inventory,
                slotAt(inventory, pos, false), slotAt(inventory, pos, true),
                NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private static IItemHandler slotAt(Inventory inventory, BlockPos pos, boolean output) {
        BlockEntity be = inventory.f_35978_.m_9236_().m_7702_(pos);
        if (be instanceof LavaHeatEngineBlockEntity machine) {
            return output ? machine.output() : machine.input();
        }
        return nothing();
    }

    @Override public String machine() { return "lava_heat_engine"; }
    @Override protected int slotKind() { return 1; }

    @Override public String upperUnit() { return "forge_energy"; }
    @Override public String lowerUnit() { return "fuel"; }
    /** The fuel's rate is shown as a fluid rate. */
    @Override public String rateUnit(String lower, boolean upper) {
        // A fuel rate is labelled as a fluid rate; any other lower unit is handled by
        // GeneratorMenu.
        return "fuel".equals(lower) ? "fluid"
                : super.rateUnit(lower, upper);
    }
    /** The fuel bar reads as lava held out of capacity. */
    @Override public Component barLine(String lower, long value, long capacity) {
        if (!"fuel".equals(lower)) return super.barLine(lower, value, capacity);
        // Value and capacity are each formatted by figure into the lava bar's translation.
        return Component.m_237110_("bar.teldavo_black_tech.lava",
                new Object[]{figure(value), figure(capacity)});
    }
}
