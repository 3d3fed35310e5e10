// Stand-in for Forge's `FMLCommonSetupEvent` (host): common setup, posted on each mod bus.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
