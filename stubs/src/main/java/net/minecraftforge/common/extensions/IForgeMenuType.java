// Stand-in for Forge's `IForgeMenuType` (host): only the members this mod calls.
package net.minecraftforge.common.extensions;

public class IForgeMenuType {
}
