// Stand-in for Minecraft's `Clearable` (host): only the members this mod calls.
package net.minecraft.world;

public class Clearable {
}
