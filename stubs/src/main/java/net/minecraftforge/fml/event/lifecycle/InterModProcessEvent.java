// Stand-in for Forge's `InterModProcessEvent` (host): only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

public class InterModProcessEvent {
}
