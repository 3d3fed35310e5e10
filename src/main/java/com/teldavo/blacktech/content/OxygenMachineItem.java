/*
 * Builds the hover tooltip for a machine's placeable item: a description line, then a line whose
 * placeholders are filled by figures(), which picks numbers for each machine kind and scales most
 * of them by the item's grade through OxygenRules. The machine kind and grade are fixed at
 * construction and read by both figures() and the tooltip method. When the stack carries a block
 * tag without an "id" entry, the tooltip lists the carried amounts named by CarryRules and stops
 * there. Otherwise the parent class adds its own lines after the first two.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.OxygenConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Ties a block item to one machine kind and one grade; both fields are final, so an item instance
 * always describes the same machine.
 */
public class OxygenMachineItem extends MachineItem {

    private final BlackTechOxygen.Machine machine;
    private final int grade;

    /**
     * The block and properties go to MachineItem, while the machine and grade are kept here for
     * figures() and the tooltip.
     */
    public OxygenMachineItem(Block block, BlackTechOxygen.Machine machine, int grade, Item.Properties properties) {
        super(block, properties);
        this.machine = machine;
        this.grade = grade;
    }

    public BlackTechOxygen.Machine machine() {
        return machine;
    }

    public int grade() {
        return grade;
    }

    /** Grade-scaled figures for this machine's tooltip, in the order its lang key expects. */
    public static Object[] figures(BlackTechOxygen.Machine machine, int grade) {
        // This switch expression has no default, so every Machine constant needs a case here; a
        // new constant will not compile until it gets one. Figures passed to MachineMenu.figure
        // without going through OxygenRules, such as the plain 10 and 100 for GATHERER, stay the
        // same at every grade.
        return switch (machine) {
            case TANK -> new Object[]{MachineMenu.figure(OxygenRules.store(100_000L, grade)),
                    MachineMenu.figure(OxygenRules.speed(1_000L, grade))};
            case SPLITTER -> new Object[]{
                    MachineMenu.figure(OxygenRules.speed(10L, grade)),
                    MachineMenu.figure(OxygenRules.speed(10L, grade)),
                    MachineMenu.figure(OxygenRules.speed(20L, grade)),
                    MachineMenu.figure(OxygenRules.speed(100L, grade))};
            case ENGINE -> new Object[]{MachineMenu.figure(OxygenRules.speed(10L, grade)),
                    MachineMenu.figure(OxygenRules.made(30L, grade))};
            case VENT -> new Object[]{MachineMenu.figure(OxygenRules.speed(10L, grade)),
                    MachineMenu.figure(OxygenRules.store(10_000L, grade))};
            // A reach of -1 means the detector works anywhere.
            case DETECTOR -> new Object[]{OxygenRules.screenReach(grade) == -1
                    ? Component.m_237115_("oxygen.teldavo_black_tech.reach.anywhere")
                    : Component.m_237110_("oxygen.teldavo_black_tech.reach.blocks",
                            MachineMenu.figure(OxygenRules.screenReach(grade)))};
            case GATHERER -> new Object[]{MachineMenu.figure(OxygenRules.speed(10L, grade)),
                    MachineMenu.figure(10L), MachineMenu.figure(100L)};
            case REFINER -> new Object[]{MachineMenu.figure(OxygenRules.speed(100L, grade)),
                    MachineMenu.figure(OxygenRules.speed(40L, grade)),
                    MachineMenu.figure(1_000L), MachineMenu.figure(200L), MachineMenu.figure(780L),
                    MachineMenu.figure(10L), MachineMenu.figure(10L)};
            case DEATOMIZER -> new Object[]{MachineMenu.figure(OxygenRules.ticks(200, grade)),
                    MachineMenu.figure(OxygenRules.speed(100L, grade))};
            case REATOMIZER -> new Object[]{MachineMenu.figure(OxygenRules.atomOxygen(grade)),
                    MachineMenu.figure(OxygenRules.ticks(100, grade)),
                    MachineMenu.figure(OxygenRules.speed(80L, grade))};
            case LIQUEFIER -> new Object[]{MachineMenu.figure(OxygenRules.speed(100L, grade)),
                    MachineMenu.figure(OxygenRules.speed(80L, grade)), MachineMenu.figure(861L)};
            // The second figure is derived from the first: climateFe receives the grade-scaled
            // value of 1,000, so both lines change together as the grade changes.
            case HEATER, COOLER -> new Object[]{MachineMenu.figure(OxygenRules.speed(1_000L, grade)),
                    MachineMenu.figure(OxygenRules.climateFe(OxygenRules.speed(1_000L, grade)))};
            case PURIFIER -> new Object[]{MachineMenu.figure(OxygenRules.speed(10L, grade)),
                    MachineMenu.figure(OxygenRules.speed(20L, grade))};
            case MIXER -> new Object[]{MachineMenu.figure(OxygenRules.speed(100L, grade)),
                    MachineMenu.figure(OxygenRules.speed(40L, grade))};
            case RADIATOR -> new Object[]{MachineMenu.figure(OxygenRules.speed(10L, grade)),
                    MachineMenu.figure(OxygenRules.speed(100L, grade))};
            case EXCHANGER -> new Object[]{MachineMenu.figure(OxygenRules.speed(100L, grade)),
                    MachineMenu.figure(OxygenRules.speed(100L, grade))};
            case PUMP -> new Object[]{MachineMenu.figure(OxygenRules.speed(1_000L, grade)),
                    MachineMenu.figure(OxygenRules.speed(20L, grade))};
            // Step time in game ticks.
            case LITHOGRAPHY -> new Object[]{MachineMenu.figure(OxygenRules.ticks(200, grade)),
                    MachineMenu.figure(OxygenRules.speed(40L, grade))};
            // The third figure is the size of PhaseRules.PAIRS, so it changes with that list
            // rather than with grade; CRUCIBLE does the same with MeltRules.MELTS.
            case CRYO, VAPORIZER -> new Object[]{MachineMenu.figure(OxygenRules.speed(100L, grade)),
                    MachineMenu.figure(OxygenRules.speed(80L, grade)), MachineMenu.figure(PhaseRules.PAIRS.size())};
            case CRUCIBLE -> new Object[]{MachineMenu.figure(OxygenRules.speed(OxygenConfig.crucibleRate(), grade)),
                    MachineMenu.figure(OxygenRules.speed(OxygenConfig.cruciblePower(), grade)),
                    MachineMenu.figure(MeltRules.MELTS.size())};
            // Rate and power come from OxygenConfig and are scaled by grade, while 10,000 and the
            // first three columnShares entries are shown unscaled. columnShares must therefore
            // hold at least three values, or this case throws.
            case COLUMN -> {
                long[] sharesBp = OxygenConfig.columnShares();
                yield new Object[]{MachineMenu.figure(OxygenRules.speed(OxygenConfig.columnRate(), grade)),
                        MachineMenu.figure(OxygenRules.speed(OxygenConfig.columnPower(), grade)),
                        MachineMenu.figure(10_000L), MachineMenu.figure(sharesBp[0]),
                        MachineMenu.figure(sharesBp[1]), MachineMenu.figure(sharesBp[2])};
            }
        };
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        String id = "teldavo_black_tech";
        // The machine's description, then its grade-scaled figures.
        tooltip.add(Component.m_237115_("tooltip." + id + "." + machine.id)
                .m_130940_(ChatFormatting.GRAY));
        // The array from figures() fills this line's placeholders by position, so reordering a
        // case's entries changes which number appears in which slot.
        tooltip.add(Component.m_237110_("tooltip." + id + "." + machine.id + ".grade",
                figures(machine, grade)).m_130940_(ChatFormatting.DARK_AQUA));

        // A saved machine: show what it carries.
        CompoundTag block = BlockItem.m_186336_(stack);
        if (block != null && !block.m_128441_("id")) {
            // Each entry maps a saved key to a kind. The key both picks the unit's lang key
            // through CarryRules.UNITS and is read as a long from the tag.
            for (var entry : CarryRules.saves(machine.id).entrySet()) {
                String unit = CarryRules.UNITS.get(entry.getKey());
                long stored = block.m_128454_(entry.getKey());
                // Only kind-0 entries with a known unit and a positive amount are listed.
                if (entry.getValue() == 0 && unit != null && stored > 0) {
                    tooltip.add(Component.m_237110_("tooltip." + id + ".carry.store." + unit,
                            MachineMenu.figure(stored)).m_130940_(ChatFormatting.GRAY));
                }
            }
            // Returning here keeps the parent's tooltip lines off saved machines. Only stacks with
            // no tag, or whose tag has "id", reach the super call.
            return;
        }

        super.m_7373_(stack, level, tooltip, flag);
    }
}
