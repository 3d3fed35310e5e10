// Replacement for the cultivation mod's `BeastCapability`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.beast;

public class BeastCapability {
}
