/*
 * Client-side glue for the immortal catalog: at client setup the catalog menu type is bound to a
 * factory that builds ImmortalScreen, and the nested ShopBag draws and handles a bag button on
 * other container screens. The button appears only while ImmortalNetwork.Seen holds a flagged
 * position whose window matches the open menu. Clicking the button sends that position back to the
 * server in an Ask. A tooltip hook adds lines to immortal item stacks.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechImmortal;
import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.ImmortalBlocks;
import com.teldavo.blacktech.content.ImmortalMenu;
import com.teldavo.blacktech.content.ImmortalNetwork;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * 不朽图册客户端:注册图册界面。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ImmortalClient {
    private ImmortalClient() {}

    @SubscribeEvent
    public static void onImmortalClientSetup(FMLClientSetupEvent event) {
        // Registration is deferred with enqueueWork so it runs on the main thread rather than
        // during the parallel setup dispatch; the cast assumes every menu of the catalog type is
        // an ImmortalMenu.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                BlackTechImmortal.CATALOG.get(),
                (menu, inventory, title) -> new ImmortalScreen(menu, inventory, title)));
    }

    /**
     * 乾坤袋按钮:画在被服务端标记过的别家容器界面侧栏上,点一下向服务端请求打开不朽图册。
     */
    @Mod.EventBusSubscriber(modid = "teldavo_black_tech", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ShopBag {
        private ShopBag() {}

        /** 侧栏一格减去边框 */
        public static final int SIZE = RailRules.SIZE[1] - 2;

        private static final int LEATHER = 0xFF8A5A2B;
        private static final int SEAM = 0xFF4A2E14;
        private static final int CLASP = 0xFFE8C14A;

        /**
         * The catalog screen itself never wears the bag, and the open menu's f_38840_ must equal
         * Seen.flaggedWindow, so a stale flag from an earlier window draws nothing.
         */
        static boolean wears(AbstractContainerScreen<?> screen) {
            return !(screen instanceof ImmortalScreen) && ImmortalNetwork.Seen.flaggedPos != null
                    && screen.m_6262_().f_38840_ == ImmortalNetwork.Seen.flaggedWindow;
        }

        /**
         * The button sits 1 pixel inside rail cell 1, leaving room for the frame drawn around it.
         */
        static int x(AbstractContainerScreen<?> s) {
            return SideRail.x(s, 1) + 1;
        }

        static int y(AbstractContainerScreen<?> s) {
            return SideRail.y(s, 1) + 1;
        }

        /**
         * Half-open box: with x 100 and SIZE 16, mouse x 100 hits and 116 misses, matching the
         * drawn area.
         */
        static boolean over(AbstractContainerScreen<?> s, double mx, double my) {
            int x = x(s), y = y(s);
            return mx >= x && mx < x + SIZE && my >= y && my < y + SIZE;
        }

        @SubscribeEvent
        public static void onImmortalBagDrawn(ScreenEvent.Render.Post event) {
            // Drawn after the screen renders, so it stays on top of the container art.
            if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen) || !wears(screen)) return;
            var g = event.getGuiGraphics();
            int x = x(screen), y = y(screen);
            boolean lit = over(screen, event.getMouseX(), event.getMouseY());
            // Frame spans SIZE + 2 from x - 1, filling the whole rail cell again.
            CultivationLook.slot(g, x - 1, y - 1, SIZE + 2, SIZE + 2);
            // 把手和封口
            g.m_280509_(x + 5, y + 2, x + 11, y + 3, ShopBag.SEAM);
            g.m_280509_(x + 4, y + 3, x + 5, y + 6, ShopBag.SEAM);
            g.m_280509_(x + 11, y + 3, x + 12, y + 6, ShopBag.SEAM);
            // Hovering swaps the body and clasp colours, which is the only highlight.
            g.m_280509_(x + 2, y + 5, x + 14, y + 15, lit ? ShopBag.CLASP : ShopBag.LEATHER);
            g.m_280509_(x + 2, y + 8, x + 14, y + 9, ShopBag.SEAM);
            g.m_280509_(x + 7, y + 7, x + 9, y + 11, lit ? ShopBag.LEATHER : ShopBag.CLASP);
            if (lit) {
                g.m_280557_(Minecraft.m_91087_().f_91062_,
                        Component.m_237115_("immortal.teldavo_black_tech.bag"),
                        event.getMouseX(), event.getMouseY());
            }
        }

        @SubscribeEvent
        public static void onImmortalBagPressed(ScreenEvent.MouseButtonPressed.Pre event) {
            // Only button 0 (left) is handled; other buttons fall through to the screen.
            if (event.getButton() != 0
                    || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)
                    || !wears(screen)) return;
            if (!over(screen, event.getMouseX(), event.getMouseY())) return;
            // The client only asks; the flagged position is echoed back for the server to decide.
            ImmortalNetwork.CHANNEL.sendToServer(new ImmortalNetwork.Ask(ImmortalNetwork.Seen.flaggedPos));
            // The click sound is optional and skipped when it is absent.
            if (BlackTechSounds.WINDOW_CLICK.isPresent()) {
                Minecraft.m_91087_().m_91106_().m_120367_(
                        SimpleSoundInstance.m_119755_(
                                BlackTechSounds.WINDOW_CLICK.get(), 1.2f, 0.6f));
            }
            // Cancelling keeps the press from also reaching the container screen underneath.
            event.setCanceled(true);
        }

        /**
         * 不朽成品的提示:"永不" 一行;物品带着记录时,再加等级和主人。
         */
        @SubscribeEvent
        public static void onImmortalTooltip(ItemTooltipEvent event) {
            var stack = event.getItemStack();
            // Only immortal stacks get lines; the "never" line is added even without a carried
            // record.
            if (!ImmortalBlocks.isImmortal(stack)) return;
            var lines = event.getToolTip();
            String ns = "teldavo_black_tech";
            lines.add(Component.m_237115_("tooltip." + ns + ".immortal.never").m_130940_(ChatFormatting.GOLD));
            var carried = ImmortalBlocks.carriedBy(stack);
            // Without a carried record the level and owner line is left off.
            if (carried == null) return;
            String owner = ImmortalBlocks.ownerName(carried);
            // Level is formatted by MachineMenu.figure; an empty owner name shows the "no one"
            // text instead.
            lines.add(Component.m_237110_("tooltip." + ns + ".immortal.line",
                    MachineMenu.figure(ImmortalBlocks.record(carried).level),
                    owner.isEmpty() ? Component.m_237115_("immortal." + ns + ".no_one") : Component.m_237113_(owner))
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
}
