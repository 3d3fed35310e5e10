// Stand-in for Forge's `RenderLevelStageEvent` (host): only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
    }
}
