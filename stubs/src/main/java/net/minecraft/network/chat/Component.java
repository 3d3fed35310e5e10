// Stand-in for Minecraft's `Component` (host): only the members this mod calls.
package net.minecraft.network.chat;

public class Component {
    public static class Serializer {
    }
}
