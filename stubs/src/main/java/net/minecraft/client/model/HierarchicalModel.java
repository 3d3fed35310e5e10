// Stand-in for Minecraft's `HierarchicalModel` (host): only the members this mod calls.
package net.minecraft.client.model;

public class HierarchicalModel<T> {
}
