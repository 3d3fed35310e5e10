// Stand-in for Forge's `ItemStackHandler` (host): only the members this mod calls.
package net.minecraftforge.items;

public class ItemStackHandler {
}
