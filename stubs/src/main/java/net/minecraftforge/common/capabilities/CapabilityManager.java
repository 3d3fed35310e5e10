// Stand-in for Forge's `CapabilityManager` (host): only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class CapabilityManager {
}
