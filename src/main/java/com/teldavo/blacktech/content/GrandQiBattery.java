package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Joining and parting the eight-block grand battery cube (see
 * FormationRules).
 */
public final class GrandQiBattery {
    private static final float VOLUME = 0.6f;
    private static final float PITCH = 1.4f;

    private GrandQiBattery() {
    }

    static FormationRules.Batteries batteries(Level level) {
        return new FormationRules.Batteries() {
            @Override
            public int grade(int x, int y, int z) {
                BlockPos pos = new BlockPos(x, y, z);
                if (!level.m_46749_(pos)) {
                    return -1;
                }

                if (!(level.m_8055_(pos).m_60734_() instanceof QiBatteryBlock battery)) {
                    return -1;
                }

                return level.m_7702_(pos) instanceof QiBatteryBlockEntity ? battery.grade() : -1;
            }

            @Override
            public boolean alone(int x, int y, int z) {
                BlockPos pos = new BlockPos(x, y, z);
                return level.m_46749_(pos)
                        && QiBatteryBlock.part(level.m_8055_(pos)) == 0;
            }
        };
    }

    /** The cube's start corner, from the position of one of its parts. */
    public static BlockPos corner(BlockPos pos, int part) {
        int octant = Math.max(0, FormationRules.partOctant(part));
        return pos.m_7918_(-FormationRules.octantX(octant), -FormationRules.octantY(octant),
                -FormationRules.octantZ(octant));
    }

    /** The world position of an octant, given the cube's start corner. */
    public static BlockPos at(BlockPos corner, int octant) {
        return corner.m_7918_(FormationRules.octantX(octant), FormationRules.octantY(octant),
                FormationRules.octantZ(octant));
    }

    /** The direction the cube holding this part faces. */
    public static Direction front(int part) {
        return Direction.m_122376_(FormationRules.frontFace(Math.max(0, FormationRules.partFront(part))));
    }

    /**
     * The eight parts of the cube holding {@code pos}, or null if any of them
     * is unloaded or no longer holds its expected part.
     */
    static QiBatteryBlockEntity[] parts(Level level, BlockPos pos, int part, Block block) {
        if (level == null || part == 0) {
            return null;
        }

        BlockPos start = corner(pos, part);
        int myFront = FormationRules.partFront(part);
        QiBatteryBlockEntity[] parts = new QiBatteryBlockEntity[8];
        for (int octant = 0; octant < 8; octant++) {
            BlockPos at = at(start, octant);
            if (!level.m_46749_(at)) {
                return null;
            }
            if (!holds(level, at, FormationRules.grandPart(octant, myFront), block)) {
                return null;
            }
            parts[octant] = (QiBatteryBlockEntity) level.m_7702_(at);
        }
        return parts;
    }

    /** True when a loaded octant of the cube no longer holds its expected part. */
    static boolean broken(Level level, BlockPos pos, int part, Block block) {
        if (level == null || part == 0) {
            return false;
        }

        BlockPos start = corner(pos, part);
        int myFront = FormationRules.partFront(part);
        for (int octant = 0; octant < 8; octant++) {
            BlockPos at = at(start, octant);
            if (level.m_46749_(at) && !holds(level, at, FormationRules.grandPart(octant, myFront), block)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(Level level, BlockPos at, int part, Block block) {
        BlockState state = level.m_8055_(at);
        return state.m_60713_(block)
                && QiBatteryBlock.part(state) == part
                && level.m_7702_(at) instanceof QiBatteryBlockEntity;
    }

    /**
     * Try to form a cube from whatever batteries sit around {@code pos}.
     * The player just places the block that completes the lot; if it does,
     * all eight join at once. Server-side only; a block that is already part
     * of a cube forms nothing.
     *
     * @return true if a cube was formed this call
     */
    public static boolean form(Level level, BlockPos pos) {
        if (level == null || level.m_5776_() || !level.m_46749_(pos)) {
            return false;
        }

        BlockState placed = level.m_8055_(pos);
        if (!(placed.m_60734_() instanceof QiBatteryBlock) || QiBatteryBlock.part(placed) != 0) {
            return false;
        }

        int[] found = FormationRules.grandCube(batteries(level), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        if (found == null) {
            return false;
        }

        BlockPos start = new BlockPos(found[0], found[1], found[2]);
        QiBatteryBlockEntity[] parts = new QiBatteryBlockEntity[8];
        long[] charges = new long[8];
        for (int octant = 0; octant < 8; octant++) {
            if (!(level.m_7702_(at(start, octant)) instanceof QiBatteryBlockEntity battery)) {
                return false;
            }
            parts[octant] = battery;
            charges[octant] = battery.energy();
        }

        // The whole machine faces whichever way the block that completed it
        // faces, however its neighbours happen to be set.
        int front = Math.max(0, FormationRules.faceFront(FacingMachineBlock.front(placed).m_122411_()));
        long[] shares = FormationRules.merged(charges);
        int mode = parts[0].redstoneMode();
        for (int octant = 0; octant < 8; octant++) {
            parts[octant].joinGrand(FormationRules.grandPart(octant, front), shares[octant], mode);
        }

        level.m_5594_(null, at(start, 7), SoundEvents.f_11736_, SoundSource.BLOCKS, VOLUME, PITCH);
        return true;
    }

    /** Part a broken battery off its cube, settling the others. */
    public static void unform(Level level, BlockPos broken, int part) {
        if (part == 0) {
            return;
        }

        unform(level, corner(broken, part), FormationRules.partFront(part), broken);
    }

    /** Part whichever blocks of an eight-cube still hold their part, settling them. */
    static void unform(Level level, BlockPos corner, int front, BlockPos except) {
        if (level == null || level.m_5776_()) {
            return;
        }

        boolean any = false;
        for (int octant = 0; octant < 8; octant++) {
            BlockPos at = at(corner, octant);
            if (at.equals(except) || !level.m_46749_(at)) {
                continue;
            }

            BlockState state = level.m_8055_(at);
            if (QiBatteryBlock.part(state) != FormationRules.grandPart(octant, front)) {
                continue;
            }

            if (level.m_7702_(at) instanceof QiBatteryBlockEntity battery) {
                battery.leaveGrand();
                level.m_186460_(at, state.m_60734_(), 1);
                any = true;
            }
        }

        if (any) {
            level.m_5594_(null, except != null ? except : corner, SoundEvents.f_11738_, SoundSource.BLOCKS, VOLUME, PITCH);
        }
    }
}
