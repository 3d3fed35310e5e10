/*
 * Adds a button above container screens whose menu TerminalNetwork.Listen.hears accepts; pressing
 * it sends a new Listen request.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.TerminalNetwork;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 在可被终端收听的容器界面右上方加一个按钮，点击后发送收听请求。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ShipHoldButton {

    static final int WIDTH = 80, HEIGHT = 14, GAP = 2;

    private ShipHoldButton() {}

    @SubscribeEvent
    public static void onShipHoldOpened(ScreenEvent.Init.Post event) {
        // Runs after every screen init, so the button is placed again from the current layout each
        // time.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> container)) return;
        if (!TerminalNetwork.Listen.hears(container.m_6262_())) return;

        // The button's right edge lines up with the container window's right edge.
        int x = container.getGuiLeft() + container.getXSize() - WIDTH;
        // 放在容器窗口上方，至少离屏幕顶端 2 像素
        int y = Math.max(2, container.getGuiTop() - HEIGHT - GAP);
        String ns = "teldavo_black_tech";
        event.addListener(new LookButton(x, y, WIDTH, HEIGHT,
                Component.m_237115_("screen." + ns + ".heard.button"),
                button -> new TerminalNetwork.Listen().send(),
                Component.m_237115_("screen." + ns + ".heard.tip")));
    }
}
