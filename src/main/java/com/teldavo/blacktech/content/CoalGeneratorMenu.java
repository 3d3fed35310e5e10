/*
 * Coal generator menu, built two ways: on the server from the block entity, where the tank data
 * reads the machine's packed fuel figure live, and on the client from a position in the buffer,
 * where blank container data receives synced values. The fuel bar's figures arrive carried and are
 * uncarried before they are shown, read or filled, while the progress bar keeps the base handling.
 * The tank line joins its four int pieces back into the packed long.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * The coal generator's menu: a fume bar, a fuel bar whose figure may be
 * carried past what a Long holds, and a line for the fuel tank.
 */
public class CoalGeneratorMenu extends GeneratorMenu {

    public static final String FUME_BAR = "coal_fume";

    /** The fuel tank's readout slots. */
    public static final int FUEL_SLOTS = 4;

    /** The fuel tank's packed figure, split into pieces; read-only. */
    private final ContainerData tank;

    public CoalGeneratorMenu(int id, Inventory inventory, final CoalGeneratorBlockEntity machine) {
        super(BlackTechGenerators.COAL_GENERATOR_MENU.get(), id, inventory,
                machine.fuel(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_());
        this.tank = new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Each read cuts one piece from a fresh fuelFigure, so the figure is never cached.
                return MachineRules.piece(machine.fuelFigure(), index);
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return FUEL_SLOTS;
            }
        };
        // Both constructors add the tank data at the same point, after super, so its slot indices
        // match on both sides.
        m_38884_(tank);
    }

    public CoalGeneratorMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Reads the position the server wrote for this menu.
        this(id, inventory, data.m_130135_());
    }

    private CoalGeneratorMenu(int id, Inventory inventory, BlockPos pos) {
        super(BlackTechGenerators.COAL_GENERATOR_MENU.get(), id, inventory,
                fuelAt(inventory, pos), NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
        this.tank = new SimpleContainerData(FUEL_SLOTS);
        m_38884_(tank);
    }

    @Override
    public Component heavenLine() {
        // Rejoins the four synced pieces; 250 matches what kindleFuel spends per share.
        long packed = MachineRules.joined(
                tank.m_6413_(0), tank.m_6413_(1), tank.m_6413_(2), tank.m_6413_(3));
        return Component.m_237110_(
                "fume.teldavo_black_tech.line.coal_fuel",
                figure(OxygenRules.high(packed)), figure(OxygenRules.low(packed)), figure(250));
    }

    private static IItemHandler fuelAt(Inventory inventory, BlockPos pos) {
        BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        // Falls back to nothing() when the position holds no coal generator.
        return entity instanceof CoalGeneratorBlockEntity machine ? machine.fuel() : nothing();
    }

    @Override
    public String machine() {
        return "coal_generator";
    }

    @Override
    protected int slotKind() {
        return 1;
    }

    @Override
    public String upperUnit() {
        return "progress";
    }

    @Override
    public String lowerUnit() {
        return "fuel";
    }

    @Override
    public Component barLine(String unit, long held, long capacity) {
        if ("progress".equals(unit)) {
            return Component.m_237110_("bar.teldavo_black_tech.coal_fume", figure(held), figure(capacity));
        }
        // The fuel figures arrive carried, so they are shown unpacked.
        return Component.m_237110_("bar.teldavo_black_tech.coal_fuel",
                great(DenseRules.uncarried(held)), great(DenseRules.uncarried(capacity)));
    }

    @Override
    public long barReading(String unit, long held) {
        // The fuel bar reads the share of the unpacked figure.
        if ("fuel".equals(unit)) {
            // Reads the share of the uncarried figure, so the reading stays a long even for dense
            // coal.
            return DenseRules.share(DenseRules.uncarried(held));
        }
        return super.barReading(unit, held);
    }

    @Override
    public String rateUnit(String unit, boolean upper) {
        // Both bars report their rate as coal fume.
        return "coal_fume";
    }

    @Override
    public int barFill(String unit, long held, long capacity, int width) {
        // The fuel figures are carried, so the fill is worked out from them.
        if ("fuel".equals(unit)) {
            // DenseRules.barFill works from the carried figures directly rather than unpacking
            // them.
            return DenseRules.barFill(held, capacity, width);
        }
        return super.barFill(unit, held, capacity, width);
    }

    @Override
    public Component statusLine() {
        // While burning, the line shows the readout's rate and the unpacked fuel figure.
        if (told() == 101) {
            return Component.m_237110_("status.teldavo_black_tech.coal_burning",
                    figure(number(4)),
                    great(DenseRules.uncarried(number(5))));
        }
        return super.statusLine();
    }
}
