// Replacement for the cultivation mod's `SectCombatHandler`: only the members this mod calls.
package com.teldavo.cultivation.event;

public class SectCombatHandler {
}
