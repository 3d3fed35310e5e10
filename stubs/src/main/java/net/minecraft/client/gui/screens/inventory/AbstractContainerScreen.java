// Stand-in for Minecraft's `AbstractContainerScreen` (host): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A screen over a menu: the menu's slots are laid out from leftPos/topPos; a click on a slot is
 * sent to the host's game mode as a menu click.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T f_97732_; // menu
    protected final Component f_169604_; // playerInventoryTitle
    protected int f_97726_ = 176; // imageWidth
    protected int f_97727_ = 166; // imageHeight
    protected int f_97728_; // titleLabelX
    protected int f_97729_; // titleLabelY
    protected int f_97730_; // inventoryLabelX
    protected int f_97731_; // inventoryLabelY
    protected int f_97735_; // leftPos
    protected int f_97736_; // topPos
    protected Slot f_97734_; // hoveredSlot

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = Component.m_237115_("container.inventory");
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = this.f_97727_ - 94;
    }

    public T m_6262_() { // getMenu
        return f_97732_;
    }

    public int getGuiLeft() { // Forge
        return f_97735_;
    }

    public int getGuiTop() { // Forge
        return f_97736_;
    }

    public int getXSize() { // Forge
        return f_97726_;
    }

    public int getYSize() { // Forge
        return f_97727_;
    }

    public Slot getSlotUnderMouse() { // Forge
        return f_97734_;
    }

    /** Centres the image on the screen. */
    @Override
    protected void m_7856_() { // init
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    /** Ticks the screen: runs containerTick while the player is alive. */
    @Override
    public final void m_86600_() { // tick
        super.m_86600_();
        m_181908_();
    }

    protected void m_181908_() { // containerTick
    }

    /** Draws background, widgets and labels, and finds the hovered slot. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        f_97734_ = m_97744_(mouseX, mouseY);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY); // renderBg

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) { // renderLabels
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
    }

    /** Shows the hovered slot's item tooltip when nothing is carried. */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) { // renderTooltip
        if (f_97734_ != null && f_97734_.m_6657_() && f_97732_.m_142621_().m_41619_()) {
            graphics.m_280666_(f_96547_, m_280553_(f_97734_.m_7993_()), mouseX, mouseY);
        }
    }

    protected List<Component> m_280553_(ItemStack stack) { // getTooltipFromContainerItem
        return Screen.m_280152_(f_96541_, stack);
    }

    /** Whether the point (screen coordinates) is inside the box at x,y (image coordinates). */
    protected boolean m_6774_(int x, int y, int width, int height, double mouseX, double mouseY) { // isHovering
        double px = mouseX - f_97735_;
        double py = mouseY - f_97736_;
        return px >= x - 1 && px < x + width + 1 && py >= y - 1 && py < y + height + 1;
    }

    /** The active slot under the point, or null. */
    protected Slot m_97744_(double mouseX, double mouseY) { // findSlot
        if (f_97732_ == null) return null;
        for (Slot slot : f_97732_.f_38839_) {
            if (slot.m_6659_() && m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mouseX, mouseY)) return slot;
        }
        return null;
    }

    /** A click goes to the widgets first; else a click on a slot becomes a menu click. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        Slot slot = m_97744_(mouseX, mouseY);
        boolean outside = mouseX < f_97735_ || mouseY < f_97736_
                || mouseX >= f_97735_ + f_97726_ || mouseY >= f_97736_ + f_97727_;
        if (slot != null) {
            ClickType type = Screen.m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP;
            m_6597_(slot, slot.f_40219_, button, type);
            return true;
        }
        if (outside && !f_97732_.m_142621_().m_41619_()) {
            m_6597_(null, -999, button, ClickType.PICKUP);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) { // mouseReleased
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { // mouseDragged
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) { // mouseScrolled
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /** Sends a slot click to the host's game mode, which runs it on the menu. */
    protected void m_6597_(Slot slot, int slotId, int button, ClickType type) { // slotClicked
        if (slot != null) slotId = slot.f_40219_;
        if (f_96541_ != null && f_96541_.f_91072_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91072_.m_171799_(f_97732_.f_38840_, slotId, button, type, f_96541_.f_91074_);
        }
    }

    /** The inventory key (or escape) closes a container screen. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (super.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (f_96541_ != null && f_96541_.f_91066_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7043_() { // isPauseScreen
        return false;
    }

    /** Closing a container screen closes the menu on the player's side. */
    @Override
    public void m_7379_() { // onClose
        if (f_96541_ != null && f_96541_.f_91074_ != null) f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }

    @Override
    public void m_7861_() { // removed
        super.m_7861_();
    }
}
