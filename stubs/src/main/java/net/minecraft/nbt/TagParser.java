// Stand-in for Minecraft's `TagParser` (host): only the members this mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/** Reads SNBT text (the form Tag.m_7916_ writes) back into tags. Bad text throws IllegalArgumentException. */
public class TagParser {
    private final String text;
    private int at;

    private TagParser(String text) { this.text = text; }

    /** parseTag: the compound written in the text. */
    public static CompoundTag m_129359_(String text) {
        // Bad text throws IllegalArgumentException here, while the game's parser throws
        // CommandSyntaxException.
        TagParser parser = new TagParser(text);
        parser.skip();
        Tag tag = parser.value();
        parser.skip();
        if (parser.at != text.length()) throw parser.error("Trailing data");
        if (!(tag instanceof CompoundTag compound)) throw parser.error("Expected a compound");
        return compound;
    }

    /** The SNBT of one tag as written inside a compound or list (strings quoted). */
    static String write(Tag tag) {
        return tag instanceof StringTag s ? s.toString() : tag.m_7916_();
    }

    static boolean plainKey(String key) {
        if (key.isEmpty()) return false;
        for (char c : key.toCharArray()) {
            if (!plainChar(c)) return false;
        }
        return true;
    }

    private static boolean plainChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at: " + text.substring(0, Math.min(at, text.length())) + "<--[HERE]");
    }

    private void skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private char peek() {
        if (at >= text.length()) throw error("Unexpected end");
        return text.charAt(at);
    }

    private void expect(char c) {
        skip();
        if (peek() != c) throw error("Expected '" + c + "'");
        at++;
    }

    private Tag value() {
        skip();
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        return scalar(unquoted());
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag out = new CompoundTag();
        skip();
        if (peek() == '}') {
            at++;
            return out;
        }
        while (true) {
            skip();
            String key = peek() == '"' || peek() == '\'' ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            out.m_128365_(key, value());
            skip();
            if (peek() == ',') {
                at++;
                continue;
            }
            // After a comma another entry must follow, so "{a:1,}" and "[1,]" fail here; the
            // game's parser accepts a trailing comma.
            expect('}');
            return out;
        }
    }

    private Tag list() {
        expect('[');
        skip();
        if (at + 1 < text.length() && text.charAt(at + 1) == ';' && "BIL".indexOf(peek()) >= 0) {
            char kind = peek();
            at += 2;
            List<Number> values = new ArrayList<>();
            skip();
            while (peek() != ']') {
                Tag one = scalar(unquoted());
                // Commas between numbers are optional here and any number fits any array kind; the
                // game's parser needs the commas and rejects 1b in an int array.
                if (!(one instanceof NumericTag n)) throw error("Expected a number");
                values.add(n.m_8103_());
                skip();
                if (peek() == ',') at++;
                skip();
            }
            at++;
            if (kind == 'B') {
                byte[] a = new byte[values.size()];
                for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue();
                return new ByteArrayTag(a);
            }
            if (kind == 'I') return new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
            return new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
        }
        ListTag out = new ListTag();
        if (peek() == ']') {
            at++;
            return out;
        }
        while (true) {
            out.add(value());
            skip();
            if (peek() == ',') {
                at++;
                continue;
            }
            expect(']');
            return out;
        }
    }

    private String quoted() {
        char quote = peek();
        at++;
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = peek();
            at++;
            if (c == '\\') {
                // Any escaped character is kept; the game accepts only an escaped quote or
                // backslash.
                out.append(peek());
                at++;
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
    }

    private String unquoted() {
        int start = at;
        while (at < text.length() && plainChar(text.charAt(at))) at++;
        return text.substring(start, at);
    }

    /** A bare word: a number with its type suffix, true/false, or else a string. */
    private Tag scalar(String word) {
        if (word.isEmpty()) throw error("Expected value");
        try {
            char last = Character.toLowerCase(word.charAt(word.length() - 1));
            String body = word.substring(0, word.length() - 1);
            switch (last) {
                case 'b': return ByteTag.m_128266_(Byte.parseByte(body));
                case 's': return ShortTag.m_129258_(Short.parseShort(body));
                case 'l': return LongTag.m_128882_(Long.parseLong(body));
                case 'f': return FloatTag.m_128566_(Float.parseFloat(body));
                case 'd': return DoubleTag.m_128500_(Double.parseDouble(body));
                default:
                    if (word.matches("[-+]?\\d+")) return IntTag.m_128679_(Integer.parseInt(word));
                    // Here "007" is the int 7 and "1e5" a double; the game's number patterns
                    // reject leading zeros and exponents without a dot, leaving both as strings.
                    if (word.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return DoubleTag.m_128500_(Double.parseDouble(word));
            }
        } catch (NumberFormatException notNumber) {
            // falls through to a string
        }
        if (word.equals("true")) return ByteTag.m_128266_((byte) 1);
        if (word.equals("false")) return ByteTag.m_128266_((byte) 0);
        return StringTag.m_129297_(word);
    }
}
