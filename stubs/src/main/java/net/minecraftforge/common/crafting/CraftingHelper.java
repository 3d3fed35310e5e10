// Stand-in for Forge's `CraftingHelper` (host): only the members this mod calls.
package net.minecraftforge.common.crafting;

public class CraftingHelper {
}
