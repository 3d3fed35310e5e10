// Stand-in for Minecraft's `MutableComponent` (host): only the members this mod calls.
package net.minecraft.network.chat;

public class MutableComponent {
}
