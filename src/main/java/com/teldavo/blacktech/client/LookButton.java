/*
 * Button whose drawing is handed to CultivationLook.button, with its position, size, message, the
 * f_93623_ flag and the m_198029_ flag. When that call returns false, the parent's drawing runs
 * instead; clicking stays with Button.
 */
package com.teldavo.blacktech.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * 我们自己的按钮：绘制走 CultivationLook.button，交互留在父类。
 */
final class LookButton extends Button {
    LookButton(int x, int y, int width, int height, Component message, OnPress press, Component tooltip) {
        super(x, y, width, height, message, press, Button.f_252438_);
        // The tooltip is optional; null leaves the button without one.
        if (tooltip != null) {
            this.m_257544_(Tooltip.m_257550_(tooltip));
        }
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // CultivationLook 没画时回退到原版按钮
        if (CultivationLook.button(graphics, Minecraft.m_91087_().f_91062_, this.m_252754_(),
                this.m_252907_(), this.m_5711_(), this.m_93694_(), this.m_6035_(), this.f_93623_,
                this.m_198029_())) {
            return;
        }
        super.m_87963_(graphics, mouseX, mouseY, partialTick);
    }
}
