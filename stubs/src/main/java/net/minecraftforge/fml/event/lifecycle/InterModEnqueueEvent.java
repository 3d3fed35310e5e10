// Stand-in for Forge's `InterModEnqueueEvent` (host): the point where mods send each other messages.
package net.minecraftforge.fml.event.lifecycle;

public class InterModEnqueueEvent extends ParallelDispatchEvent {
}
