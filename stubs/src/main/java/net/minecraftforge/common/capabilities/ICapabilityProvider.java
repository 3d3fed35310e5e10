// Stand-in for Forge's `ICapabilityProvider` (host): only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class ICapabilityProvider {
}
