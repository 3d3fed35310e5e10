// Stand-in for Minecraft's `Minecraft` (host): only the members this mod calls.
package net.minecraft.client;

public class Minecraft {
}
