// Stand-in for Forge's `SimpleChannel` (host): only the members this mod calls.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
