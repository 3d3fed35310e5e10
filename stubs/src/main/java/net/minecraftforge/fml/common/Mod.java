// Stand-in for Forge's `Mod` (host): only the members this mod calls.
package net.minecraftforge.fml.common;

public @interface Mod {
    public static class EventBusSubscriber {
        public static class Bus {
        }
    }
}
