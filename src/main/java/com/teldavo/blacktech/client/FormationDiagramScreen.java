package com.teldavo.blacktech.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.blacktech.TeldavoBlackTech;
import com.teldavo.blacktech.content.DiagramView;
import com.teldavo.blacktech.content.FormationDiagram;
import com.teldavo.blacktech.content.MachineMenu;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A screen for viewing the formations' drawings, one at a time: turned by
 * dragging, zoomed by the wheel, cut down by layers, with the blocks each one
 * needs listed beside it.
 *
 * <p>The drawings are read from {@code formations/<id>.json} resources, one for
 * each formation in {@link FormationDiagram#SHOWN}; a file that is missing is
 * skipped, and one that will not parse is skipped with a warning.</p>
 */
public class FormationDiagramScreen extends Screen {

    private static final String NS = "teldavo_black_tech";

    private static final int MARGIN = 10;
    private static final int PANEL_WIDTH = 100;
    private static final int ROW = 20;
    private static final int BUTTON = 20;
    private static final int TOP = 40;
    private static final int BOTTOM = 50;

    private static final int JADE = 0xFF34966C;
    private static final int TEXT = 0xFFE0E6E2;
    private static final int DIM = 0xFF8C9890;

    /** The angles a drawing is first looked from. */
    private static final float START_YAW = 30f;
    private static final float START_PITCH = 30f;

    /** A pixel of dragging is this many degrees. */
    private static final float DEGREES_A_PIXEL = 1.0f;

    /** One scroll notch scales the picture by this much. */
    private static final double NOTCH = 1.1;

    /** Zooming out stops here. */
    private static final int LEAST_NOTCH = -10;

    /** And zooming in here. */
    private static final int MOST_NOTCH = 20;

    /** The depth scale is kept under this divided by the drawing's diagonal. */
    private static final float DEPTH = 200f;

    /** How far out of the screen the drawing is set. */
    private static final float DEPTH_CENTRE = 150f;

    /** The steepest look, up or down. */
    private static final float MOST_PITCH = 90f;

    /** Read once and kept, with the open one, for every time the screen is
     *  opened. */
    private static List<FormationDiagram> diagrams;

    private static int open;

    /** Block id to its default state, looked up once. */
    private final Map<String, BlockState> states = new HashMap<>();

    private float yaw = START_YAW;
    private float pitch = START_PITCH;
    private int notches;

    /** How many layers from the bottom are drawn; anything above the
     *  drawing's height, as {@link Integer#MAX_VALUE} is, draws all of them. */
    private int cut = Integer.MAX_VALUE;

    /** Whether to draw the part out on its own rather than where it sits. */
    private boolean alone;
    private boolean turning;

    private LayerSlider slider;

    public FormationDiagramScreen() {
        super(Component.m_237115_("screen.teldavo_black_tech.diagram.title"));
    }

    @Override
    protected void m_7856_() {
        if (diagrams == null) diagrams = load();
        if (open >= diagrams.size()) open = 0;

        int centre = left() + (right() - left()) / 2;
        m_142416_(new LookButton(centre - 90, MARGIN, BUTTON, BUTTON,
            Component.m_237113_("<"), b -> turnTo(open - 1),
            Component.m_237115_("screen.teldavo_black_tech.diagram.previous")));
        m_142416_(new LookButton(centre + 70, MARGIN, BUTTON, BUTTON,
            Component.m_237113_(">"), b -> turnTo(open + 1),
            Component.m_237115_("screen.teldavo_black_tech.diagram.next")));

        // The row under the drawing: down, the layer slider, up, and the
        // switch between the part alone and the part as built.
        int row = f_96544_ - BOTTOM + 8;
        m_142416_(new LookButton(left(), row, BUTTON, BUTTON,
            Component.m_237113_("-"), b -> step(-1),
            Component.m_237115_("screen.teldavo_black_tech.diagram.down")));
        int sliderWidth = Math.max(60, right() - left() - 2 * BUTTON - 110);
        slider = m_142416_(new LayerSlider(left() + BUTTON + 4, row, sliderWidth, BUTTON));
        m_142416_(new LookButton(left() + BUTTON + 8 + sliderWidth, row,
            BUTTON, BUTTON, Component.m_237113_("+"), b -> step(1),
            Component.m_237115_("screen.teldavo_black_tech.diagram.up")));
        m_142416_(new LookButton(left() + 2 * BUTTON + 12 + sliderWidth, row,
            100, BUTTON, aloneLine(), b -> {
                alone = !alone;
                b.m_93666_(aloneLine());
            }, null));
        slider.sync();
    }

    /** Reads the drawings. A file that will not parse costs the formation its
     *  drawing and not the screen. */
    private List<FormationDiagram> load() {
        List<FormationDiagram> loaded = new ArrayList<>();
        if (f_96541_ == null) return loaded;

        for (String id : FormationDiagram.SHOWN) {
            ResourceLocation where = new ResourceLocation(NS, "formations/" + id + ".json");
            Optional<Resource> file = f_96541_.m_91098_().m_213713_(where);
            if (file.isEmpty()) continue;
            try (BufferedReader reader = file.get().m_215508_()) {
                String json = reader.lines().collect(Collectors.joining("\n"));
                loaded.add(FormationDiagram.parse(id, json));
            } catch (Exception broken) {
                TeldavoBlackTech.LOGGER.warn("[{}] The formation drawing {} cannot be read: {}",
                    NS, where, broken.getMessage());
            }
        }
        return loaded;
    }

    private FormationDiagram diagram() {
        return diagrams == null || diagrams.isEmpty() ? null : diagrams.get(open);
    }

    private void turnTo(int index) {
        if (diagrams == null || diagrams.isEmpty()) return;
        open = Math.floorMod(index, diagrams.size());
        cut = Integer.MAX_VALUE;
        yaw = START_YAW;
        pitch = START_PITCH;
        notches = 0;
        slider.sync();
    }

    private void step(int layers) {
        FormationDiagram diagram = diagram();
        if (diagram == null) return;
        int floor = diagram.sizeY() + 1;
        cut = Math.max(1, Math.min(floor, Math.min(cut, floor) + layers));
        slider.sync();
    }

    private Component aloneLine() {
        return Component.m_237115_("screen.teldavo_black_tech.diagram." + (alone ? "alone" : "built"));
    }

    private Component layerLine() {
        FormationDiagram diagram = diagram();
        if (diagram == null) return Component.m_237119_();
        if (cut > diagram.sizeY()) {
            return Component.m_237110_("screen.teldavo_black_tech.diagram.all", diagram.sizeY());
        }
        return Component.m_237110_("screen.teldavo_black_tech.diagram.layer", cut, diagram.sizeY());
    }

    // --- the window within the window -----------------------------------

    private int left() { return MARGIN; }

    private int right() { return f_96543_ - PANEL_WIDTH - 2 * MARGIN; }

    private int top() { return TOP; }

    private int bottom() { return f_96544_ - BOTTOM; }

    private boolean inView(double x, double y) {
        return x >= left() && x < right() && y >= top() && y < bottom();
    }

    /** The size that fits the drawing's whole diagonal in the view, times the
     *  wheel's zoom. */
    private float scale(FormationDiagram diagram) {
        double across = Math.sqrt((double) diagram.sizeX() * diagram.sizeX()
            + (double) diagram.sizeY() * diagram.sizeY()
            + (double) diagram.sizeZ() * diagram.sizeZ());
        double room = Math.min(right() - left(), bottom() - top());
        return (float) (room / Math.max(1.0, across) * Math.pow(NOTCH, notches));
    }

    private BlockState state(FormationDiagram diagram, char legend) {
        String block = diagram.block(legend);
        if (block == null) return Blocks.f_50016_.m_49966_();
        return states.computeIfAbsent(block, id -> {
            ResourceLocation where = ResourceLocation.m_135820_(id);
            Block found = where == null ? null : ForgeRegistries.BLOCKS.getValue(where);
            return found == null ? Blocks.f_50016_.m_49966_() : found.m_49966_();
        });
    }

    // --- drawing ---------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        CultivationLook.page(graphics, 0, 0, f_96543_, f_96544_);
        CultivationLook.sunk(graphics, left(), top(), right() - left(), bottom() - top());

        int panelLeft = right() + MARGIN;
        CultivationLook.card(graphics, panelLeft, top(), f_96543_ - MARGIN - panelLeft, bottom() - top());

        FormationDiagram diagram = diagram();
        int centre = left() + (right() - left()) / 2;
        Font font = CultivationLook.font(f_96547_);
        if (diagram == null) {
            graphics.m_280653_(font, f_96539_, centre, 16, CultivationLook.ink(TEXT));
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }
        graphics.m_280653_(font,
            Component.m_237115_("formation.teldavo_black_tech." + diagram.id()), centre, 12, CultivationLook.onPanel(JADE));
        graphics.m_280653_(font,
            Component.m_237110_("screen.teldavo_black_tech.diagram.size",
                diagram.sizeX(), diagram.sizeY(), diagram.sizeZ()),
            centre, TOP - 16, CultivationLook.muted(DIM));

        drawFormation(graphics, diagram);

        graphics.m_280653_(font, Component.m_237115_("screen.teldavo_black_tech.diagram.hint"),
            centre, f_96544_ - MARGIN - 4, CultivationLook.muted(DIM));

        List<Component> hovered = needs(graphics, diagram, panelLeft, mouseX, mouseY);

        // Widgets first and the tooltip after them, so the tooltip is drawn
        // on top.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // The drawn block under the cursor, when no need is hovered and the
        // drawing is not being turned.
        if (hovered == null && inView(mouseX, mouseY) && !turning) {
            int[] target = DiagramView.pick(diagram, cut, alone, yaw, pitch, scale(diagram),
                left() + (right() - left()) / 2.0, top() + (bottom() - top()) / 2.0, mouseX, mouseY);
            if (target != null) {
                BlockState block = state(diagram, diagram.at(target[0], target[1], target[2]));
                hovered = List.of(block.m_60734_().m_49954_(),
                    Component.m_237110_("screen.teldavo_black_tech.diagram.layer",
                        target[1] + 1, diagram.sizeY())
                        .m_130938_(style -> style.m_178520_(DIM)));
            }
        }
        if (hovered != null) graphics.m_280666_(f_96547_, hovered, mouseX, mouseY);
    }

    private void drawFormation(GuiGraphics graphics, FormationDiagram diagram) {
        if (f_96541_ == null) return;
        float scale = scale(diagram);

        // The depth scale, kept small enough that the drawing stays within
        // DEPTH however it is turned.
        double across = Math.sqrt((double) diagram.sizeX() * diagram.sizeX()
            + (double) diagram.sizeY() * diagram.sizeY()
            + (double) diagram.sizeZ() * diagram.sizeZ());
        float deep = (float) Math.min(scale, DEPTH / Math.max(1, across));

        PoseStack pose = graphics.m_280168_();
        graphics.m_280588_(left(), top(), right(), bottom());
        pose.m_85836_();
        pose.m_252880_(left() + (right() - left()) / 2f, top() + (bottom() - top()) / 2f, DEPTH_CENTRE);

        // Y flipped, since the screen's y runs down.
        pose.m_85841_(scale, -scale, deep);
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252880_(-diagram.sizeX() / 2f, -diagram.sizeY() / 2f, -diagram.sizeZ() / 2f);

        Lighting.m_166384_();
        BlockRenderDispatcher blocks = f_96541_.m_91289_();
        for (int x = 0; x < diagram.sizeX(); x++) {
            for (int y = 0; y < diagram.sizeY(); y++) {
                for (int z = 0; z < diagram.sizeZ(); z++) {
                    if (!diagram.drawn(x, y, z, cut, alone)) continue;
                    BlockState block = state(diagram, diagram.at(x, y, z));
                    if (block.m_60795_()) continue;
                    pose.m_85836_();
                    pose.m_252880_(x, y, z);
                    blocks.renderSingleBlock(block, pose, graphics.m_280091_(), 0xF000F0, OverlayTexture.f_118083_, ModelData.EMPTY, null);
                    pose.m_85849_();
                }
            }
        }

        graphics.m_280262_();
        pose.m_85849_();
        Lighting.m_84931_();
        graphics.m_280618_();
    }

    /** The blocks the drawing needs, with their counts. Returns the tooltip
     *  for the one under the cursor, if any, so {@link #m_88315_} can show it
     *  after the widgets. */
    private List<Component> needs(GuiGraphics graphics, FormationDiagram diagram, int left, int mouseX, int mouseY) {
        Font font = CultivationLook.font(f_96547_);
        graphics.m_280614_(font, Component.m_237115_("screen.teldavo_black_tech.diagram.needs"),
            left + 4, top() + 4, CultivationLook.onPanel(JADE), false);

        List<Component> hovered = null;
        int y = top() + 16;
        for (Map.Entry<String, Integer> need : diagram.needs().entrySet()) {
            if (y + ROW > bottom()) break;
            BlockState block = states.computeIfAbsent(need.getKey(), id -> {
                ResourceLocation where = ResourceLocation.m_135820_(id);
                Block found = where == null ? null : ForgeRegistries.BLOCKS.getValue(where);
                return found == null ? Blocks.f_50016_.m_49966_() : found.m_49966_();
            });
            graphics.m_280480_(new ItemStack(block.m_60734_().m_5456_()), left + 4, y);
            graphics.m_280614_(font, Component.m_237110_("screen.teldavo_black_tech.diagram.count",
                MachineMenu.figure(need.getValue())), left + ROW + 4, y + 4, CultivationLook.ink(TEXT), false);
            if (mouseX >= left && mouseX < f_96543_ - MARGIN && mouseY >= y && mouseY < y + ROW - 2) {
                hovered = List.of(block.m_60734_().m_49954_());
            }
            y += ROW;
        }
        return hovered;
    }

    // --- turning and zooming --------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (button == 0 && inView(mouseX, mouseY)) {
            turning = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) turning = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (turning && button == 0) {
            yaw += (float) dragX * DEGREES_A_PIXEL;
            pitch = Math.max(-MOST_PITCH, Math.min(MOST_PITCH, pitch + (float) dragY * DEGREES_A_PIXEL));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (inView(mouseX, mouseY) && delta != 0) {
            notches = Math.max(LEAST_NOTCH, Math.min(MOST_NOTCH, notches + (delta > 0 ? 1 : -1)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /** A slider over the layers, counted from the bottom; its far end shows
     *  all of them. */
    private final class LayerSlider extends AbstractSliderButton {

        LayerSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 1);
        }

        void sync() {
            FormationDiagram diagram = diagram();
            int top = diagram == null ? 1 : diagram.sizeY();
            int shown = Math.min(cut, top + 1);
            this.f_93577_ = top <= 0 ? 1 : (double) (shown - 1) / top;
            this.m_5695_();
        }

        @Override
        protected void m_5695_() {
            m_93666_(layerLine());
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The stock slider only where CultivationLook does not draw one.
            if (!CultivationLook.slider(graphics, f_96547_, m_252754_(), m_252907_(),
                    m_5711_(), m_93694_(), m_6035_(), this.f_93577_, this.m_198029_())) {
                super.m_87963_(graphics, mouseX, mouseY, partialTick);
            }
        }

        @Override
        protected void m_5697_() {
            FormationDiagram diagram = diagram();
            if (diagram == null) return;
            cut = 1 + (int) Math.round(this.f_93577_ * diagram.sizeY());
        }
    }
}
