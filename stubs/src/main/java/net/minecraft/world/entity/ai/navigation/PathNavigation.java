// Stand-in for Minecraft's `PathNavigation` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
