// Stand-in for Forge's `BuildCreativeModeTabContentsEvent` (host): only the members this mod calls.
package net.minecraftforge.event;

public class BuildCreativeModeTabContentsEvent {
}
