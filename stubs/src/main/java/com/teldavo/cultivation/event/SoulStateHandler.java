// Replacement for the cultivation mod's `SoulStateHandler`: only the members this mod calls.
package com.teldavo.cultivation.event;

public class SoulStateHandler {
}
