// Stand-in for Minecraft's `KeyMapping` (host): only the members this mod calls.
package net.minecraft.client;

public class KeyMapping {
}
