// Stand-in for Minecraft's `ComponentContents` (host): only the members this mod calls.
package net.minecraft.network.chat;

/** What a component says by itself: a literal text or a translation key with arguments. */
public interface ComponentContents {
    /** The plain text of these contents (the literal, or the translation key). */
    String text();
}
