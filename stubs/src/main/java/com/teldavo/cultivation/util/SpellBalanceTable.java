// Replacement for the cultivation mod's `SpellBalanceTable`: only the members this mod calls.
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.cultivation.realm.Realm;

/**
 * Balance numbers by realm. A beast's health and attack are multiplied by the total multiplier of
 * its realm: each great realm above mortal multiplies the one below it again.
 */
public final class SpellBalanceTable {
    /** Health gained per great realm, as a factor on the realm below. */
    public static final double BEAST_HP_PER_REALM = 1.5;
    /** Attack gained per great realm, as a factor on the realm below. */
    public static final double BEAST_ATTACK_PER_REALM = 1.3;

    private SpellBalanceTable() {
    }

    /** The total health multiplier of a beast of this realm (1.0 for a mortal beast or none). */
    public static double beastRealmHpMultiplyTotal(Realm realm) {
        return realm == null ? 1.0 : Math.pow(BEAST_HP_PER_REALM, realm.majorRank());
    }

    /** The total attack multiplier of a beast of this realm (1.0 for a mortal beast or none). */
    public static double beastRealmAttackMultiplyTotal(Realm realm) {
        return realm == null ? 1.0 : Math.pow(BEAST_ATTACK_PER_REALM, realm.majorRank());
    }
}
