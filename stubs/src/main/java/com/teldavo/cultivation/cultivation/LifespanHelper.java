// Replacement for the cultivation mod's `LifespanHelper`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

public class LifespanHelper {
}
