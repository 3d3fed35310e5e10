// Stand-in for Forge's `FMLPaths` (host): only the members this mod calls.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
