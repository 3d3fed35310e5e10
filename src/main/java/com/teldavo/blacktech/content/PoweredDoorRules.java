/*
 * Holds the stateless rules behind powered doors as static helpers and per-grade tables, so the
 * block entity, item and renderer draw on one set of numbers. Every method that takes a grade
 * clamps it into 0..4 through grade before indexing, so an out-of-range grade never throws. Hand
 * use, redstone, auto-close and the slide animation each reduce to a pure function of their
 * arguments, which the block entity calls and then applies.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 电力门的规则：款式、档位、强度、电力、名单与开合。
 */
public final class PoweredDoorRules {

    /** 滑轨款。 */
    public static final String SLIDING = "powered_sliding_door";
    /** 气压门款。 */
    public static final String PNEUMATIC = "pneumatic_door";

    /**
     * This order sets the order of names(): all sliding grades first, then pneumatic.
     */
    public static final List<String> KINDS = List.of(SLIDING, PNEUMATIC);

    /** 五档的名。档 0 是本款原名（无词头），1–4 依次前缀。 */
    public static final List<String> GRADE_WORDS = List.of("low", "mid", "high", "supreme", "immortal");
    /**
     * Must equal the length of GRADE_WORDS and of each per-grade table, because grade clamps to
     * GRADES - 1 before indexing them.
     */
    public static final int GRADES = 5;

    /** 门宽一格。 */
    public static final int WIDTH = 1;
    /** 门高两格。 */
    public static final int HEIGHT = 2;

    /** 滑开分几拍。 */
    public static final int STEPS = 10;

    /** 开门多久自闭：100 刻，即五秒。 */
    public static final int CLOSE_AFTER_TICKS = 100;

    /** 门扇所占范围的起止。 */
    public static final int LEAF_FROM = 6;
    public static final int LEAF_TO = 10;

    /** 门框。 */
    public static final int JAMB = 2;

    private PoweredDoorRules() {}

    public static String name(String kind, int grade) {
        // Example: (SLIDING, 2) gives high_powered_sliding_door and (SLIDING, 0) gives the kind
        // alone, so GRADE_WORDS' first entry never appears in names built here.
        int g = grade(grade);
        return g == 0 ? kind : GRADE_WORDS.get(g) + "_" + kind;
    }

    /** 全部款×档的名。 */
    public static List<String> names() {
        ArrayList<String> out = new ArrayList<>();
        for (String kind : KINDS) {
            for (int g = 0; g < GRADES; g++) out.add(name(kind, g));
        }
        return List.copyOf(out);
    }

    public static int grade(int grade) {
        // Example: -3 gives 0 and 7 gives 4.
        return Math.max(0, Math.min(GRADES - 1, grade));
    }

    // ─── 强度 ──────────────────────────────────────────────────────────────

    /** 每档的硬度与爆炸抗性。 */
    public static final float[] HARDNESS = {50F, 100F, 200F, 400F, 800F};
    public static final float[] BLAST_RESISTANCE = {1200F, 2400F, 4800F, 9600F, 3_600_000F};

    public static float hardness(int grade) {
        return HARDNESS[grade(grade)];
    }

    public static float blastResistance(int grade) {
        return BLAST_RESISTANCE[grade(grade)];
    }

    /** 这次爆炸的威力能否炸碎这扇门。档 4 不碎。 */
    public static boolean broken(int grade, float power) {
        // Grade 4 returns here, so its blast resistance is never compared.
        if (grade(grade) == GRADES - 1) return false;
        // The comparison is strict, so a grade 1 door survives a power of exactly 2400.
        return power > blastResistance(grade);
    }

    // ─── 电力 ──────────────────────────────────────────────────────────────

    /** 打开一次花的电。初档100，每档翻倍。 */
    public static final long[] OPEN_FE = {100, 200, 400, 800, 1600};
    /** 电力存储。初档10000（一万），每档四倍。 */
    public static final long[] STORE_FE = {10_000, 40_000, 160_000, 640_000, 2_560_000};
    /** 注入上限。 */
    public static final long[] RECEIVE_FE = {100, 200, 400, 800, 1600};

    public static long openPrice(int grade) { return OPEN_FE[grade(grade)]; }
    public static long store(int grade) { return STORE_FE[grade(grade)]; }
    public static long receive(int grade) { return RECEIVE_FE[grade(grade)]; }

    /** 实际收下多少 FE：不超过注入上限与剩余容量。 */
    public static long taken(long stored, long offered, int grade) {
        // A negative stored amount counts as empty, and room never drops below zero even when
        // stored exceeds the capacity.
        long room = Math.max(0, store(grade) - Math.max(0, stored));
        return Math.max(0, Math.min(Math.min(offered, receive(grade)), room));
    }

