// Replacement for the cultivation mod's `LocatedStorage`: only the members this mod calls.
package com.teldavo.cultivation.technology;

public interface LocatedStorage {
}
