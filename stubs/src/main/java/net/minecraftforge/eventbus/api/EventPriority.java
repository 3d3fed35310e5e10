// Stand-in for Forge's `EventPriority` (host): only the members this mod calls.
package net.minecraftforge.eventbus.api;

public class EventPriority {
}
