// Stand-in for Forge's `PlayerMainInvWrapper` (host): only the members this mod calls.
package net.minecraftforge.items.wrapper;

public class PlayerMainInvWrapper {
}
