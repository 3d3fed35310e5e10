// Stand-in for Forge's `LivingDestroyBlockEvent` (host): only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDestroyBlockEvent {
}
