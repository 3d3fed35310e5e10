// Stand-in for Minecraft's `FilteredText` (host): only the members this mod calls.
package net.minecraft.server.network;

/** Typed text with its chat-filtered form. */
public record FilteredText(String f_215168_, String filtered) { // raw
    public static final FilteredText f_243020_ = new FilteredText("", ""); // EMPTY

    public String m_243113_() { return filtered == null ? "" : filtered; } // filteredOrEmpty
}
