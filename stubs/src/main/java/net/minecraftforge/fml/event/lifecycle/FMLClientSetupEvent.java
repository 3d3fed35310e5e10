// Stand-in for Forge's `FMLClientSetupEvent` (host): only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
