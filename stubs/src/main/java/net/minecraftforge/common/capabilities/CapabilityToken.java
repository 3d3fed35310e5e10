// Stand-in for Forge's `CapabilityToken` (host): only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class CapabilityToken {
}
