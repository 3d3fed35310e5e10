// Stand-in for Forge's `ItemHandlerHelper` (host): only the members this mod calls.
package net.minecraftforge.items;

public class ItemHandlerHelper {
}
