// Stand-in for Forge's `LevelEvent` (host): only the members this mod calls.
package net.minecraftforge.event.level;

public class LevelEvent {
    public static class Unload {
    }
}
