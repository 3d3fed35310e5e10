// Stand-in for Minecraft's `TagKey` (host): only the members this mod calls.
package net.minecraft.tags;

public class TagKey<T> {
}
