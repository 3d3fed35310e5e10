// Stand-in for Minecraft's `EditBox` (host): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field holding its text; typing, backspace and the setters change it. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private boolean canLoseFocus = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> true;
    private int cursor;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox old, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (old != null) m_94144_(old.m_94155_());
    }

    public String m_94155_() { return value; } // getValue

    /** Sets the text (cut to the maximum length) if the filter allows it; tells the responder. */
    public void m_94144_(String text) { // setValue
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; } // setResponder

    public void m_94153_(Predicate<String> filter) { this.filter = filter; } // setFilter

    public void m_94199_(int length) { // setMaxLength
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, value.length());
            changed();
        }
    }

    public int m_94216_() { return maxLength; } // getMaxLength

    public void m_94182_(boolean bordered) { this.bordered = bordered; } // setBordered

    public boolean bordered() { return bordered; }

    public void m_94186_(boolean editable) { this.editable = editable; } // setEditable

    public boolean editable() { return editable; }

    public void m_94190_(boolean canLoseFocus) { this.canLoseFocus = canLoseFocus; } // setCanLoseFocus

    public void m_94202_(int color) { this.textColor = color; } // setTextColor

    public int textColor() { return textColor; }

    public void m_257771_(Component hint) { this.hint = hint; } // setHint

    public Component hint() { return hint; }

    public void m_94120_() { // tick (cursor blink)
    }

    public int m_94207_() { return cursor; } // getCursorPosition

    /** Whether typed keys go to this box: it is shown, focused and editable. */
    public boolean m_94204_() { return f_93624_ && m_93696_() && editable; } // canConsumeInput

    /** Inserts text at the cursor, keeping within the maximum length and the filter. */
    public void m_94164_(String text) { // insertText
        StringBuilder kept = new StringBuilder();
        // Drops only control characters and 127; the game's filter also removes the section sign,
        // so text with it is kept here but would be stripped in the game.
        for (char c : text.toCharArray()) if (c >= ' ' && c != 127) kept.append(c);
        int room = maxLength - value.length();
        String add = kept.length() > room ? kept.substring(0, Math.max(0, room)) : kept.toString();
        // There is no selection: text always goes in at the cursor, while the game's box first
        // replaces any highlighted text.
        String next = value.substring(0, cursor) + add + value.substring(cursor);
        if (!filter.test(next)) return;
        value = next;
        cursor += add.length();
        changed();
    }

    @Override
    public boolean m_5534_(char c, int modifiers) { // charTyped
        if (!m_94204_()) return false;
        if (c >= ' ' && c != 127) {
            m_94164_(Character.toString(c));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed: backspace, delete, arrows
        if (!m_94204_()) return false;
        // Only these keys are handled; the game's box also does shift selection, ctrl word moves
        // and deletes, and select-all, copy, cut and paste.
        switch (keyCode) {
            case 259 -> { // backspace
                if (cursor > 0) {
                    String next = value.substring(0, cursor - 1) + value.substring(cursor);
                    if (filter.test(next)) { value = next; cursor--; changed(); }
                }
                return true;
            }
            case 261 -> { // delete
                if (cursor < value.length()) {
                    String next = value.substring(0, cursor) + value.substring(cursor + 1);
                    if (filter.test(next)) { value = next; changed(); }
                }
                return true;
            }
            case 263 -> { cursor = Math.max(0, cursor - 1); return true; }
            case 262 -> { cursor = Math.min(value.length(), cursor + 1); return true; }
            case 268 -> { cursor = 0; return true; }
            case 269 -> { cursor = value.length(); return true; }
            default -> { return false; }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked: focus when clicked
        boolean over = f_93624_ && mouseX >= m_252754_() && mouseY >= m_252907_()
                && mouseX < m_252754_() + m_5711_() && mouseY < m_252907_() + m_93694_();
        if (canLoseFocus) m_93692_(over);
        return over && button == 0;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // renderWidget
        if (font != null) graphics.m_280056_(font, value, m_252754_() + 4, m_252907_() + (m_93694_() - 8) / 2, textColor, true);
    }
}
