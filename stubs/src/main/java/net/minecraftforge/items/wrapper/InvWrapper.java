// Stand-in for Forge's `InvWrapper` (host): only the members this mod calls.
package net.minecraftforge.items.wrapper;

public class InvWrapper {
}
