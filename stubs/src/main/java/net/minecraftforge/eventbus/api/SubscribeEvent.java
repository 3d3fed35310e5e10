// Stand-in for Forge's `SubscribeEvent` (host): only the members this mod calls.
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}
