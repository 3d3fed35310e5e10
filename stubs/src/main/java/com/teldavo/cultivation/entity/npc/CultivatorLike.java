// Replacement for the cultivation mod's `CultivatorLike`: only the members this mod calls.
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;

/** A non-player being that cultivates (a sect disciple, a wandering cultivator): it has a realm, root and physique. */
public interface CultivatorLike {
    Realm getRealm();

    SpiritRoot getSpiritRoot();

    Physique getPhysique();
}
