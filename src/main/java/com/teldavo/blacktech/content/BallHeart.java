/*
 * Holds a spherical reactor heart's server-side structure state and the client's copy of what it
 * shows. The owner calls tick every game tick. After a rest, a BallRules.Read over the space
 * lookup steps a batch of blocks per tick until it yields a Ball. That result replaces radius,
 * lasers, beams and packed port positions, and binds the loaded port block entities to this heart.
 * fire and cool accumulate and reset heat, and writeShown and readShown carry the display values
 * across.
 */
package com.teldavo.blacktech.content;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * 球形反应堆心脏的状态：分批扫描结构、记录故障、累积点火热量、
 * 同步给客户端的显示数据和渲染盒。
 */
final class BallHeart {
    /** 两次扫描之间歇息的刻数。 */
    static final int REST_TICKS = 20;

    /* 同步显示数据用的键。 */
    static final String TAG_BEAMS = "Beams";
    static final String TAG_RADIUS = "Radius";
    static final String TAG_HEAT = "Heat";

    private BallRules.Read reading;
    private int rest = REST_TICKS;

    /**
     * 0 means formed. A finished read reporting 1 is ignored by tick.
     */
    private int fault = 1; // 还没扫出结果
    private int faultX;
    private int faultY;
    private int faultZ;
    private int faultFigure;

    private int radius;
    private int lasers;
    private int[] beams = new int[0];
    private long[] ports = new long[0]; // 成形时各端口的世界坐标（打包）；未成形时为空
    private long chamber;            // {@link #chamber()}
    /**
     * -1 never equals any radius stored here, so the first chamber() call always computes.
     */
    private int chamberOf = -1;      // chamber 按哪个半径算出

    private long heat; // {@link #heatToLight}
    private int heatShown;           // {@link BallRules#heatPercent}

    boolean formed() {
        return fault == 0;
    }

    int fault() {
        return fault;
    }

    int radius() {
        return radius;
    }

    int lasers() {
        return lasers;
    }

    int[] beams() {
        return beams;
    }

    long[] ports() {
        return ports;
    }

    long chamber() {
        // The value is cached per radius. Radii below 4, including the unformed 0, give 0 without
        // calling BallRules.
        if (chamberOf != radius) {
            chamber = radius >= 4 ? BallRules.chamberBlocks(radius) : 0L;
            chamberOf = radius;
        }
        return chamber;
    }

    /** 点火所需的热量。 */
    long heatToLight(int beamsOftheKind) {
        return BallRules.heatToLight(radius, beamsOftheKind);
    }

    /** 累加一刻的热量；够点火时返回 true。 */
    boolean fire(int beamsOftheKind) {
        long need = heatToLight(beamsOftheKind);
        heat = BallRules.heated(heat, lasers, need);
        return BallRules.lights(heat, need);
    }

    /** 热量清零。 */
    void cool() {
        heat = 0L;
    }

    /** 离点火还需几刻。 */
    long ticksLeftToLight(int beamsOftheKind) {
        // Without lasers the wait is reported as endless, which also keeps the division below from
        // dividing by zero.
        if (lasers <= 0) {
            return Long.MAX_VALUE;
        }
        // Rounds up, treating lasers as the heat gained per tick. With need 1000, heat 250 and 4
        // lasers: (750 + 3) / 4 = 188 ticks. Heat already past the need gives 0.
        long rest = Math.max(0L, heatToLight(beamsOftheKind) - heat);
        long each = lasers * 1L;
        return (rest + each - 1) / each;
    }

    int heatPercent(int beamsOftheKind) {
        return BallRules.heatPercent(heat, heatToLight(beamsOftheKind));
    }

    int heatShown() {
        return heatShown;
    }

    boolean hasPort(BlockPos pos) {
        long at = pos.m_121878_();
        for (long port : ports) {
            if (port == at) {
                return true;
            }
        }
        return false;
    }

