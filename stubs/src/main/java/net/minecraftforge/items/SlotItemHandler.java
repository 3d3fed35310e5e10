// Stand-in for Forge's `SlotItemHandler` (host): only the members this mod calls.
package net.minecraftforge.items;

public class SlotItemHandler {
}
