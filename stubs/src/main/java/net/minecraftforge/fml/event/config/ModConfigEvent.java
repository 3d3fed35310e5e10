// Stand-in for Forge's `ModConfigEvent` (host): only the members this mod calls.
package net.minecraftforge.fml.event.config;

public class ModConfigEvent {
    public static class Loading {
    }
    public static class Reloading {
    }
}
