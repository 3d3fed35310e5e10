// Replacement for the cultivation mod's `Physique`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

public class Physique {
}
