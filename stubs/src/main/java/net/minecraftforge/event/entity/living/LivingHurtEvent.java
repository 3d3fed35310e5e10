// Stand-in for Forge's `LivingHurtEvent` (host): only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent {
}
