// Stand-in for Forge's `IClientFluidTypeExtensions` (host): only the members this mod calls.
package net.minecraftforge.client.extensions.common;

public class IClientFluidTypeExtensions {
}
