/*
 * Pure numeric rules for the fusion reactor. They cover how much ignition charge is taken in, how
 * fast fuel burns and is released, how much offgas results, and which phase comes next. Nothing
 * holds state: callers pass in amounts and the previous phase id, then keep the results
 * themselves.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.List;

/**
 * 内燃反应堆的数值与判定（纯函数）。
 */
public final class FusionRules {

    private FusionRules() {}

    /** 可当燃料的最低量。 */
    public static final long FUEL_LEAST_QI = 10_000;
    /** 点火需攒满的量。 */
    public static final long IGNITION = 100_000;
    /** 点火时每次最多吃进的量。 */
    public static final long IGNITION_INTAKE = 10_000;
    /** 单道激光烧完一份燃料所需的 tick 数。 */
    public static final long BURN_TICKS = 6_000;
    /** 燃料量除以它得到速率上限。 */
    public static final long BURN_LEAST = 200;
    /** 缓存上限。 */
    public static final long BUFFER = 1_000_000_000;
    /** 推送上限。 */
    public static final long PUSH = 100_000_000;

    /** 每道激光产生的废气。 */
    public static final long OFFGAS_PER_LASER = 10;
    /** 废气仓容量。 */
    public static final long OFFGAS_STORE = 10_000;
    /** 废气推送上限。 */
    public static final long OFFGAS_PUSH = 1_000;
    /** 熔毁强度。 */
    public static final int MELTDOWN_POWER = 10;

    /** 核心亮度。 */
    public static final int CORE_LIGHT = 10;
    /** 阶段 id，与 STATES 的下标一一对应。 */
    public static final int COLD = 0;
    public static final int READY = 1;
    public static final int BURNING = 2;
    public static final int QUENCHED = 3;
    public static final int MELTED = 4;
    public static final int IGNITING = 5;
    public static final List<String> STATES = List.of(
            "cold", "ready", "burning", "quenched", "melted", "igniting");

    /** 点火时这次能吃进多少：每次不超过 IGNITION_INTAKE，总量不超过 IGNITION。 */
    public static long charged(long offered, long charge) {
        if (offered <= 0 || charge >= IGNITION) {
            return 0;
        }
        // Negative charge counts as 0. Example: offered 50,000 with charge 95,000 gives
        // min(50,000, min(10,000, 5,000)) = 5,000.
        return Math.min(offered, Math.min(IGNITION_INTAKE, IGNITION - Math.max(0, charge)));
    }

    /** 这么多量够不够当燃料。 */
    public static boolean fuel(long qi) {
        return qi >= FUEL_LEAST_QI;
    }

    /** 每 tick 烧掉多少：量 × 激光数 / BURN_TICKS，至少 1，且不超过量 / BURN_LEAST。
     *  乘积用 BigInteger 算，超出 long 时按 Long.MAX_VALUE 计。 */
    public static long rate(long qi, int slots) {
        if (qi <= 0 || slots <= 0) {
            return 0;
        }
        // Example: qi 600,000 with 2 lasers gives each = 1,200,000 / 6,000 = 200, and floor =
        // 3,000, so the rate is 200. Very large qi times slots could overflow a long, which is why
        // BigInteger is used.
        long each = BigInteger.valueOf(qi)
                .multiply(BigInteger.valueOf(slots))
                .divide(BigInteger.valueOf(BURN_TICKS))
                .min(BigInteger.valueOf(Long.MAX_VALUE))
                .longValue();
        long floor = qi / BURN_LEAST;
        // Tiny amounts still burn. For qi 100 and one laser, each is 0 and floor is 0, and both
        // are lifted to 1.
        return Math.max(1, Math.min(each, Math.max(1, floor)));
    }

    /** 剩余量、速率、空位三者取最小。 */
    public static long released(long left, long rate, long room) {
        if (left <= 0 || rate <= 0 || room <= 0) {
            return 0;
        }
        return Math.min(left, Math.min(rate, room));
    }

    /** 这么多激光产生多少废气。 */
    public static long offgas(int lasers) {
        return lasers <= 0 ? 0 : OFFGAS_PER_LASER * (long) lasers;
    }

    /**
     * 废气仓还装得下这次产出就继续烧；装不下时允许熔毁则熔毁，否则熄火。
     */
    public static int overflow(long offgas, long made, boolean meltdowns) {
        // Free space is the store minus current offgas, never below 0. Example: offgas 9,995 with
        // made 10 leaves 5, which is less than 10, so the result is MELTED or QUENCHED.
        if (Math.max(0, OFFGAS_STORE - Math.max(0, offgas)) >= made) {
            return BURNING;
        }
        return meltdowns ? MELTED : QUENCHED;
    }

    public static int state(int prev, boolean formed, boolean hasCore, long burnerMaterial) {
        // IGNITING holds only while formed and falls to READY when the structure breaks. It goes
        // COLD once neither a core nor burner material remains.
        if (prev == IGNITING) {
            if (!hasCore && burnerMaterial <= 0) {
                return COLD;
            }
            return formed ? IGNITING : READY;
        }
        // Order matters here. A burn that runs out of material goes COLD before the formed check
        // can quench it. MELTED is returned unchanged, so it never leaves.
        if (prev == BURNING && burnerMaterial <= 0) {
            return COLD;
        }
        if (prev == BURNING && !formed) {
            return QUENCHED;
        }
        if (prev == BURNING || prev == MELTED) {
            return prev;
        }
        if (!hasCore && burnerMaterial <= 0) {
            return COLD;
        }
        // Otherwise an idle reactor with a core or material becomes READY, except that QUENCHED
        // stays QUENCHED.
        return prev == QUENCHED ? QUENCHED : READY;
    }
}
