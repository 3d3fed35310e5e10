/*
 * Pure rules for the qi_shield_emitter circle: who links with whom, the reach test and how one
 * shield cost is split among several shields. Only java.math is used, so it can be tested on its
 * own.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;

/**
 * 群体护盾(qi_shield_emitter) 的纯规则：联动判定与护盾分摊。不依赖 Minecraft。
 */
public final class SquadRules {

    /** 联动半径（格）。 */
    public static final int REACH = 10;
    /** 护盾圈人数上限（含受击者）。 */
    public static final int MOST = 10;

    private SquadRules() {
    }

    /**
     * 同队恒联动；否则须本方宗门 id 非空且与对方相同。
     *
     * @param teammate   是否同队
     * @param sectId     本方宗门 id，可为 null
     * @param targetSect 对方宗门 id，可为 null
     */
    public static boolean linked(boolean teammate, String sectId, String targetSect) {
        if (teammate) {
            return true;
        }
        // A null or empty sect never links on its own; only teams or a shared, non-empty sect id
        // do.
        return sectId != null && !sectId.isEmpty() && sectId.equals(targetSect);
    }

    /** 是否在 REACH 格内（传入距离平方）。 */
    public static boolean near(double distSqr) {
        // Inclusive: squared distance 100 (exactly 10 blocks) still counts; negative values never
        // do.
        return distSqr >= 0 && distSqr <= (double) REACH * REACH;
    }

    /**
     * 按护盾余量比例分摊：share_i = floor(need*shield_i/sum)，余数逐 1 分给剩余最多者。
     * need 超过总盾时裁至总盾。
     *
     * @param need    总需扣盾
     * @param shields 各人护盾(保序)
     * @return 对应扣额(同序, 和=min(need, 总盾))
     */
    public static long[] shares(long need, long[] shields) {
        // Example: need 7, shields {5,3,2}: floors give 3,2,1 (paid 6); the last 1 goes to the
        // largest remaining (2,1,1), index 0, giving {4,2,1}.
        long[] taken = new long[shields.length];
        if (need <= 0) {
            return taken;
        }
        long sum = 0;
        for (long s : shields) {
            // Negative shields count as 0; a sum beyond long range throws ArithmeticException
            // through addExact.
            sum = Math.addExact(sum, Math.max(0, s));
        }
        if (sum <= 0) {
            return taken;
        }
        // need 不超过总盾
        long need2 = Math.min(need, sum);
        long paid = 0;
        for (int i = 0; i < shields.length; i++) {
            long s = Math.max(0, shields[i]);
            taken[i] = Math.min(s, SquadRules.multiplyDivide(need2, s, sum));
            paid += taken[i];
        }
        // 余数逐 1 分给剩余护盾最多者
        while (paid < need2) {
            int pick = -1;
            for (int i = 0; i < shields.length; i++) {
                long rem = Math.max(0, shields[i]) - taken[i];
                if (rem <= 0) {
                    continue;
                }
                if (pick < 0 || rem > Math.max(0, shields[pick]) - taken[pick]) {
                    pick = i;
                }
            }
            // Stops if no shield has anything left, so the loop always ends.
            if (pick < 0) {
                break;
            }
            taken[pick]++;
            paid++;
        }
        return taken;
    }

    /** a*b/c 经 BigInteger 防 long 溢出 */
    static long multiplyDivide(long a, long b, long c) {
        // need2*s can overflow long, but the quotient is at most need2, so it fits back into a
        // long.
        return BigInteger.valueOf(a).multiply(BigInteger.valueOf(b))
                .divide(BigInteger.valueOf(c)).longValue();
    }
}
