// Stand-in for Minecraft's `SignText` (host): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** The four lines of one side of a sign (raw and filtered), their colour and glow. Changes give a new value. */
public class SignText {
    private static final int LINES = 4;

    /** DIRECT_CODEC: lines as plain text, colour by name, glow flag. */
    public static final Codec<SignText> f_276558_ = Codec.of(SignText::write, SignText::read, "SignText");

    private final Component[] messages;
    private final Component[] filtered;
    private final DyeColor color;
    private final boolean glowing;

    public SignText() {
        this(blank(), blank(), DyeColor.BLACK, false);
    }

    public SignText(Component[] messages, Component[] filtered, DyeColor color, boolean glowing) {
        this.messages = messages;
        this.filtered = filtered;
        this.color = color;
        this.glowing = glowing;
    }

    private static Component[] blank() {
        Component[] out = new Component[LINES];
        for (int i = 0; i < LINES; i++) out[i] = Component.m_237119_();
        return out;
    }

    public Component m_277138_(int line, boolean useFiltered) { return (useFiltered ? filtered : messages)[line]; } // getMessage
    public DyeColor m_276773_() { return color; } // getColor
    public boolean m_276843_() { return glowing; } // hasGlowingText

    public SignText m_276901_(DyeColor color) { return new SignText(messages, filtered, color, glowing); } // setColor

    public SignText m_277132_(boolean glow) { return new SignText(messages, filtered, color, glow); } // setHasGlowingText

    public SignText m_276913_(int line, Component text) { return m_276948_(line, text, text); } // setMessage

    public SignText m_276948_(int line, Component raw, Component shown) { // setMessage(raw, filtered)
        Component[] m = messages.clone();
        Component[] f = filtered.clone();
        m[line] = raw;
        f[line] = shown;
        return new SignText(m, f, color, glowing);
    }

    private static Object write(DynamicOps<Object> ops, SignText text) {
        List<Object> lines = new ArrayList<>();
        // Lines are written as plain strings, dropping formatting, and filtered lines are not
        // written, unlike Minecraft's codec, which stores text components and adds filtered lines
        // when they differ.
        for (Component line : text.messages) lines.add(ops.createString(line.getString()));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("messages", ops.createList(lines.stream()));
        map.put("color", ops.createString(text.color.m_41065_()));
        map.put("has_glowing_text", ops.createBoolean(text.glowing));
        return ops.createMap(map);
    }

    private static DataResult<SignText> read(DynamicOps<Object> ops, Object data) {
        return ops.getMap(data).map(map -> {
            Component[] lines = blank();
            Object listed = map.get("messages");
            if (listed != null) {
                List<Object> got = ops.getList(listed).result().orElse(List.of());
                for (int i = 0; i < Math.min(LINES, got.size()); i++) {
                    lines[i] = Component.m_237113_(ops.getStringValue(got.get(i)).result().orElse(""));
                }
            }
            DyeColor color = DyeColor.BLACK;
            Object named = map.get("color");
            if (named != null) {
                String name = ops.getStringValue(named).result().orElse("black");
                for (DyeColor c : DyeColor.values()) if (c.m_41065_().equals(name)) color = c;
            }
            Object glow = map.get("has_glowing_text");
            boolean glowing = glow != null && ops.getBooleanValue(glow).result().orElse(false);
            // Filtered lines therefore come back as a copy of the raw ones.
            return new SignText(lines, lines.clone(), color, glowing);
        });
    }
}
