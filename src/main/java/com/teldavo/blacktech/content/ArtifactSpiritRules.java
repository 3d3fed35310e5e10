/*
 * Decides whether the artifact spirit's functions run. A function runs only when its index is in
 * range and the spirit is awake. The spirit is awake when the first slot under the Spirit key
 * holds a stack whose id is the namespaced spirit item.
 */
package com.teldavo.blacktech.content;

import net.minecraft.nbt.CompoundTag;

/**
 * 饰品魂的规则（纯工具类）：槽里放着饰品魂时它就醒着，醒着时各功能才运行。
 */
public final class ArtifactSpiritRules {
    private ArtifactSpiritRules() {}

    /** 存放饰品魂的键。 */
    public static final String TAG_SPIRIT = "Spirit";

    /** 只有一格。 */
    public static final int SLOTS = 1;

    /** 魂的登记名。 */
    public static final String ITEM = "artifact_spirit";

    /** 功能一览。 */
    public static final String[] FUNCTIONS = {"recall", "flight_assist", "energy_wings"};

    /** 召回。 */
    public static final int RECALL = 0;
    /** 飞行辅助。 */
    public static final int FLIGHT_ASSIST = 1;
    /** 能量羽翼。 */
    public static final int ENERGY_WINGS = 2;

    /**
     * Indexes outside 0 to 2 never run, awake or not. For example, runs(3, true) and runs(-1,
     * true) are both false.
     */
    public static boolean runs(int function, boolean awake) {
        return awake && function >= 0 && function < FUNCTIONS.length;
    }

    /**
     * The comparison starts from the literal, so a null id gives false instead of throwing.
     */
    public static boolean isSpirit(String item) {
        return ("teldavo_black_tech:" + ITEM).equals(item);
    }

    /** 饰品魂醒着不醒着（槽里占了就是）。 */
    public static boolean awake(CompoundTag spirit) {
        // The spirit sleeps when held returns null, and also when the stack's id is any other
        // item.
        CompoundTag s = BattlesuitRules.held(spirit, TAG_SPIRIT, 0);
        return s != null && isSpirit(s.m_128461_("id"));
    }

    public static boolean runs(int function, CompoundTag spirit) {
        return runs(function, awake(spirit));
    }
}
