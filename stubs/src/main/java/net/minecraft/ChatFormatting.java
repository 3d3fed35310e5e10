// Stand-in for Minecraft's `ChatFormatting` (host): only the members this mod calls.
package net.minecraft;

public class ChatFormatting {
}
