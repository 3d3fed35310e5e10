/*
 * Pure rules for the Condenser's stone ladder: a grade sets the reach, the reach limits which
 * stone words a machine accepts and cycles through, and stones are stored as numbers 0 to 4.
 * Incoming words are trimmed and lowercased first, so a word in any case or padding resolves the
 * same way. Timing comes from a per-stone tick table paced by grade. The energy helpers turn an
 * Ise rate into qi and round a qi shortfall up to whole Ise.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Condenser's stone ladder and its pace — pure.
 *
 * <p>The reach is how many stones a machine accepts; a held stone above the reach
 * is clamped down to the highest one allowed, and "immortal" reads as that
 * highest stone.
 */
public final class CondenserRules {

    private CondenserRules() {}

    /** The ladder, low to high. */
    public static final String[] STONES = {"low", "mid", "high", "supreme"};

    /** No stone loaded. */
    public static final String NONE = "none";

    /** The lowest reach any grade gives. */
    public static final int FIRST_REACH = 1;

    /** The reach that covers every stone. */
    public static final int HEAVEN_REACH = STONES.length;

    /** One work's worth of ticks per stone: low, mid, high, supreme. */
    public static final int[] STONE_TICKS = {20, 40, 80, 160};

    /** The highest grade index. */
    public static final int HEAVEN_GRADE = MachineGrades.GRADES.size() - 1;

    /** How many stones a grade lets through: one plus the grade, held to the ladder. */
    public static int reach(int grade) {
        // The grade is added to one and kept within 1 to 4: grade 0 gives 1, grade 2 gives 3,
        // grade 7 gives 4, and a negative grade gives 1.
        return Math.max(FIRST_REACH, Math.min(STONES.length, FIRST_REACH + Math.max(0, grade)));
    }

    /** A stone's rank on the ladder, or -1 for a word the ladder does not know. */
    public static int index(String word) {
        if (word == null) return -1;
        // Because of the trim and lowercase, " Mid " has rank 1 and "none" has rank -1.
        String w = word.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < STONES.length; i++) if (STONES[i].equals(w)) return i;
        return -1;
    }

    /** Whether a word is one a machine with this reach loads — none always is, it loads nothing. */
    public static boolean allowed(String word, int reach) {
        // "none" is accepted at any reach. A stone is accepted only when its rank is below the
        // reach, so reach 2 accepts low and mid.
        if (word != null && NONE.equals(word.trim().toLowerCase(Locale.ROOT))) return true;
        int at = index(word);
        return at >= 0 && at < Math.max(0, reach);
    }

    /**
     * The stone a machine actually holds when handed a word — the rank itself, held
     * down to the highest one the reach allows.
     */
    public static String held(String word, int reach) {
        // held("supreme", 2) finds rank 3, caps it at min(4, 2) - 1 = 1 and returns "mid". An
        // unknown word such as "foo" returns none.
        if (allowed(word, reach)) return word.trim().toLowerCase(Locale.ROOT);
        // "immortal" reads as the highest stone the reach allows
        if (word != null && word.trim().toLowerCase(Locale.ROOT).equals("immortal"))
            return STONES[java.lang.Math.max(0, java.lang.Math.min(STONES.length, reach) - 1)];
        int at = index(word);
        return at < 0 ? NONE
                : STONES[Math.max(0, Math.min(at, Math.min(STONES.length, reach) - 1))];
    }

    /** The ladder a machine shows and cycles: none, then every rung its reach allows. */
    public static List<String> choices(int reach) {
        List<String> out = new ArrayList<>();
        out.add(NONE);
        // choices(2) gives [none, low, mid], and a reach above 4 still lists only the four stones.
        for (int i = 0; i < Math.min(STONES.length, Math.max(0, reach)); i++) out.add(STONES[i]);
        return out;
    }

    /** The next stone down-to-up on this machine's ladder — top wraps to none. */
    public static String next(String word, int reach) {
        List<String> all = choices(reach);
        // next("mid", 2) finds "mid" at index 2 of three entries, so (2 + 1) % 3 = 0 wraps to
        // none. If held's word is missing from the list, the index is -1 and the result is also
        // none.
        int at = all.indexOf(held(word, reach));
        return all.get((at + 1) % all.size());
    }

    /**
     * The number a stone is stored by: 0 for none, the rank plus one otherwise.
     */
    public static int number(String word) {
        // none, "immortal" and unknown words all have rank -1 and store as 0. "high" stores as 3,
        // and word(3) turns that back into "high".
        return index(word) + 1;
    }

    /** The word a saved number reads as: the inverse of {@link #number}. */
    public static String word(int number) {
        return number < 1 || number > STONES.length ? NONE : STONES[number - 1];
    }

    /**
     * How long one work takes: the stone's tick count, paced by the grade.
     */
    public static int ticks(int stone, int grade) {
        // A stone index outside 0 to 3 is clamped to the nearest end of the tick table, so stone 9
        // uses supreme's 160 ticks.
        int at = Math.max(0, Math.min(STONE_TICKS.length - 1, stone));
        return MachineGrades.paced(STONE_TICKS[at], grade);
    }

    /**
     * What one Ise converts into spiritual energy: the Ise rate in immortal chi,
     * turned into qi.
     */
    public static long qiPerIse(long immortalChiPerIse, long qiPerImmortalChi) {
        return Energies.Rules.qiOf(Energies.Rules.rate(immortalChiPerIse), qiPerImmortalChi);
    }

    /**
     * The Ise a work must burn to top its stone up: the spiritual shortfall ceiled
     * to whole Ise.
     */
    public static long iseFor(long stoneQi, long qiHeld, long qiPerIse) {
        // A negative stone need or a negative held amount counts as 0.
        long lacking = Math.max(0L, stoneQi) - Math.max(0L, qiHeld);
        if (lacking <= 0L) return 0L;
        long per = Math.max(1L, qiPerIse);
        // For a shortfall of 10 at 3 qi per Ise: (10 - 1) / 3 + 1 = 4 Ise. A per-Ise value of 0 or
        // below is treated as 1.
        return (lacking - 1L) / per + 1L;   // ceil(lacking / per) with no overflow near the cap
    }
}
