// Stand-in for Minecraft's `TranslatableContents` (host): only the members this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** A translation key with its arguments (and an optional fallback text). */
public class TranslatableContents implements ComponentContents {
    /** A place for an argument in a language text: %s, %n$s, or %% for a plain percent sign. */
    private static final java.util.regex.Pattern ARG = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([s%])");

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

    /** The language's text for the key with the arguments put in (%s, %n$s, %%); without an entry, the fallback or the key alone. */
    @Override
    public String text() {
        String format = net.minecraft.locale.Language.m_128107_().m_6834_(key, null);
        if (format == null) return fallback != null ? fallback : key;
        java.util.regex.Matcher m = ARG.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String put = "%";
            if (m.group(2).equals("s")) {
                int at = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object arg = at < args.length ? args[at] : "";
                put = arg instanceof net.minecraft.network.chat.Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(put));
        }
        return m.appendTail(out).toString();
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
