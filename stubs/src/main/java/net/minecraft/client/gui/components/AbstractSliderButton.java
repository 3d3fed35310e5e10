// Stand-in for Minecraft's `AbstractSliderButton` (host): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A slider holding a value from 0 to 1; clicking or dragging moves it and applies it. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_; // value

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_(); // updateMessage

    protected abstract void m_5697_(); // applyValue

    /** Moves the slider to the given mouse x. */
    private void setValueFromMouse(double mouseX) {
        m_93611_((mouseX - (m_252754_() + 4)) / (double) (m_5711_() - 8));
    }

    /** Sets the value (clamped to 0..1); a change updates the message and applies the value. */
    protected void m_93611_(double value) { // setValue
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) { // onClick
        setValueFromMouse(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) { // onDrag
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed: left/right nudge the value
        if (keyCode == 263 || keyCode == 262) {
            float step = keyCode == 263 ? -1.0F : 1.0F;
            m_93611_(f_93577_ + step / (m_5711_() - 8));
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // renderWidget
    }
}
