// Stand-in for Minecraft's `MenuProvider` (host): only the members this mod calls.
package net.minecraft.world;

public interface MenuProvider {
}
