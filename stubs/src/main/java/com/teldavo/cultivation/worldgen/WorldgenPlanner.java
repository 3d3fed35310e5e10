// Replacement for the cultivation mod's `WorldgenPlanner`: only the members this mod calls.
package com.teldavo.cultivation.worldgen;

public class WorldgenPlanner {
    public static class Urgency {
    }
}
