// Stand-in for Forge's `LivingEvent` (host): only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingEvent {
    public static class LivingJumpEvent {
    }
}
