// Stand-in for Forge's `Dist` (host): only the members this mod calls.
package net.minecraftforge.api.distmarker;

public class Dist {
}
