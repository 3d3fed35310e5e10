package com.teldavo.blacktech.content;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads a formation from one of its blocks - the grand qi battery, a reservoir controller, a
 * turbine valve or a celestial focus - and holds the client hooks that open the diagram screen and
 * mark the formation in the world.
 */
public final class FormationGuide {
    /** How long a mark stands, in ticks. */
    public static final int MARK_TICKS = 200;

    private FormationGuide() {
    }

    /**
     * A box to mark in the world.
     *
     * @param minX the corner's x
     * @param minY the corner's y
     * @param minZ the corner's z
     * @param maxX the far corner's x, exclusive
     * @param maxY the far corner's y, exclusive
     * @param maxZ the far corner's z, exclusive
     * @param fault whether the box marks a fault rather than a whole formation
     */
    public record Mark(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, boolean fault) {
        /** A mark around one block. */
        public static Mark block(BlockPos pos, boolean fault) {
            return new Mark(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                    pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1, fault);
        }
    }

    /** A verdict's message line and the mark that goes with it. */
    public record Reading(Component line, Mark mark) {
    }

    private static Runnable opener = () -> {
    };
    private static Consumer<Mark> marker = mark -> {
    };

    /**
     * Sets the client hooks - the screen opener and the marker. A null hook does nothing, so
     * unset hooks leave everything here silent.
     */
    public static void hooks(Runnable open, Consumer<Mark> mark) {
        opener = open == null ? () -> {
        } : open;
        marker = mark == null ? mark1 -> {
        } : mark;
    }

    /** Opens the diagram screen through the hook. */
    public static void open() {
        opener.run();
    }

    /** Marks a box through the hook. */
    public static void mark(Mark mark) {
        marker.accept(mark);
    }

    /**
     * Reads the formation a block belongs to, with where to look when it is not whole. Null when
     * the chunk is not loaded or the block is not one this reads.
     */
    public static Reading read(Level level, BlockPos clicked) {
        if (level == null || !level.m_46749_(clicked)) return null;
        BlockState state = level.m_8055_(clicked);
        if (state.m_60734_() instanceof QiBatteryBlock && level.m_7702_(clicked) instanceof QiBatteryBlockEntity) {
            return grand(level, clicked, state);
        }
        if (state.m_60734_() instanceof ReservoirControllerBlock) {
            Direction facing = state.m_61143_(ReservoirControllerBlock.FACING);
            return shell(Reservoirs.read(level, clicked, facing), clicked);
        }
        if (state.m_60734_() instanceof TurbineValveBlock) {
            return turbine(Turbines.find(level, clicked), clicked);
        }
        if (level.m_7702_(clicked) instanceof CelestialFocusBlockEntity focus) {
            return array(focus.ring(), clicked);
        }
        return null;
    }

    // -- One reading per kind of formation --

    private static Reading array(CelestialRules.Ring ring, BlockPos focus) {
        String word = "array." + CelestialRules.faultWord(ring.fault());
        int reach = 10;
        if (ring.formed()) {
            return new Reading(line(word, ring.mirrors()),
                    new Mark(focus.m_123341_() - reach, focus.m_123342_(), focus.m_123343_() - reach,
                            focus.m_123341_() + reach + 1, focus.m_123342_() + 1, focus.m_123343_() + reach + 1, false));
        }
        BlockPos at = CelestialRules.faultHasPlace(ring.fault())
                ? focus.m_7918_(ring.dx(), 0, ring.dz()) : focus;
        return new Reading(line(word, ring.mirrors(), at.m_123341_(), at.m_123342_(), at.m_123343_()),
                Mark.block(at, true));
    }

    private static Reading turbine(TurbineRules.Found found, BlockPos valve) {
        String word = "turbine." + TurbineRules.faultWord(found.fault());
        if (found.whole()) {
            return new Reading(line(word, found.x(), found.y(), found.z()),
                    new Mark(found.x(), found.y(), found.z(),
                            found.x() + found.sizeX(), found.y() + found.sizeY(), found.z() + found.sizeZ(), false));
        }
        // Fault 1 is marked on the valve itself.
        BlockPos at = found.fault() == 1
                ? valve : new BlockPos(found.faultX(), found.faultY(), found.faultZ());
        return new Reading(line(word, at.m_123341_(), at.m_123342_(), at.m_123343_()), Mark.block(at, true));
    }

    private static Reading shell(FormationRules.Shell shell, BlockPos controller) {
        String word = "shell." + FormationRules.faultWord(shell.fault());
        if (shell.formed()) {
            FormationRules.Box box = shell.box();
            return new Reading(line(word, shell.x(), shell.y(), shell.z()),
                    new Mark(box.x(), box.y(), box.z(),
                            box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1, false));
        }
        BlockPos at = FormationRules.faultHasPlace(shell.fault()) || isOpen(shell.fault())
                ? new BlockPos(shell.x(), shell.y(), shell.z()) : controller;
        return new Reading(line(word, at.m_123341_(), at.m_123342_(), at.m_123343_()), Mark.block(at, true));
    }

    /** Whether a shell fault is one of faults 3 to 7, which are marked at the shell's place. */
    private static boolean isOpen(int fault) {
        return fault >= 3 && fault <= 7;
    }

    // -- The grand qi battery --

    private static Reading grand(Level level, BlockPos clicked, BlockState state) {
        int part = QiBatteryBlock.part(state);
        if (part != 0) {
            BlockPos corner = GrandQiBattery.corner(clicked, part);
            return new Reading(line("grand." + FormationRules.GRAND_WORDS.get(0)),
                    cube(corner, false));
        }
        FormationRules.GrandReading reading = FormationRules.grandReading(
                GrandQiBattery.batteries(level), clicked.m_123341_(), clicked.m_123342_(), clicked.m_123343_());
        String word = "grand." + FormationRules.GRAND_WORDS.get(reading.fault());
        if (reading.whole()) {
            return new Reading(line(word),
                    cube(new BlockPos(reading.cornerX(), reading.cornerY(), reading.cornerZ()), false));
        }
        BlockPos at = new BlockPos(reading.x(), reading.y(), reading.z());
        return new Reading(line(word, reading.found(), at.m_123341_(), at.m_123342_(), at.m_123343_()),
                Mark.block(at, true));
    }

    /** A mark around the grand battery's two-block cube, from its corner. */
    private static Mark cube(BlockPos corner, boolean fault) {
        int side = 2;
        return new Mark(corner.m_123341_(), corner.m_123342_(), corner.m_123343_(),
                corner.m_123341_() + side, corner.m_123342_() + side, corner.m_123343_() + side, fault);
    }

    // -- The message lines --

    static Component line(String key, Object... args) {
        return Component.m_237110_("message.teldavo_black_tech.formation." + key, args);
    }
}
