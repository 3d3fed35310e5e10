/*
 * Answers what the teldavo_sects mod asks of the cultivation mod, using realm data and a
 * replacement for one method lookup. The nested Rules class keeps the numbers and decisions in
 * plain ints, doubles and strings. The outer methods turn CultivationData and Realm into those
 * inputs, treating null as absent. declaredMethod redirects one failed reflective lookup to this
 * class's resolveCellSite, which reflects once into the cultivation mod's three-argument method
 * and caches it in a volatile field.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.worldgen.WorldgenPlanner;

import java.lang.reflect.Method;

import net.minecraft.world.level.WorldGenLevel;

/**
 * Answers what the teldavo_sects mod asks of the cultivation mod and no
 * longer finds there.
 */
public final class SectsBridge {
    public static final String SECTS = "teldavo_sects";

    private SectsBridge() {
    }

    /** The bridge's rules, free of game classes. */
    public static final class Rules {
        /** A lifespan cap from which a being counts as near-immortal. */
        public static final int NEAR_IMMORTAL_LIFESPAN = 10_000;

        /** A beast's health multiplier per realm; the last entry covers every
         *  higher realm. */
        static final double[] BEAST_HEALTH =
                {1.0, 1.25, 1.6, 2.2, 3.0, 4.0, 5.5, 8.0, 11.0, 15.0, 20.0, 20.0};
        /**
         * Laid out like BEAST_HEALTH: it is indexed by realm ordinal, and the last entry is reused
         * for every higher realm.
         */
        static final double[] BEAST_ATTACK =
                {1.0, 1.2, 1.5, 2.0, 2.6, 3.4, 4.5, 6.0, 8.0, 10.5, 14.0, 14.0};

        /** The worldgen class and method this bridge stands in for. */
        public static final String FEATURE =
                "com.teldavo.cultivation.worldgen.SectSettlementFeature";
        public static final String RESOLVE = "resolveCellSite";

        private Rules() {
        }

        public static boolean nearImmortal(int realm, int first, int lifespanCap) {
            // The realm test needs both ordinals non-negative, so a missing realm (-1) can qualify
            // only by lifespan. Realm -1 with a cap of 12000 qualifies; realm 3 with first 9 and a
            // cap of 500 does not.
            boolean reached = realm >= 0 && first >= 0 && realm >= first;
            return reached || lifespanCap >= NEAR_IMMORTAL_LIFESPAN;
        }

        public static double beastHealthGain(int realm) {
            return gain(BEAST_HEALTH, realm);
        }

        public static double beastAttackGain(int realm) {
            return gain(BEAST_ATTACK, realm);
        }

        static double gain(double[] table, int realm) {
            // Returns only the part above the base of 1.0. Realm 0 gives 0.0, realm 2 on the
            // health table gives 0.6, and any realm past index 11 reuses 20.0 for a gain of 19.0.
            // Negative realms give 0.0.
            if (realm < 0) return 0.0;
            return table[Math.min(realm, table.length - 1)] - 1.0;
        }

        /** Whether a failed method lookup is the one this bridge answers. */
        public static boolean bridges(String owner, String name, int arity) {
            // Matches on the owner's full class name, the method name and a parameter count of
            // two; the parameter types themselves are not compared.
            return FEATURE.equals(owner) && RESOLVE.equals(name) && arity == 2;
        }

        /** Bridge only when sects is installed and nobody has claimed the bridge yet. */
        public static boolean shouldBridge(boolean sectsInstalled, String alreadyClaimed) {
            // A null or empty claim means no one holds the bridge yet.
            return sectsInstalled && (alreadyClaimed == null || alreadyClaimed.isEmpty());
        }
    }

    /** Whether the being has reached an immortal realm or an immortal's lifespan. */
    public static boolean isNearImmortal(CultivationData data) {
        if (data == null) return false;
        Realm realm = data.getRealm();
        // TRUE_IMMORTAL's ordinal is the threshold, so any realm at or after it in enum order
        // counts. A null realm is passed as -1.
        return Rules.nearImmortal(realm == null ? -1 : realm.ordinal(),
                Realm.TRUE_IMMORTAL.ordinal(),
                LifespanHelper.lifespanCap(data));
    }

    public static double beastHealthGain(Realm realm) {
        return realm == null ? 0.0 : Rules.beastHealthGain(realm.ordinal());
    }

    public static double beastAttackGain(Realm realm) {
        return realm == null ? 0.0 : Rules.beastAttackGain(realm.ordinal());
    }

    /** Looks up a declared method, falling back to this class's resolveCellSite
     *  for the one method sects looks for and no longer finds. */
    public static Method declaredMethod(Class<?> owner, String name, Class<?>[] parameters)
            throws NoSuchMethodException {
        try {
            // A method that really exists is always returned as is. Only a failure that matches
            // Rules.bridges is redirected, and the Method returned then belongs to SectsBridge,
            // not to owner. Every other failure is rethrown unchanged.
            return owner.getDeclaredMethod(name, parameters);
        } catch (NoSuchMethodException genuine) {
            if (!Rules.bridges(owner.getName(), name, parameters == null ? 0 : parameters.length)) {
                throw genuine;
            }
            return SectsBridge.class.getMethod(Rules.RESOLVE, WorldGenLevel.class, Object.class);
        }
    }

    /**
     * Filled on the first call and read without locking. Two threads may both do the lookup, which
     * just repeats it.
     */
    private static volatile Method resolve;

    /**
     * Calls the cultivation mod's three-argument resolveCellSite, supplying the
     * caller's urgency.
     */
    public static Object resolveCellSite(WorldGenLevel level, Object plan)
            throws ReflectiveOperationException {
        Method m = resolve;
        if (m == null) {
            // The plan's runtime class serves as the second parameter type, and the Method cached
            // from the first call is reused on every later call.
            Class<?> feature = Class.forName(Rules.FEATURE);
            m = feature.getDeclaredMethod(Rules.RESOLVE, WorldGenLevel.class,
                    plan.getClass(), WorldgenPlanner.Urgency.class);
            // Lets the call reach the method even when it is not public.
            m.setAccessible(true);
            resolve = m;
        }
        // A static call with a null receiver. Urgency.forCaller() is evaluated fresh on each call.
        return m.invoke(null, level, plan, WorldgenPlanner.Urgency.forCaller());
    }
}
