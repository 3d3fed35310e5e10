// Replacement for the cultivation mod's `RealmPressureHandler`: only the members this mod calls.
package com.teldavo.cultivation.event;

public class RealmPressureHandler {
}
