// Stand-in for Minecraft's `Mth` (host): only the members this mod calls.
package net.minecraft.util;

public class Mth {
}
