// Stand-in for Minecraft's `Direction` (host): only the members this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** The six block faces, in the host's order DOWN, UP, NORTH, SOUTH, WEST, EAST (north is -z, east is +x). */
public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, 0, -1, 0),
    UP(1, 0, -1, 0, 1, 0),
    NORTH(2, 3, 2, 0, 0, -1),
    SOUTH(3, 2, 0, 0, 0, 1),
    WEST(4, 5, 1, -1, 0, 0),
    EAST(5, 4, 3, 1, 0, 0);

    private static final Direction[] HORIZONTALS = {SOUTH, WEST, NORTH, EAST}; // by 2D data value

    private final int data3d;
    private final int opposite;
    private final int data2d;
    private final int dx, dy, dz;

    Direction(int data3d, int opposite, int data2d, int dx, int dy, int dz) {
        this.data3d = data3d;
        this.opposite = opposite;
        this.data2d = data2d;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int m_122411_() { return data3d; } // get3DDataValue: the ordinal
    public int m_122416_() { return data2d; } // get2DDataValue: S=0, W=1, N=2, E=3, vertical -1
    public Direction m_122424_() { return values()[opposite]; } // getOpposite
    public int m_122429_() { return dx; } // getStepX
    public int m_122430_() { return dy; } // getStepY
    public int m_122431_() { return dz; } // getStepZ

    public Axis m_122434_() { return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z; } // getAxis


    /** getClockWise: turned a quarter clockwise seen from above (vertical faces stay). */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** getCounterClockWise. */
    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public float m_122435_() { return (float) ((data2d & 3) * 90); } // toYRot

    public String m_122433_() { return name().toLowerCase(Locale.ROOT); } // getName

    @Override
    public String m_7912_() { return m_122433_(); } // getSerializedName

    public static Direction m_122376_(int index) { return values()[Math.abs(index % 6)]; } // from3DDataValue

    public static Direction m_122407_(int index) { return HORIZONTALS[Math.abs(index % 4)]; } // from2DDataValue

    /** fromYRot: the horizontal face a yaw (degrees) looks toward. */
    public static Direction m_122364_(double yaw) { return m_122407_((int) Math.floor(yaw / 90.0 + 0.5) & 3); }

    /** fromDelta: the face with exactly that unit step, or null. */
    public static Direction m_122378_(int dx, int dy, int dz) {
        for (Direction d : values()) {
            if (d.dx == dx && d.dy == dy && d.dz == dz) return d;
        }
        return null;
    }

    /** getNearest: the face closest to the given vector. */
    public static Direction m_122372_(double x, double y, double z) {
        Direction best = NORTH;
        double most = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > most) {
                most = dot;
                best = d;
            }
        }
        return best;
    }

    /** getNearest(x, y, z) as floats: same as the double form. */
    public static Direction m_122366_(double x, double y, double z) { return m_122372_(x, y, z); }

    @Override
    public String toString() { return m_122433_(); }

    /** The three axes. */
    public enum Axis implements StringRepresentable {
        X, Y, Z;

        public boolean m_122479_() { return this != Y; } // isHorizontal


        public String m_122477_() { return name().toLowerCase(Locale.ROOT); } // getName

        @Override
        public String m_7912_() { return m_122477_(); } // getSerializedName
    }


    /** Face groups: the four horizontal faces, the two vertical ones. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) { this.faces = List.of(faces); }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }

        public boolean test(Direction d) { return faces.contains(d); }
    }
}
