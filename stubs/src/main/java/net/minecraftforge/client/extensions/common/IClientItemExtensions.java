// Stand-in for Forge's `IClientItemExtensions` (host): only the members this mod calls.
package net.minecraftforge.client.extensions.common;

public class IClientItemExtensions {
}
