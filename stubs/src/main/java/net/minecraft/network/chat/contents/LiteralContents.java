// Stand-in for Minecraft's `LiteralContents` (host): only the members this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String f_237368_) implements ComponentContents { // text
    @Override
    public String text() {
        return f_237368_;
    }
}
