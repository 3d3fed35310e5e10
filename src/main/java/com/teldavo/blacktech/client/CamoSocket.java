/*
 * Draws a lens socket card in the first place of the side rail on any container screen whose menu
 * is a Camo.Socket and whose block at the socket's position wears the whole camouflage. A left
 * click on that card is sent to the server as a LensPress. socketed() is the shared gate: the
 * render handler and the press handler both call it on every event, so the socket appears and
 * answers only while every condition holds. over() gives both handlers the same hit box. Nothing
 * is kept between frames, and whether a lens is set is read fresh from the wearer's dress on each
 * draw.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechCamo;
import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.Camo;
import com.teldavo.blacktech.content.CamoNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The lens socket, drawn on the side rail of a container screen whose menu is a socket and whose
 * block wears the whole camouflage. Clicking it asks the server to set or take the lens.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", value = Dist.CLIENT)
public final class CamoSocket {

    private CamoSocket() {}

    /** The side of the socket's card. */
    static final int CARD = RailRules.SIZE[0];
    /**
     * The inner well is centred in the card by an inset of (CARD - WELL) / 2. With an odd
     * difference, integer division puts the spare pixel on the right and bottom.
     */
    static final int WELL = 18;

    /**
     * Returns the wearer only when every link holds: the camouflage is registered, the menu is a
     * Socket, it has a position, a client level exists, the level holds a Wearer there, and that
     * wearer wears the whole camouflage. Any other case yields null, which callers read as no
     * socket on this screen.
     */
    private static Camo.Wearer socketed(AbstractContainerScreen<?> screen) {
        if (!BlackTechCamo.registered()) {
            return null;
        }
        if (!(screen.m_6262_() instanceof Camo.Socket socket)) {
            return null;
        }
        BlockPos at = socket.socketAt();
        Minecraft game = Minecraft.m_91087_();
        // socketAt() may give no position, and there is no level before a world is loaded. Both
        // end the check, not the frame.
        if (at == null || game.f_91073_ == null) {
            return null;
        }
        if (!(game.f_91073_.m_7702_(at) instanceof Camo.Wearer wearer)) {
            return null;
        }
        return wearer.wearsWhole() ? wearer : null;
    }

    /** Whether this screen is one the lens may be set into. */
    static boolean wears(AbstractContainerScreen<?> screen) {
        return socketed(screen) != null;
    }

    /**
     * The socket always takes rail place 0. Drawing and over() both go through left() and top(),
     * so moving it here moves the card and its hit box together.
     */
    private static int left(AbstractContainerScreen<?> screen) {
        return SideRail.x(screen, 0);
    }

    private static int top(AbstractContainerScreen<?> screen) {
        return SideRail.y(screen, 0);
    }

    /**
     * The bounds are half-open, so the hit box is exactly CARD pixels wide: x + CARD already falls
     * outside it.
     */
    private static boolean over(AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
        int x = left(screen);
        int y = top(screen);
        return mouseX >= x && mouseX < x + CARD && mouseY >= y && mouseY < y + CARD;
    }

    @SubscribeEvent
    public static void onDrawLensSocket(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        Camo.Wearer wearer = socketed(screen);
        if (wearer == null) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int x = left(screen);
        int y = top(screen);
        int inset = (CARD - WELL) / 2;

        CultivationLook.card(graphics, x, y, CARD, CARD);
        CultivationLook.slot(graphics, x + inset, y + inset, WELL, WELL);

        boolean set = wearer.dress().lens();
        if (set) {
            // The item is drawn one pixel inside the well, so a 16-pixel item icon sits centred in
            // the 18-pixel well.
            graphics.m_280480_(new ItemStack(BlackTechCamo.CHAMELEON_LENS.get()), x + inset + 1, y + inset + 1);
        }

        if (over(screen, event.getMouseX(), event.getMouseY())) {
            String ns = "teldavo_black_tech";
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237115_("screen." + ns + ".lens.socket"));
            // With a lens set, the tooltip names the block the dress has adapted, or the nothing
            // text when adapted() is null, then adds the take hint. Without a lens, it shows the
            // set hint, passing 200 as its argument.
            if (set) {
                lines.add(Component.m_237110_("screen." + ns + ".lens.holds",
                        wearer.dress().adapted() == null
                                ? Component.m_237115_("screen." + ns + ".lens.nothing")
                                : wearer.dress().adapted().m_60734_().m_49954_()));
                lines.add(Component.m_237115_("screen." + ns + ".lens.take"));
            } else {
                lines.add(Component.m_237110_("screen." + ns + ".lens.set",
                        Long.valueOf(200L)));
            }
            graphics.m_280666_(Minecraft.m_91087_().f_91062_, lines, event.getMouseX(), event.getMouseY());
        }
    }

    @SubscribeEvent
    public static void onPressLensSocket(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only button 0, the primary button, works the socket. Other buttons pass through to the
        // screen.
        if (event.getButton() != 0) {
            return;
        }
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        // This uses the same gate and hit box as drawing, so a press counts only where the card is
        // actually drawn.
        if (socketed(screen) == null || !over(screen, event.getMouseX(), event.getMouseY())) {
            return;
        }
        // socketed() has already proved the menu is a Socket. This repeats the check only to bind
        // the typed variable, because the position is needed for the packet.
        if (!(screen.m_6262_() instanceof Camo.Socket socket)) {
            return;
        }

        // The client sends only the socket's position. Whether the lens is set or taken is decided
        // by the server.
        CamoNetwork.CHANNEL.sendToServer(new CamoNetwork.LensPress(socket.socketAt()));
        if (BlackTechSounds.WINDOW_CLICK.isPresent()) {
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), 1.0F, 0.8F));
        }
        // Cancelling the event keeps the screen underneath from also handling this press.
        event.setCanceled(true);
    }
}