    /** 灵能注入：折成 FE 走 {@link #taken taken}，返回收下的灵能。{@code fePerSe} = 一灵能合几 FE。 */
    public static long takenSpirit(long stored, long offeredSe, long fePerSe, int grade) {
        long rate = Math.max(1, fePerSe);
        long fe = taken(stored, Energies.Rules.forgeEnergyOf(Math.max(0, offeredSe), rate), grade);
        // Floor division drops FE that does not make up a whole unit at this rate.
        return fe / rate;
    }

    public static boolean pays(long stored, int grade) {
        // Opening needs at least the full price. Example: a grade 1 door with 199 FE cannot open.
        return stored >= openPrice(grade);
    }

    /** 付完这一开之后剩下。 */
    public static long afterOpening(long stored, int grade) {
        return Math.max(0, stored - openPrice(grade));
    }

    /** 这点电还能开几次。 */
    public static long openings(long stored, int grade) {
        // Example: 1,000 FE at grade 1, 200 per opening, gives 5.
        return Math.max(0, stored) / openPrice(grade);
    }

    // ─── 持有 ──────────────────────────────────────────────────────────────

    /** 各结果的词，与下面的数依次对应。 */
    public static final List<String> HAND_WORDS = List.of("opens", "held", "locked", "no_power");

    /** 名单上最多十个名字。 */
    public static final int MOST_NAMED = 10;

    /** 用手开关的结果。 */
    public static final int OPENS = 0, HELD = 1, LOCKED = 2, NO_POWER = 3;

    public static boolean allowed(boolean owned, boolean isOwner, boolean named) {
        // Unowned doors let everyone in; owned ones let in the owner or a listed name.
        return !owned || isOwner || named;
    }

    /** 门该不该开、关不关。被占了就动不了；不许的人动不了；电不够开不了（关不用电）。 */
    public static int hand(boolean open, boolean held, boolean allowed, long stored, int grade) {
        // Order matters: a hold outranks permission, and permission outranks power, so a held door
        // reports HELD even to a stranger when it has no power.
        if (held) return HELD;
        if (!allowed) return LOCKED;
        // Here open means the door is closing, which never needs power.
        if (open) return OPENS;
        return pays(stored, grade) ? OPENS : NO_POWER;
    }

    // ─── 开合 ──────────────────────────────────────────────────────────────

    /**
     * 红石这会儿该不该让门开着。<p>
     *
     * 听红石且没被占住时，电平变了就跟着新电平走，没变就保持原状；
     * 不听红石时保持原状；被占住（{@code held}）时一律关着。
     */
    public static boolean openByRedstone(boolean open, boolean wasPowered, boolean powered, boolean hears, boolean held) {
        // Example: hearing and not held, a level change from false to true returns true; a steady
        // level returns open unchanged.
        if (hears && !held) return wasPowered == powered ? open : powered;
        // A deaf door keeps its state, and a held door always reports closed, whether it hears or
        // not.
        return open && !held;
    }

    /** 门扇下一刻该停在哪拍：开门往上、关门往下，各不越过两头。 */
    public static int next(int slide, boolean open) {
        // Example: opening from 9 gives 10 and from 10 stays 10; closing from 0 stays 0.
        return open ? Math.min(STEPS, slide + 1) : Math.max(0, slide - 1);
    }

    /** 开门计时一刻进一拍，封顶。 */
    public static int openClock(int ticks) {
        // Negative input counts from zero. Starting at 0 it takes 100 calls to reach the cap, and
        // later calls stay at 100.
        return Math.min(CLOSE_AFTER_TICKS, Math.max(0, ticks) + 1);
    }

    /** 到时候了么——开着，没有信号，计时也满了。 */
    public static boolean closeDue(boolean open, boolean signal, int openTicks) {
        return open && !signal && openTicks >= CLOSE_AFTER_TICKS;
    }

    // ─── 名单 ──────────────────────────────────────────────────────────────

    /** 认主与名单用的大小写归一键。 */
    public static String key(String name) {
        // Trims and lowercases with the root locale, so the result does not depend on the server's
        // language; null becomes empty.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /** 在名单里切换一个名字：有则删，无则加（满了不加）；空名不变。 */
    public static List<String> named(List<String> names, String name) {
        String key = key(name);
        ArrayList<String> out = new ArrayList<>(names);
        // A blank name returns an unchanged copy.
        if (key.isEmpty()) return List.copyOf(out);
        // Example: with 10 names listed, an unlisted name is not added, but a listed one is still
        // removed.
        if (out.contains(key)) out.remove(key);
        else if (out.size() < MOST_NAMED) out.add(key);
        return List.copyOf(out);
    }

    // ─── 渲染 ──────────────────────────────────────────────────────────────

    /** 门扇这一帧滑开的比例，0..1；{@code partial} 为刻内插值。 */
    public static float moved(int last, int now, float partial) {
        // partial is clamped to 0..1 before interpolating. Example: last 4, now 5, partial 0.5
        // gives 4.5, and 4.5 / 10 = 0.45.
        float at = last + (now - last) * Math.max(0F, Math.min(1F, partial));
        return Math.max(0F, Math.min(1F, at / (float) STEPS));
    }
}
