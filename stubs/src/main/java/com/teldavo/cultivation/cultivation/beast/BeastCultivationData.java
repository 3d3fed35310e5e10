// Replacement for the cultivation mod's `BeastCultivationData`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.nbt.CompoundTag;

/**
 * A beast's cultivation, kept in the beast's own persistent data so it is saved with it. A beast
 * that never awakened has no realm.
 */
public class BeastCultivationData {
    /** The persistent-data key holding the realm's name. */
    public static final String REALM_KEY = "teldavo_cultivation.beastRealm";

    private final CompoundTag store;

    public BeastCultivationData(CompoundTag store) {
        this.store = store;
    }

    /** The beast's realm, or null when it has none (or the stored name is no realm). */
    public Realm getRealm() {
        String name = store.m_128461_(REALM_KEY); // getString
        if (name.isEmpty()) return null;
        try {
            return Realm.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** Awakens the beast at a realm, or takes its realm away with null. */
    public void setRealm(Realm realm) {
        if (realm == null) {
            store.m_128473_(REALM_KEY); // remove
        } else {
            store.m_128359_(REALM_KEY, realm.name()); // putString
        }
    }
}
