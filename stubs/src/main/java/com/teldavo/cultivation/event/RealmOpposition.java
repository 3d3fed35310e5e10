// Replacement for the cultivation mod's `RealmOpposition`: only the members this mod calls.
package com.teldavo.cultivation.event;

public class RealmOpposition {
}
