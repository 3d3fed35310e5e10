// Replacement for the cultivation mod's `SpiritRoot`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

public class SpiritRoot {
    public static class Category {
    }
}
