/*
 * Supplies the blocks drawn as a cultivation chamber's shell image. isCore tells whether a state
 * is the chamber core, and formed scans the structure in front of the core and reports whether it
 * is complete. shows maps a pattern letter to a block state: 'D' gives the lower half of a powered
 * sliding door, and 'G' and 'H' give glass and casing. The glass and casing are drawn at the
 * weakest shell grade already standing around the core, which gradeStanding finds.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.registries.RegistryObject;

/**
The shell images a formed cultivation chamber draws.
*/
final class ChamberImage implements ShapeImages.Chamber {

    @Override
    public boolean isCore(BlockState state) {
        // isPresent is checked first so get is never called on an entry that is not registered.
        return BlackTechChamber.CHAMBER_CORE.isPresent() && state.m_60713_(BlackTechChamber.CHAMBER_CORE.get());
    }

    @Override
    public boolean formed(Level level, BlockPos core, BlockState state) {
        return Works.scan(
                level, core, "cultivation_chamber", FacingMachineBlock.front(state)
        ).formed();
    }

    @Override
    public BlockState shows(char asks, Level level, BlockPos core) {
        // gradeStanding's -1 (core not a facing machine, or no shell placed) is floored to 0, so
        // an unbuilt chamber is drawn at the lowest grade.
        int grade = Math.max(0, gradeStanding(level, core));
        if (asks == 'D') {
            RegistryObject<Block> door = BlackTechDoors.DOORS.get(
                    PoweredDoorRules.name("powered_sliding_door", 0)
            );
            // Yields null rather than throwing when the door entry is missing from the map or not
            // yet present.
            return door != null && door.isPresent()
                    ? door.get()
                            .m_49966_()
                            .m_61124_(PoweredDoorBlock.HALF, DoubleBlockHalf.LOWER)
                    : null;
        }
        return switch (asks) {
            case 'G' -> of(BlackTechChamber.GLASSES, grade);
            case 'H' -> of(BlackTechChamber.CASINGS, grade);
            // Any letter other than 'D', 'G' or 'H' draws nothing.
            default -> null;
        };
    }

    private static BlockState of(List<RegistryObject<Block>> blocks, int grade) {
        // ChamberRules.grade clamps the index into 0..GRADES-1, so a grade of 7 reads slot 4 and
        // -2 reads slot 0.
        RegistryObject<Block> block = blocks.get(ChamberRules.grade(grade));
        return block.isPresent() ? block.get().m_49966_() : null;
    }

    /**
     * The lowest shell grade among the chamber's places, or -1 when
     * the core is no facing machine or no shell block stands.
     */
    private static int gradeStanding(Level level, BlockPos core) {
        BlockState center = level.m_8055_(core);
        if (!(center.m_60734_() instanceof FacingMachineBlock)) {
            return -1;
        }
        // MAX_VALUE is a sentinel for no shell found. Places without a ChamberShell are skipped,
        // so a half-built chamber reports the weakest of the shells already placed.
        int lowest = Integer.MAX_VALUE;
        for (WorksRules.Place place : WorksRules.places(WorksRules.CULTIVATION_CHAMBER)) {
            BlockState at = level.m_8055_(Works.at(
                    core, FacingMachineBlock.front(center), place
            ));
            if (at.m_60734_() instanceof ChamberShell shell) {
                lowest = Math.min(lowest, shell.grade());
            }
        }
        return lowest == Integer.MAX_VALUE ? -1 : lowest;
    }
}
