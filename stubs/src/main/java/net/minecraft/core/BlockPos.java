// Stand-in for Minecraft's `BlockPos` (host): only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

/** An immutable block position (the mutable subclass aside), packed to a long as 26/12/26 bits x/y/z. */
public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0); // ZERO

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    /** asLong(x, y, z): packs three ints into one long. */
    public static long m_121882_(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    public static int m_121983_(long packed) { return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); } // getX(long)
    public static int m_122008_(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); } // getY(long)
    public static int m_122015_(long packed) { return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); } // getZ(long)

    /** offset(packed, dir): the packed position one step over. */
    public static long m_121915_(long packed, Direction d) {
        return m_121882_(m_121983_(packed) + d.m_122429_(), m_122008_(packed) + d.m_122430_(), m_122015_(packed) + d.m_122431_());
    }

    public static BlockPos m_122022_(long packed) { return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed)); } // of(long)

    /** containing: the block holding the given point. */
    public static BlockPos m_274446_(Position p) {
        return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_());
    }

    /** containing(x, y, z): floors each coordinate. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public long m_121878_() { return m_121882_(x, y, z); } // asLong

    @Override
    public BlockPos m_7918_(int dx, int dy, int dz) { // offset
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }


    public BlockPos m_7494_() { return m_6630_(1); } // above
    public BlockPos m_6630_(int n) { return m_5484_(Direction.UP, n); } // above(n)
    public BlockPos m_7495_() { return m_6625_(1); } // below
    public BlockPos m_6625_(int n) { return m_5484_(Direction.DOWN, n); } // below(n)
    public BlockPos m_122012_() { return m_121945_(Direction.NORTH); } // north
    public BlockPos m_122019_() { return m_121945_(Direction.SOUTH); } // south
    public BlockPos m_122024_() { return m_121945_(Direction.WEST); } // west
    public BlockPos m_122029_() { return m_121945_(Direction.EAST); } // east

    public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); } // relative

    public BlockPos m_5484_(Direction d, int n) { // relative(dir, n)
        return n == 0 ? this : new BlockPos(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n);
    }

    public BlockPos m_7949_() { return this; } // immutable


    public net.minecraft.world.phys.Vec3 m_252807_() { return net.minecraft.world.phys.Vec3.m_82512_(this); } // getCenter

    /** betweenClosed: every position in the box, corners included. */
    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
        List<BlockPos> out = new ArrayList<>();
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
                    out.add(new BlockPos(x, y, z));
        return out;
    }

    /** betweenClosed(a, b). */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos m_122178_(int x, int y, int z) { // set
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos m_142448_(int y) { this.y = y; return this; } // setY




        @Override
        public BlockPos m_7949_() { return new BlockPos(x, y, z); } // immutable
    }
}
