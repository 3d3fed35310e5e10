// Stand-in for Minecraft's `GuiGraphics` (host): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The screen drawing surface. Nothing is drawn: the calls keep the pose stack, the colour and
 * the scissor box, and text calls answer the x after the text like the real ones.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource buffers;
    private final PoseStack pose = new PoseStack();
    private final float[] color = {1f, 1f, 1f, 1f};
    private final java.util.ArrayDeque<int[]> scissors = new java.util.ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this.minecraft = minecraft;
        this.buffers = buffers;
    }

    public int m_280182_() { return minecraft == null ? 0 : minecraft.guiWidth(); } // guiWidth

    public int m_280206_() { return minecraft == null ? 0 : minecraft.guiHeight(); } // guiHeight

    public PoseStack m_280168_() { return pose; } // pose

    public MultiBufferSource.BufferSource m_280091_() { return buffers; } // bufferSource

    public void m_280262_() { // flush
        if (buffers != null) buffers.m_109911_();
    }

    /**
     * Only stores the colour, which color() then reads back; the game's version also applies it as
     * the shader colour for later drawing.
     */
    public void m_280246_(float red, float green, float blue, float alpha) { // setColor
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    /** The colour last set (red, green, blue, alpha). */
    public float[] color() {
        return color.clone();
    }

    public void m_280588_(int x1, int y1, int x2, int y2) { // enableScissor
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    /**
     * Popping an empty stack does nothing here, whereas the game's scissor stack throws on
     * underflow; neither push nor pop clips anything in this stub.
     */
    public void m_280618_() { // disableScissor
        if (!scissors.isEmpty()) scissors.pop();
    }

    /**
     * Like the other fill, line, blit, item and tooltip calls below, this body is empty, where the
     * game draws to the screen.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) { // fill
    }

    public void m_285944_(RenderType type, int x1, int y1, int x2, int y2, int color) { // fill(RenderType,...)
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) { // fillGradient
    }

    public void m_280656_(int x1, int x2, int y, int color) { // hLine
    }

    public void m_280315_(int x, int y1, int y2, int color) { // vLine
    }

    public void m_280637_(int x, int y, int width, int height, int color) { // renderOutline
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) { // blit
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { // blit (256 sheet)
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) { // blit (scaled region)
    }

    public void m_280260_(ResourceLocation texture, int x, int y, int width, int height, int slice, int sourceWidth,
            int sourceHeight, int u, int v) { // blitNineSliced
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { // drawString(String)
        return x + (font == null ? Font.plain() : font).m_92895_(text);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) { // drawString(String) with shadow
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { // drawString(Component)
        return x + (font == null ? Font.plain() : font).m_92852_(text);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) { // drawString(Component) with shadow
        return m_280614_(font, text, x, y, color, true);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { // drawString(sequence)
        return x + (font == null ? Font.plain() : font).m_92724_(text);
    }

    /**
     * A null font falls back to Font.plain() here and in the drawString overloads, where the game
     * would fail on the null font.
     */
    public void m_280653_(Font font, Component text, int centreX, int y, int color) { // drawCenteredString
        Font used = font == null ? Font.plain() : font;
        m_280614_(used, text, centreX - used.m_92852_(text) / 2, y, color, true);
    }

    public void m_280137_(Font font, String text, int centreX, int y, int color) { // drawCenteredString(String)
        Font used = font == null ? Font.plain() : font;
        m_280056_(used, text, centreX - used.m_92895_(text) / 2, y, color, true);
    }

    public void m_280554_(Font font, net.minecraft.network.chat.FormattedText text, int x, int y, int width, int color) { // drawWordWrap
    }

    public void m_280480_(ItemStack stack, int x, int y) { // renderItem
    }

    public void m_280203_(ItemStack stack, int x, int y) { // renderFakeItem
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) { // renderItemDecorations
    }

    public void m_280302_(Font font, ItemStack stack, int x, int y, String count) { // renderItemDecorations(count text)
    }

    public void m_280557_(Font font, Component text, int x, int y) { // renderTooltip(Component)
    }

    public void m_280153_(Font font, ItemStack stack, int x, int y) { // renderTooltip(ItemStack)
    }

    public void m_280666_(Font font, List<Component> lines, int x, int y) { // renderComponentTooltip
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) { // renderTooltip(lines)
    }
}
