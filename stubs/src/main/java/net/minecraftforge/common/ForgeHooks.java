// Stand-in for Forge's `ForgeHooks` (host): only the members this mod calls.
package net.minecraftforge.common;

public class ForgeHooks {
}
