// Stand-in for Forge's `IEventBus` (host): only the members this mod calls.
package net.minecraftforge.eventbus.api;

public class IEventBus {
}
