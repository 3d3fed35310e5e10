// Stand-in for Forge's `LoadingModList` (host): only the members this mod calls.
package net.minecraftforge.fml.loading;

public class LoadingModList {
}
