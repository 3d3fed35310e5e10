// Stand-in for Minecraft's `FormattedCharSink` (host): only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives styled characters one by one; false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int position, Style style, int codePoint); // accept
}
