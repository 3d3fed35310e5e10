// Replacement for the cultivation mod's `Realm`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.realm;

public class Realm {
}
