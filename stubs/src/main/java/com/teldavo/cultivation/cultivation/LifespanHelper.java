// Replacement for the cultivation mod's `LifespanHelper`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;

/** Lifespans: how long a being's realm lets it live. */
public final class LifespanHelper {
    private LifespanHelper() {
    }

    /** The most years the being can live, from its realm (a mortal's span without data or realm). */
    public static int lifespanCap(CultivationData data) {
        Realm realm = data == null || data.getRealm() == null ? Realm.MORTAL : data.getRealm();
        return realm.lifespanYears();
    }

    /** Whether the being stands at the threshold of immortality: tribulation transcendence or above. */
    public static boolean isNearImmortal(CultivationData data) {
        return data != null && data.getRealm() != null
                && data.getRealm().compareTo(Realm.TRIBULATION_TRANSCENDENCE) >= 0;
    }
}
