// Stand-in for Minecraft's `Containers` (host): only the members this mod calls.
package net.minecraft.world;

public class Containers {
}
