// Stand-in for Minecraft's `Screen` (host): only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A screen: a title, a size and the widgets added in its init. Mouse and key input go to the
 * widgets (a click on a button presses it; keys and typed chars go to the focused widget).
 */
public abstract class Screen {
    protected final Component f_96539_; // title
    public int f_96543_; // width
    public int f_96544_; // height
    protected Minecraft f_96541_; // minecraft
    protected Font f_96547_; // font
    private final List<GuiEventListener> widgets = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private static java.util.function.BiConsumer<Screen, Boolean> initHook = (screen, before) -> { };

    /**
     * Host: runs around every screen init (Forge's ScreenEvent.Init.Pre/Post): called with true
     * before init and false after it; the hook may add listeners through {@link #m_7787_}.
     */
    public static void onInit(java.util.function.BiConsumer<Screen, Boolean> hook) {
        initHook = hook == null ? (screen, before) -> { } : hook;
    }

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() { // getTitle
        return f_96539_;
    }

    /** Opens the screen at the given size: clears the widgets and runs init. */
    public final void m_6575_(Minecraft minecraft, int width, int height) { // init(Minecraft,int,int)
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft == null ? Font.plain() : minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        focused = null;
        initHook.accept(this, true);
        m_7856_();
        initHook.accept(this, false);
    }

    /** Re-opens the screen at a new size. */
    public void m_6574_(Minecraft minecraft, int width, int height) { // resize
        m_6575_(minecraft, width, height);
    }

    protected void m_7856_() { // init
    }

    public void m_86600_() { // tick
    }

    public void m_7861_() { // removed
    }

    /** Closes this screen: the client goes back to no screen. */
    public void m_7379_() { // onClose
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    public boolean m_6913_() { // shouldCloseOnEsc
        return true;
    }

    public boolean m_7043_() { // isPauseScreen
        return true;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        for (AbstractWidget widget : List.copyOf(renderables)) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics graphics) { // renderBackground
    }

    public <T extends AbstractWidget> T m_142416_(T widget) { // addRenderableWidget
        renderables.add(widget);
        widgets.add(widget);
        return widget;
    }

    /** Adds an input-only child (public here so the host's screen events can add listeners). */
    public <T extends GuiEventListener> T m_7787_(T widget) { // addWidget
        widgets.add(widget);
        return widget;
    }

    /** Host (Forge's init events): adds a listener; a widget is also drawn. */
    public void addListener(GuiEventListener listener) {
        if (listener instanceof AbstractWidget widget) m_142416_(widget); else m_7787_(listener);
    }

    /** Host (Forge's init events): removes a listener. */
    public void removeListener(GuiEventListener listener) {
        m_169411_(listener);
    }

    protected void m_169411_(GuiEventListener widget) { // removeWidget
        widgets.remove(widget);
        renderables.remove(widget);
        if (focused == widget) focused = null;
    }

    protected void m_169413_() { // clearWidgets
        widgets.clear();
        renderables.clear();
    }

    /** The children added, in order. */
    public List<GuiEventListener> m_6702_() { // children
        return List.copyOf(widgets);
    }

    /** The drawn widgets added, in order. */
    public List<AbstractWidget> renderables() {
        return List.copyOf(renderables);
    }

    public GuiEventListener m_7222_() { // getFocused
        return focused;
    }

    public void m_7522_(GuiEventListener widget) { // setFocused
        if (focused != null && focused != widget) focused.m_93692_(false);
        focused = widget;
        if (widget != null) widget.m_93692_(true);
    }

    protected void m_264313_(GuiEventListener widget) { // setInitialFocus
        m_7522_(widget);
    }

    public boolean m_7282_() { // isDragging
        return dragging;
    }

    public void m_7897_(boolean dragging) { // setDragging
        this.dragging = dragging;
    }

    /** A click goes to the first widget that takes it; that widget becomes the focused one. */
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        for (GuiEventListener widget : List.copyOf(widgets)) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                m_7522_(widget);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) { // mouseReleased
        dragging = false;
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { // mouseDragged
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) { // mouseScrolled
        for (GuiEventListener widget : List.copyOf(widgets)) {
            if (widget.m_5953_(mouseX, mouseY) && widget.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean m_7920_(int keyCode, int scanCode, int modifiers) { // keyReleased
        return false;
    }

    public boolean m_5534_(char c, int modifiers) { // charTyped
        return focused != null && focused.m_5534_(c, modifiers);
    }

    /** Whether a shift key is held (the host's keyboard state). */
    public static boolean m_96638_() { // hasShiftDown
        return Minecraft.heldModifiers().shift();
    }

    public static boolean m_96637_() { // hasControlDown
        return Minecraft.heldModifiers().control();
    }

    public static boolean m_96639_() { // hasAltDown
        return Minecraft.heldModifiers().alt();
    }

    /** The tooltip lines of an item as the client shows them. */
    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) { // getTooltipFromItem
        return minecraft == null ? List.of() : minecraft.tooltipOf(stack);
    }
}
