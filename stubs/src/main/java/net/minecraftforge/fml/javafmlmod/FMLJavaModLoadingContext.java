// Stand-in for Forge's `FMLJavaModLoadingContext` (host): only the members this mod calls.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
