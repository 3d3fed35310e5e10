// Stand-in for Forge's `FMLClientSetupEvent` (host): client setup, posted on each mod bus.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
