// Stand-in for Forge's `ExplosionEvent` (host): only the members this mod calls.
package net.minecraftforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
}
