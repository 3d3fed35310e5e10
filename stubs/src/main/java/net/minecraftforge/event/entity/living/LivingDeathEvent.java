// Stand-in for Forge's `LivingDeathEvent` (host): only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent {
}