    /** 读心脏周围各格的类别。 */
    static BallRules.Space space(Level level, BlockPos heart) {
        // Every call of the returned lookup reuses this one mutable position. Codes returned: 6
        // for outside build height or non-air blocks that are not fusion blocks, 0 unloaded, the
        // part's ballKind, 4 port, 5 core or stone dump, 1 air.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        return (dx, dy, dz) -> {
            at.m_122178_(heart.m_123341_() + dx, heart.m_123342_() + dy, heart.m_123343_() + dz);
            if (level.m_151570_(at)) {
                return 6;
            }
            if (!level.m_46749_(at)) {
                return 0; // 未加载
            }
            BlockState state = level.m_8055_(at);
            Block block = state.m_60734_();
            if (block instanceof FusionPartBlock part) {
                return part.ballKind();
            }
            if (block instanceof FusionPortBlock) {
                return 4;
            }
            if (block instanceof FusionCoreBlock || block instanceof StoneDumpBlock) {
                return 5;
            }
            return state.m_60795_() ? 1 : 6;
        };
    }

    /**
     * 推进一次扫描，扫完就定型。结构有变时返回 true。
     */
    boolean tick(Level level, BlockPos heart, int mostRadius, int blocksATick) {
        if (reading == null) {
            // rest starts at REST_TICKS, so the first scan begins on the first call. After each
            // scan, 19 calls return early and the 20th starts the next scan.
            if (++rest < REST_TICKS) {
                return false;
            }
            rest = 0;
            reading = new BallRules.Read(space(level, heart), mostRadius);
        }
        BallRules.Ball ball = reading.step(BallRules.readBlocks(blocksATick));
        if (ball == null) {
            return false; // 下一刻接着
        }
        reading = null;
        // A fault-1 result leaves all earlier state untouched, including a formed structure.
        if (ball.fault() == 1) {
            return false;
        }
        long[] now = new long[ball.portCount()];
        int[] at = ball.ports();
        for (int i = 0; i < now.length; i++) {
            now[i] = BlockPos.m_121882_(heart.m_123341_() + at[3 * i],
                    heart.m_123342_() + at[3 * i + 1],
                    heart.m_123343_() + at[3 * i + 2]);
        }
        // The comparison runs before any field is overwritten. Ports are compared as the newly
        // packed world positions.
        boolean changed = fault != ball.fault() || radius != ball.radius() || lasers != ball.lasers()
                || !Arrays.equals(beams, ball.beams()) || !Arrays.equals(ports, now);
        fault = ball.fault();
        faultX = ball.fx();
        faultY = ball.fy();
        faultZ = ball.fz();
        // 故障 3 显示相对 y，其余显示半径。
        faultFigure = ball.fault() == 3
                ? ball.fy() : ball.radius();
        // An unformed result still records the fault and its position, but clears radius, lasers,
        // beams and ports.
        radius = ball.formed() ? ball.radius() : 0;
        lasers = ball.formed() ? ball.lasers() : 0;
        beams = ball.formed() ? ball.beams() : new int[0];
        ports = ball.formed() ? now : new long[0];
        if (ball.formed()) {
            // Binding is redone after every formed scan, not only when something changed. Ports in
            // unloaded chunks are skipped until a later scan.
            for (long port : ports) {
                BlockPos p = BlockPos.m_122022_(port);
                if (level.m_46749_(p) && level.m_7702_(p) instanceof FusionPortBlockEntity bound) {
                    bound.bind(heart);
                }
            }
        }
        return changed;
    }

    /** 故障说明：出错的位置和相关数值。 */
    Component faultLine(String reactor, BlockPos heart) {
        BlockPos where = heart.m_7918_(faultX, faultY, faultZ);
        return Component.m_237110_("message.teldavo_black_tech." + reactor + ".fault."
                        + BallRules.faultWord(fault),
                where.m_123341_(), where.m_123342_(), where.m_123343_(), faultFigure);
    }

    Component sizeLine(String reactor) {
        // The size is shown as a diameter: radius 4 reads as 9.
        return Component.m_237110_("message.teldavo_black_tech." + reactor + ".ball",
                2 * radius + 1, lasers, ports.length);
    }

    void writeShown(CompoundTag tag, int heatPercent) {
        tag.m_128405_(TAG_RADIUS, radius);
        tag.m_128385_(TAG_BEAMS, beams);
        tag.m_128405_(TAG_HEAT, heatPercent);
    }

    /**
     * 客户端读取服务器同步来的显示数据，越界的值截断或丢弃。
     */
    void readShown(CompoundTag tag) {
        // Only radius, beams and heat percent arrive. A beams array whose length is not a multiple
        // of three, or is longer than 300, becomes empty.
        radius = Math.max(0, Math.min(2000, tag.m_128451_(TAG_RADIUS)));
        heatShown = Math.max(0, Math.min(100, tag.m_128451_(TAG_HEAT)));
        int[] read = tag.m_128465_(TAG_BEAMS);
        beams = read.length % 3 == 0 && read.length <= 300 ? read : new int[0];
    }

    /**
     * 渲染盒：以心脏为中心，按半径向外扩，至少扩 2 格。
     */
    AABB renderBox(BlockPos heart) {
        // Radius 0 still reaches 2. Radius 5 reaches 6, which widens the heart's block box to 13.
        int reach = Math.max(2, radius + 1);
        return new AABB(heart).m_82377_(reach, reach, reach);
    }
}
