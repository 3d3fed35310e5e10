// Stand-in for Minecraft's `AbstractWidget` (host): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen with a message, that can be active, visible, hovered and focused. */
public abstract class AbstractWidget implements GuiEventListener {
    private int x;
    private int y;
    protected int f_93618_; // width
    protected int f_93619_; // height
    private Component message;
    protected boolean f_93622_; // isHovered
    public boolean f_93623_ = true; // active
    public boolean f_93624_ = true; // visible
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    public int m_252754_() { return x; } // getX

    public int m_252907_() { return y; } // getY

    public void m_252865_(int x) { this.x = x; } // setX

    public void m_253211_(int y) { this.y = y; } // setY

    public void m_264152_(int x, int y) { this.x = x; this.y = y; } // setPosition

    public int m_5711_() { return f_93618_; } // getWidth

    public int m_93694_() { return f_93619_; } // getHeight

    public void m_93674_(int width) { this.f_93618_ = width; } // setWidth

    public Component m_6035_() { return message; } // getMessage

    public void m_93666_(Component message) { this.message = message; } // setMessage

    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; } // setTooltip

    public Tooltip m_278622_() { return tooltip; } // getTooltip

    public boolean m_274382_() { return f_93622_; } // isHovered

    public boolean m_198029_() { return f_93622_ || focused; } // isHoveredOrFocused

    @Override
    public boolean m_93696_() { return focused; } // isFocused

    @Override
    public void m_93692_(boolean focused) { this.focused = focused; } // setFocused

    public boolean m_142518_() { return f_93623_ && f_93624_; } // isActive

    /** Whether the point lies on this widget (and it is shown and active). */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) { // isMouseOver
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** Draws the widget: remembers the hover state, then draws its face. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick); // renderWidget

    /** A press of the primary button on this widget runs its click. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        if (button != 0 || !m_5953_(mouseX, mouseY)) return false;
        m_5716_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) { // mouseReleased
        if (button == 0) m_7691_(mouseX, mouseY);
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { // mouseDragged
        if (button == 0 && f_93623_ && f_93624_) {
            m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) { // mouseScrolled
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        return false;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) { // charTyped
        return false;
    }

    public void m_5716_(double mouseX, double mouseY) { // onClick
    }

    public void m_7691_(double mouseX, double mouseY) { // onRelease
    }

    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) { // onDrag
    }
}
