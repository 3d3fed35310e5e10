// Stand-in for Forge's `CombinedInvWrapper` (host): only the members this mod calls.
package net.minecraftforge.items.wrapper;

public class CombinedInvWrapper {
}
