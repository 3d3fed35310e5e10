// Stand-in for Forge's `BlockEvent` (host): only the members this mod calls.
package net.minecraftforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
    public static class EntityPlaceEvent {
    }
    public static class NeighborNotifyEvent {
    }
}
