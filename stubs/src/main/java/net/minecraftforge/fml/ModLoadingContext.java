// Stand-in for Forge's `ModLoadingContext` (host): only the members this mod calls.
package net.minecraftforge.fml;

public class ModLoadingContext {
}
