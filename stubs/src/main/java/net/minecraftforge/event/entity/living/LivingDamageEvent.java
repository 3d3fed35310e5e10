// Stand-in for Forge's `LivingDamageEvent` (host): only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDamageEvent {
}
