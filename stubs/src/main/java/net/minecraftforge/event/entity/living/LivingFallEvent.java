// Stand-in for Forge's `LivingFallEvent` (host): only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingFallEvent {
}
