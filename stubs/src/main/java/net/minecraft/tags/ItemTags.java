// Stand-in for Minecraft's `ItemTags` (host): only the members this mod calls.
package net.minecraft.tags;

public class ItemTags {
}
