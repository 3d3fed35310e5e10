// Stand-in for Minecraft's `Util` (host): only the members this mod calls.
package net.minecraft;

public class Util {
}
