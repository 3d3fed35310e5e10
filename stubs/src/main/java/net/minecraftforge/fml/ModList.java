// Stand-in for Forge's `ModList` (host): only the members this mod calls.
package net.minecraftforge.fml;

public class ModList {
}
