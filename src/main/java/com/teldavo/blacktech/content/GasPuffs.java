/*
 * Sprays particles out of a machine face as a rough picture of how much gas moved. Rules.puffs
 * turns the millibucket amount into a puff count. out places each puff just outside the face, with
 * random spread across the face, and sends it drifting along the face direction.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;

/**
 * Puffs of particles poured out of a machine face, one for every
 * {@link Rules#MB_A_PUFF} mb of gas, up to {@link Rules#MOST_PUFFS}.
 */
public final class GasPuffs {

    private GasPuffs() {
    }

    /** The pure count of a spray, worked out without a level. */
    public static final class Rules {

        /** mb of gas per puff. */
        public static final long MB_A_PUFF = 10L;

        /** The most puffs one spray makes. */
        public static final int MOST_PUFFS = 10;

        private Rules() {
        }

        /**
         * How many puffs stand for {@code mb} of gas. Never zero for anything that
         * moved at all: 7 mb still gives one puff.
         * <p>
         * Zero for nothing.
         */
        public static int puffs(long mb) {
            // Examples: 0 or a negative amount gives 0; 7 gives 7 / 10 = 0, raised to 1; 45 gives
            // 4; 250 gives 25, capped at 10.
            if (mb <= 0L) return 0;
            return (int) Math.max(1L, Math.min(MOST_PUFFS, mb / MB_A_PUFF));
        }
    }

    /** How far from the block centre, along the face, a puff starts. */
    static final double FROM = 0.6;
    /** How fast the puffs fly — a drift, not a shot. */
    static final double SPEED = 0.15;
    /** How far either side of the centre a puff starts, so two puffs are not the same puff twice. */
    static final double STRAY = 0.3;

    public static void out(ServerLevel level, BlockPos at, Direction face, long mb) {
        int puffs = Rules.puffs(mb);
        // These are the face's unit steps. Exactly one is nonzero for a block face, and it fixes
        // both the offset and the drift direction.
        double x = face.m_122429_(), y = face.m_122430_(), z = face.m_122431_();
        for (int i = 0; i < puffs; i++) {
            // spread across the opening so the spray reads as a column of air and not
            // a single dot of steam — perpendicular only, so along-the-face stays true
            double spreadX = (level.f_46441_.m_188500_() - 0.5) * 2.0 * STRAY;
            double spreadY = (level.f_46441_.m_188500_() - 0.5) * 2.0 * STRAY;
            double spreadZ = (level.f_46441_.m_188500_() - 0.5) * 2.0 * STRAY;
            double px = at.m_123341_() + 0.5 + x * FROM + (x == 0 ? spreadX : 0.0);
            double py = at.m_123342_() + 0.5 + y * FROM + (y == 0 ? spreadY : 0.0);
            double pz = at.m_123343_() + 0.5 + z * FROM + (z == 0 ? spreadZ : 0.0);
            // count=0 turns this into a directed emission: the random speed fields are
            // reused as direction, with "speed" as the magnitude of the drift
            level.m_8767_(ParticleTypes.f_123796_, px, py, pz, 0, x, y, z, SPEED);
        }
    }
}
