// Stand-in for Minecraft's `GsonHelper` (host): only the members this mod calls.
package net.minecraft.util;

public class GsonHelper {
}
