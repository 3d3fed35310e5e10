// Stand-in for Minecraft's `FormattedText` (host): only the members this mod calls.
package net.minecraft.network.chat;

public class FormattedText {
}
