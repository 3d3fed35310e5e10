// Stand-in for Forge's `PlayerInteractEvent` (host): only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent {
    public static class LeftClickBlock {
        public static class Action {
        }
    }
    public static class RightClickBlock {
    }
    public static class RightClickItem {
    }
}
