// Stand-in for Minecraft's `SimpleContainer` (host): only the members this mod calls.
package net.minecraft.world;

public class SimpleContainer {
}
