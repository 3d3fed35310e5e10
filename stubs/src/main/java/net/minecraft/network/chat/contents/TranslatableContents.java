// Stand-in for Minecraft's `TranslatableContents` (host): only the members this mod calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
