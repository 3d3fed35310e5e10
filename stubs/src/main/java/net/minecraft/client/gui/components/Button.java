// Stand-in for Minecraft's `Button` (host): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A button that runs its OnPress when clicked (or when activated by the host). */
public class Button extends AbstractWidget {
    /** The plain narration: the message itself. */
    public static final CreateNarration f_252438_ = message -> null; // DEFAULT_NARRATION

    protected final OnPress f_93717_; // onPress
    protected final CreateNarration f_252416_; // createNarration

    protected Button(int x, int y, int width, int height, Component message, OnPress press, CreateNarration narration) {
        super(x, y, width, height, message);
        this.f_93717_ = press;
        this.f_252416_ = narration;
    }

    /** Starts a button with this message and action; the builder gives its place and size. */
    public static Builder m_253074_(Component message, OnPress press) { // builder
        return new Builder(message, press);
    }

    /** Presses the button: runs its action. */
    public void m_5691_() { // onPress
        if (f_93717_ != null) f_93717_.m_93750_(this);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) { // onClick
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed: enter/space press a focused button
        if (!f_93623_ || !f_93624_ || !m_93696_()) return false;
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            m_5691_();
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // renderWidget
        graphics.m_280653_(null, m_6035_(), m_252754_() + m_5711_() / 2, m_252907_() + (m_93694_() - 8) / 2,
                f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    /** What a button does when pressed. */
    @FunctionalInterface
    public interface OnPress {
        void m_93750_(Button button); // onPress
    }

    /** Builds a button's narration from its default narration. */
    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent m_253229_(Supplier<MutableComponent> defaultNarration); // createNarrationMessage
    }

    /** Collects a button's place, size and tooltip. */
    public static final class Builder {
        private final Component message;
        private final OnPress press;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private CreateNarration narration = f_252438_;

        Builder(Component message, OnPress press) {
            this.message = message;
            this.press = press;
        }

        public Builder m_252794_(int x, int y) { // pos
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder m_252780_(int width) { // width
            this.width = width;
            return this;
        }

        public Builder m_253046_(int width, int height) { // size
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder m_252987_(int x, int y, int width, int height) { // bounds
            return m_252794_(x, y).m_253046_(width, height);
        }

        public Builder m_257505_(Tooltip tooltip) { // tooltip
            this.tooltip = tooltip;
            return this;
        }

        public Builder m_253244_(CreateNarration narration) { // createNarration
            this.narration = narration;
            return this;
        }

        public Button m_253136_() { // build
            Button button = new Button(x, y, width, height, message, press, narration);
            if (tooltip != null) button.m_257544_(tooltip);
            return button;
        }
    }
}
