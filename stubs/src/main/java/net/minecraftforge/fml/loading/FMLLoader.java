// Stand-in for Forge's `FMLLoader` (host): only the members this mod calls.
package net.minecraftforge.fml.loading;

public class FMLLoader {
}
