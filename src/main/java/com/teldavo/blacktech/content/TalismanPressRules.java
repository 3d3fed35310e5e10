/*
 * Pure rules for the press. They scale stores and pace by grade, convert a talisman's qi cost into
 * a spiritual-energy price, map the owner's realm to a success percentage and pick the status code
 * the menu shows.
 */
package com.teldavo.blacktech.content;

/**
 * 符箓压印机规则: 存量与节拍随等级抬, 一印的灵气价按真符耗气折算,
 * 良率按主人境界, 状态码供面板显示。
 */
public final class TalismanPressRules {
	/** 符纸存量底座。 */
	public static final long PAPER = 100;
	/** 墨存量底座。 */
	public static final long INK = 100;
	/** 灵气罐底座, 随等级抬。 */
	public static final long STORE = 100_000;

	/** 一印基底节拍 (tick), 随等级加快。 */
	public static final int TICKS = 100;
	/** 一印至少收这么多灵气。 */
	public static final long LEAST_SE = 10;
	/** 境序 1 的良率 (百分)。 */
	public static final int QUALITY_FIRST = 50;
	public static final int QUALITY_STEP = 10;   // 每高一境加的良率

	public static final int WHOLE = 100;

	private TalismanPressRules() {
	}

	// ───── 存量与节拍, 随等级抬 ─────

	public static long paperAt(int grade) {
		return MachineGrades.store(PAPER, grade);
	}

	public static long inkAt(int grade) {
		return MachineGrades.store(INK, grade);
	}

	public static long storeAt(int grade) {
		return MachineGrades.store(STORE, grade);
	}

	public static int ticksAt(int grade) {
		return MachineGrades.paced(TICKS, grade);
	}

	// ───── 纯函数 ─────

	/** 一印的灵气价 = 真符耗气按兑率折 (最薄不低于 {@link #LEAST_SE})。 */
	public static long price(long qi, long qiPerSpiritualEnergy) {
		// A rate below 1 is treated as 1 so the division cannot fail. For example, qi 1234 at rate
		// 100 gives 12 plus 1 for the remainder, so 13. A qi of 0 gives 0, which is raised to
		// LEAST_SE, 10.
		long rate = Math.max(1L, qiPerSpiritualEnergy);
		long whole = Math.max(0L, qi);
		return Math.max(LEAST_SE, whole / rate + (whole % rate == 0 ? 0 : 1));   // 进一取整
	}

	/** 真符耗气是否超过主人的真气上限 (超过则印件必废)。 */
	public static boolean above(long qi, long ownerSea) {
		long whole = Math.max(0L, qi);
		// Negative inputs count as 0, so a talisman costing 0 qi is never above even a zero
		// ceiling.
		return whole > Math.max(0L, ownerSea);
	}

	/** 主人境界映到良率 —— 境序 1 为 {@link #QUALITY_FIRST}%、每高一境 +{@link #QUALITY_STEP}%、顶 100%。 */
	public static int quality(int realmNumber) {
		// Realm 1 and below give 50. Realm 3 gives 50 + 2×10 = 70, realm 6 reaches 100, and realm
		// 9 would give 130, which is capped at 100.
		int steps = Math.max(0, realmNumber - 1);   // 境序 1 = 底线
		long q = QUALITY_FIRST + steps * (long) QUALITY_STEP;
		return (int) Math.max(0, Math.min(100L, q));
	}

	/** 良率该成这张吗 —— roll 落在 quality 之内才出成品。 */
	public static boolean takes(int roll, int quality) {
		// Success requires 0 ≤ roll < quality, so quality 0 never succeeds and quality 100 always
		// succeeds for a roll from 0 to 99.
		return roll >= 0 && roll < quality;
	}

	/** 成品能堆吗 —— 空槽 / 同符未满。 */
	public static boolean room(int held, int most, boolean same) {
		// An empty slot always has room whatever same says. A non-empty slot needs the same print
		// and held below most.
		return held <= 0 || (same && held < most);
	}

	// ───── 状态码 ─────

	public static final int NO_TALISMAN = 122;     // 母架空
	public static final int NO_PAPER = 123;        // 符纸空
	public static final int NO_INK = 124;          // 墨空
	public static final int NO_ROOM = 125;         // 成品堵死
	public static final int NO_ENERGY = 126;       // 灵气罐欠一印
	public static final int WASTING = 127;         // 跑着, 但真符耗气超过主人真气上限 = 必废
	public static final int PRESSING = 128;        // 跑着

	public static int status(boolean master, long paper, long ink, long se, long price,
			boolean room, boolean above) {
		// The first failing check wins: missing paper and missing energy together report NO_PAPER.
		// WASTING is returned only once everything else is satisfied.
		if (!master) return NO_TALISMAN;
		if (paper <= 0) return NO_PAPER;
		if (ink <= 0) return NO_INK;
		if (!room) return NO_ROOM;
		if (se < price) return NO_ENERGY;
		return above ? WASTING : PRESSING;
	}

	/** 客户端面板读数格数。 */
	public static final int READOUT_COUNT = 30;

	/** 二级单位词 = {@code .lang} key 尾。 */
	public static final String UPPER = "spiritual_energy";
	public static final String LOWER = "progress";
}
