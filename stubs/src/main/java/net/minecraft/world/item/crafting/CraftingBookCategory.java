// Stand-in for Minecraft's `CraftingBookCategory` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC;

    /** The category named in a recipe's JSON ("misc" when absent or unknown). */
    public static CraftingBookCategory named(String name) {
        for (CraftingBookCategory c : values()) if (c.name().equalsIgnoreCase(name)) return c;
        return MISC;
    }
}
