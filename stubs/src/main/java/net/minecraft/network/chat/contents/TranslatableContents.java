// Stand-in for Minecraft's `TranslatableContents` (host): only the members this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** A translation key with its arguments (and an optional fallback text). */
public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    public String m_237508_() { // getKey
        return key;
    }

    public String m_264577_() { // getFallback
        return fallback;
    }

    public Object[] m_237523_() { // getArgs
        return args;
    }

    @Override
    public String text() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + java.util.Arrays.hashCode(args);
    }
}
