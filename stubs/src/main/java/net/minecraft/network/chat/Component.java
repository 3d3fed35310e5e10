// Stand-in for Minecraft's `Component` (host): only the members this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A chat text: contents (literal or translation key with args), a style and appended siblings. */
public interface Component extends com.mojang.brigadier.Message, FormattedText {
    ComponentContents m_214077_(); // getContents

    Style m_7383_(); // getStyle

    List<Component> m_7360_(); // getSiblings

    /** The key or literal of this component followed by its siblings' text. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) out.append(sibling.getString());
        return out.toString();
    }

    default MutableComponent m_6881_() { // copy
        MutableComponent copy = new MutableComponent(m_214077_());
        copy.m_6270_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }

    default MutableComponent m_6879_() { // plainCopy
        return new MutableComponent(m_214077_());
    }

    /**
     * Flattens everything to one string that carries only this component's own style, so sibling
     * styles are lost; Minecraft builds the sequence through the language and keeps each part's
     * style.
     */
    default FormattedCharSequence m_7532_() { // getVisualOrderText
        return FormattedCharSequence.m_13714_(getString(), m_7383_());
    }

    static MutableComponent m_237113_(String text) { // literal
        return new MutableComponent(new LiteralContents(text == null ? "" : text));
    }

    static MutableComponent m_237119_() { // empty
        return m_237113_("");
    }

    static Component m_130674_(String text) { // nullToEmpty
        return m_237113_(text == null ? "" : text);
    }

    static MutableComponent m_237115_(String key) { // translatable
        return new MutableComponent(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent m_237110_(String key, Object... args) { // translatable with args
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent m_264568_(String key, String fallback) { // translatableWithFallback
        return new MutableComponent(new TranslatableContents(key, fallback, new Object[0]));
    }

    /**
     * Minecraft makes keybind contents that show the key bound at display time; here the key name
     * itself becomes plain literal text.
     */
    static MutableComponent m_237117_(String keyName) { // keybind: kept as its key name
        return new MutableComponent(new LiteralContents(keyName));
    }

    /** JSON form of components: {"text":..} or {"translate":..,"with":[..]}, "extra" for siblings. */
    class Serializer {
        public static String m_130703_(Component component) { // toJson
            return toTree(component).toString();
        }

        public static MutableComponent m_130701_(String json) { // fromJson
            if (json == null) return null;
            // Malformed JSON gives null here, where Minecraft's parser throws.
            try {
                return fromTree(JsonParser.parseString(json));
            } catch (RuntimeException e) {
                return null;
            }
        }

        /**
         * Only contents and siblings are written; style fields such as color or bold are dropped,
         * unlike Minecraft's serializer.
         */
        private static JsonElement toTree(Component component) {
            JsonObject out = new JsonObject();
            ComponentContents contents = component.m_214077_();
            if (contents instanceof TranslatableContents t) {
                out.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) out.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_237523_()) {
                        if (arg instanceof Component c) with.add(toTree(c));
                        else with.add(String.valueOf(arg));
                    }
                    out.add("with", with);
                }
            } else {
                out.addProperty("text", contents.text());
            }
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) extra.add(toTree(sibling));
                out.add("extra", extra);
            }
            return out;
        }

        private static MutableComponent fromTree(JsonElement tree) {
            if (tree == null || tree.isJsonNull()) return null;
            if (tree.isJsonPrimitive()) return m_237113_(tree.getAsString());
            if (tree.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement part : tree.getAsJsonArray()) {
                    MutableComponent c = fromTree(part);
                    if (out == null) out = c; else out.m_7220_(c);
                }
                return out == null ? m_237119_() : out;
            }
            JsonObject obj = tree.getAsJsonObject();
            MutableComponent out;
            if (obj.has("translate")) {
                Object[] args = new Object[0];
                if (obj.has("with")) {
                    JsonArray with = obj.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement a = with.get(i);
                        args[i] = a.isJsonPrimitive() ? a.getAsString() : fromTree(a);
                    }
                }
                String fallback = obj.has("fallback") ? obj.get("fallback").getAsString() : null;
                out = new MutableComponent(new TranslatableContents(obj.get("translate").getAsString(), fallback, args));
            } else {
                // An object without translate, such as a keybind, score or selector one, becomes a
                // literal here (empty when it has no text), rather than being read or rejected as
                // in Minecraft.
                out = m_237113_(obj.has("text") ? obj.get("text").getAsString() : "");
            }
            if (obj.has("extra")) {
                for (JsonElement e : obj.getAsJsonArray("extra")) out.m_7220_(fromTree(e));
            }
            return out;
        }
    }
}
