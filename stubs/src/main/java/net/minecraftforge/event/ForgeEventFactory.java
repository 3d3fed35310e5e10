// Stand-in for Forge's `ForgeEventFactory` (host): only the members this mod calls.
package net.minecraftforge.event;

public class ForgeEventFactory {
}
