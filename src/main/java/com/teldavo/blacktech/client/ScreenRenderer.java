/*
 * Renders a screen block's face on the client. The render entry point decides whether this block
 * draws at all and how many cells it spans, then moves the pose onto the inset face plane with
 * place(). It lays down the glass and branches on status and on the block's kind string to one
 * layout method. Every layout works in face units through the Face record and draws through a few
 * shared primitives: text fitters that shrink rather than crop, and quad, disc and segment shapes
 * built from vertex groups wound both ways. Depth follows the z constants: glass at 0, tracks at
 * LAYER, fills and text at TEXT, and marks and highlights at LAYER + TEXT. The leak arrow reuses
 * the face orientation through axes(), which must stay in step with place().
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.ScreenBlock;
import com.teldavo.blacktech.content.ScreenBlockEntity;
import com.teldavo.blacktech.content.ScreenRules;
import com.teldavo.blacktech.content.ScreenSources;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a screen's face: its glass, its reading in the form its kind calls for, and the way to a leak. Everything is laid
 * out in face units on a plane inset into the facing wall, and text is shrunk to fit its room rather than cropped.
 *
 * <p>A joined screen is drawn once, by its leader, sized to the whole join; the members draw nothing. A screen that is
 * offline or switched off shows only its status, never a value.
 */
public class ScreenRenderer implements BlockEntityRenderer<ScreenBlockEntity> {
    /**
     * One face unit is 1/96 of a block; place() scales by this, so every layout number below is in
     * face units.
     */
    private static final float UNIT = 1f / 96f;
    /**
     * Face units across a single cell; Face divides by it to get a join's scale, so a lone screen
     * has scale 1.
     */
    private static final int FACE = ScreenRules.faceUnits(1);
    /**
     * The border left around the face, one sixteenth of a block on each side; place() also uses
     * twice this as the plane's distance from the back of the block.
     */
    private static final float FRAME = 0.0625f;
    /**
     * A small extra push out of the wall, so the glass and the block surface do not sit at the
     * same depth.
     */
    private static final float LIFT = 0.002f;
    /** Depth of tracks and backing shapes above the glass. */
    private static final float LAYER = 0.2f;
    /**
     * Depth of fills, text and item icons; LAYER + TEXT, 0.6, is the topmost layer, used for mark
     * ticks and highlights.
     */
    private static final float TEXT = 0.4f;
    /** Full brightness: the face lights itself. */
    private static final int LIGHT = 15_728_880;
    /** The glass behind a lone screen is slightly translucent; a joined screen's pane is opaque. */
    private static final int GLASS = 0xf00a1517, WHOLE_GLASS = 0xff0a1517, TRACK = 0xff1c2b2e;
    private static final int INK = 0xffcfe8e2, QUIET = 0xff7fa39c, BRIGHT = 0xfff2fffb, MARK = 0xffe6f4f0, LINE = 0xff3cdc6e;
    private static final int LEAK_INK = 0xffe6463c, LEAK_GLOW = 0xffffc8be;
    /**
     * Arrow sizes in face units at scale 1: the tip sits 30 units from the middle, and the tail
     * sits 18 units behind it.
     */
    private static final float ARROW_REACH = 30f, ARROW_HALF = 1.6f, ARROW_HEAD = 9f;
    private static final float CHEVRON_SPACING = 8f, CHEVRON = 4f;
    /**
     * The chevrons advance by one spacing every this many ticks.
     */
    private static final int CHEVRON_TICKS = 10;
    /** Below this share of the distance lying in the screen's plane, a leak counts as straight ahead or behind. */
    private static final float AHEAD = 0.10f;
    private static final int OFFLINE_INK = 0xffc8645a, BLACK_GLOW = 0xfff0ebcc;

    /**
     * Measures every string before it is drawn, so the fitters can shrink it to its room.
     */
    private final Font font;
    private final ItemRenderer items;

    /**
     * Both helpers are taken from the provider context once and reused for every screen this
     * renderer draws.
     */
    public ScreenRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
        this.items = ctx.m_234447_();
    }

    /** Everything is built in face units, the space a 16x16 illustration lives in, and only converted to blocks at the end. */
    private record Face(float width, float height, float scale) {
        /**
         * Example: a 2 by 1 join has width faceUnits(2) and height faceUnits(1), so its scale is
         * FACE / FACE = 1. Sizes grow only with the smaller side, which keeps text from
         * overflowing a wide but short join.
         */
        static Face of(int cols, int rows) {
            float width = ScreenRules.faceUnits(cols);
            float height = ScreenRules.faceUnits(rows);

            return new Face(width, height, Math.min(width, height) / FACE);
        }

        /**
         * Maps a position given on a single cell's FACE-unit grid to the same share of this face's
         * height, so y(32) on a two-row join lands at the same fraction of the taller face.
         */
        float y(float units) {
            return units / FACE * this.height;
        }

        float mid() {
            return this.width / 2f;
        }
    }

    @Override
    public void m_6922_(ScreenBlockEntity screen, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockState state = screen.m_58900_();

        // Only a ScreenBlock supplies the kind, depth and facing the layouts need; any other state
        // draws nothing.
        if (!(state.m_60734_() instanceof ScreenBlock block)) {
            return;
        }

        /* The leader draws the joined display once, sized to the whole join; a member that has a leader draws nothing. */
        int cols = 1, rows = 1;

        // A leader draws for its whole join. A screen with no leader and not leading is a lone
        // screen and keeps 1 by 1.
        if (screen.leads()) {
            cols = screen.joinWidth();
            rows = screen.joinHeight();
        } else if (screen.leader() != null) {
            return;
        }

        Face face = Face.of(cols, rows);

        pose.m_85836_();
        // After this call all coordinates are face units, with the origin at the top-left of the
        // face and y running down.
        place(pose, state.m_61143_(ScreenBlock.FACING), screen.turn());

        /* A full block moves the face by its depth. */
        if (block.full()) {
            // Depth is counted in sixteenths of a block, and each sixteenth is 6 face units, so
            // depth 16 moves the plane 84 units out. Depth 2 matches the two FRAME widths place()
            // already applies and moves nothing.
            pose.m_252880_(0, 0, (block.depth() - 2) * 96f / 16f);
        }

        /* A joined screen gets one pane spanning the whole join, not one per cell. */
        int glass = (cols * rows > 1) ? WHOLE_GLASS : GLASS;

        // ScreenRules decides from the secret flag and the dress whether glass is drawn; when it
        // is not, the layouts draw with nothing behind them.
        if (ScreenRules.drawsGlass(screen.secret(), screen.dress().shown().wears())) {
            quad(pose, buffers, 0, 0, face.width, face.height, 0, glass);
        }

        // Offline is tested before switched off, so a screen in both states shows the offline
        // message.
        if (ScreenRules.offline(screen.status())) {
            offline(face, pose, buffers);
        } else if (ScreenRules.switchedOff(screen.status())) {
            off(face, pose, buffers);
        } else {
            // This client-wide flag is handed to every layout, which passes it on to its label or
            // line lookups.
            boolean filtered = Minecraft.m_91087_().m_167974_();

            switch (block.kind()) {
                case "led_screen" -> led(screen, face, pose, buffers, filtered);
                case "bar_screen" -> bar(screen, face, pose, buffers, filtered);
                case "number_screen" -> number(screen, face, pose, buffers, filtered);
                case "inventory_screen" -> inventory(screen, face, pose, buffers, filtered, cols, rows);
                case "graph_screen" -> graph(screen, face, pose, buffers, filtered);
                case "text_screen" -> lines(screen, face, pose, buffers, filtered);

                // Any kind not named above falls back to the percent layout.
                default -> percent(screen, face, pose, buffers, filtered);
            }
        }

        pose.m_85849_();
    }

    /**
     * A joined display spans more than its leader's block, so it must not be culled by that block's bounds.
     */
    @Override
    public boolean m_5932_(ScreenBlockEntity blockEntity) {
        // A lone screen or a join member keeps the normal culling; only the leader of an actual
        // join opts out.
        return blockEntity.leads() && blockEntity.joined();
    }

    /** Move from block space to an inset plane on the facing wall, with +x right and +y down when read by a player. */
    private static void place(PoseStack pose, Direction facing, Direction turn) {
        // Rotating about the block centre keeps the face inside the block whatever the facing.
        pose.m_252880_(0.5f, 0.5f, 0.5f);

        // Wall screens turn about the vertical axis by the facing's angle. Floor and ceiling
        // screens first turn by the opposite of turn, then tip 90 degrees, with the sign set by up
        // or down.
        if (facing.m_122434_().m_122479_()) {
            pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
        } else {
            pose.m_252781_(Axis.f_252436_.m_252977_(-turn.m_122424_().m_122435_()));
            pose.m_252781_(Axis.f_252529_.m_252977_(facing == Direction.UP ? -90f : 90f));
        }

        // From the centre this reaches the top-left corner of the face, FRAME in from each edge
        // and two FRAMEs plus LIFT out from the back. The negative y scale then makes +y run down
        // the face.
        pose.m_252880_(-0.5f + FRAME, 0.5f - FRAME, -0.5f + 2 * FRAME + LIFT);
        pose.m_85841_(UNIT, -UNIT, UNIT);
    }

    /** Status 0 means there is a live reading to show. */
    private static boolean reading(ScreenBlockEntity screen) {
        return screen.status() == 0;
    }

    private void led(ScreenBlockEntity screen, Face face, PoseStack pose, MultiBufferSource buffers, boolean filtered) {
        int colour = ScreenRules.ledColour(screen.led());
        // The lamp centre sits 32 units down a single-cell grid, scaled to this face's height by
        // y().
        float cx = face.mid(), cy = face.y(32);

        // The darker disc is 4 units wider than the lit one, leaving a dark ring around it; each
        // disc sits higher in z than the one before, so it covers it.
        disc(pose, buffers, cx, cy, 25 * face.scale(), LAYER, darker(colour));
        disc(pose, buffers, cx, cy, 21 * face.scale(), TEXT, colour);
        /* A highlight, because flat disc on a dark wall does not read as a lit lamp. */
        disc(pose, buffers, cx - 6 * face.scale(), cy - 6 * face.scale(), 6 * face.scale(), LAYER + TEXT, 0x60ffffff);

        text(pose, buffers, ScreenWords.label(screen, filtered), cx, face.y(64), face.scale(), INK, face.width() - 4 * face.scale());

        // Without a live reading the lamp and label stay, and a status line is added below them.
        if (!reading(screen)) {
            text(pose, buffers, ScreenWords.status(screen.status()), cx, face.y(75), 0.6f * face.scale(), 0xff3c8cf0, face.width() - 4 * face.scale());
        }
    }

    private void percent(ScreenBlockEntity screen, Face face, PoseStack pose, MultiBufferSource buffers, boolean filtered) {
        title(screen, face, pose, buffers, filtered);

        // everything() is checked only with a live reading, so a stale store list never shows.
        if (!reading(screen)) {
            none(screen, face, pose, buffers);
        } else if (everything(screen)) {
            stores(screen, face, pose, buffers, "percent_screen");
        } else {
            text(pose, buffers, ScreenWords.share(screen), face.mid(), face.height() / 2f - 12 * face.scale(), 3f * face.scale(), BRIGHT, face.width() - 6 * face.scale());
        }
    }

    private void number(ScreenBlockEntity screen, Face face, PoseStack pose, MultiBufferSource buffers, boolean filtered) {
        title(screen, face, pose, buffers, filtered);

        if (!reading(screen)) {
            none(screen, face, pose, buffers);

            return;
        }

        // Long.MIN_VALUE means no leak is known. Any other value is a packed position that leak()
        // decodes with ScreenRules, and the leak view then takes over the whole face.
        if (screen.leak() != Long.MIN_VALUE) {
            leak(screen, face, pose, buffers);

            return;
        }

        if (everything(screen)) {
            stores(screen, face, pose, buffers, "number_screen");

            return;
        }

        float y = face.height() / 2f - 10 * face.scale();

        // Gas readings format their figure through ScreenWords, yes/no readings show a word
        // without a unit, and all others format the raw value with ScreenRules.figure.
        if (ScreenRules.isGas(screen.reading())) {
            text(pose, buffers, ScreenWords.figure(screen), face.mid(), y, 2.5f * face.scale(), BRIGHT, face.width() - 6 * face.scale());
            text(pose, buffers, ScreenWords.unit(screen), face.mid(), face.height() / 2f + 18 * face.scale(), face.scale(), QUIET, face.width() - 4 * face.scale());
        } else if (ScreenRules.yesNo(screen.reading())) {
            text(pose, buffers, ScreenWords.yes(screen.value() > 0), face.mid(), y, 2.5f * face.scale(), BRIGHT, face.width() - 6 * face.scale());
        } else {
            text(pose, buffers, Component.m_237113_(ScreenRules.figure(screen.value())), face.mid(), y, 2.5f * face.scale(), BRIGHT, face.width() - 6 * face.scale());
            text(pose, buffers, ScreenWords.unit(screen), face.mid(), face.height() / 2f + 18 * face.scale(), face.scale(), QUIET, face.width() - 4 * face.scale());
        }
    }

    private void bar(ScreenBlockEntity screen, Face face, PoseStack pose, MultiBufferSource buffers, boolean filtered) {
        title(screen, face, pose, buffers, filtered);

        // The store list is tried first, and only with a live reading; otherwise even an "all" bar
        // screen falls through to the empty track.
        if (reading(screen) && everything(screen)) {
            stores(screen, face, pose, buffers, "bar_screen");

            return;
        }

        float left = 6 * face.scale(), right = face.width() - 6 * face.scale();
        float top = face.height() / 2f - 12 * face.scale(), bottom = face.height() / 2f + 6 * face.scale();
        // At least one unit, so barFill always gets a positive width, even on a very narrow face.
        int width = Math.max(1, (int) (right - left));
        // The track is drawn before the status check, so an idle bar still shows its empty frame
        // behind the status text.
        quad(pose, buffers, left, top, right, bottom, LAYER, TRACK);

        if (!reading(screen)) {
            none(screen, face, pose, buffers);

            return;
        }

        // A negative percent from ScreenRules is clamped to zero before it is coloured and sized.
        int percent = Math.max(0, ScreenRules.percent(screen.value(), screen.capacity()));
        // The colour comes from where the percent falls against the low and high marks, and
        // barGlow then adjusts it.
        int fill = ScreenRules.barColour(percent, screen.lowMark(), screen.highMark());

        fill = ScreenRules.barGlow(fill);

        int length = ScreenRules.barFill(percent, width);

        // An empty bar emits no fill quad at all.
        if (length > 0) {
            quad(pose, buffers, left, top, left + length, bottom, TEXT, fill);
        }

        // Ticks reach 2 units above and below the track and are half a unit wide on each side at
        // scale 1.
        marks(screen, pose, buffers, left, width, top - 2 * face.scale(), bottom + 2 * face.scale(), 0.5f * face.scale());

        text(pose, buffers, ScreenWords.share(screen), face.mid(), face.height() / 2f + 14 * face.scale(), 1.5f * face.scale(), BRIGHT, face.width() - 6 * face.scale());
    }

    /** Reading "all" with known stores lists each store instead of a single figure. */
    private static boolean everything(ScreenBlockEntity screen) {
        // Both conditions are needed: an "all" reading with no stores yet falls back to the
        // single-figure layouts.
        return "all".equals(screen.reading()) && !screen.stores().isEmpty();
    }

    /**
     * The stores as rows, a page at a time. Pages turn with the game time, so every client shows the same page without
     * any packet spent on it.
     */
    private void stores(ScreenBlockEntity screen, Face face, PoseStack pose, MultiBufferSource buffers, String kind) {
        List<ScreenSources.Store> all = screen.stores();
        float title = 20 * face.scale();
        // Rows per page come from the height left under a 20-unit title. ScreenRules then gives
        // the page count, the page for the current time, that page's first index and how many rows
        // it holds.
        int per = ScreenRules.perPage((int) face.height(), (int) title);
        int pages = ScreenRules.pages(all.size(), per);
        // Without a level the time is taken as 0, so paging still has an input.
        long time = screen.m_58904_() == null ? 0 : screen.m_58904_().m_46467_();
        int page = ScreenRules.page(time, pages);
        int first = ScreenRules.firstOn(page, per);
        int shown = ScreenRules.shownOn(all.size(), per, page);
        float row = ScreenRules.rowHeight((int) face.height(), (int) title, shown);
        // Row scale is one per 20 units of row height, but no more than the larger of 1 and 1.5
        // times the face scale. Example: a 30-unit row on a lone screen gives min(1.5, 1.5) = 1.5.
        float r = Math.min(row / 20, Math.max(1f, face.scale() * 1.5f));
        // The margin is 4 units at the smaller of the row scale and the face scale.
        float margin = 4 * Math.min(r, face.scale());

        if (pages > 1) {
            // The page counter sits at the top-right corner and is confined to a quarter of the
            // width.
            textRight(pose, buffers, ScreenWords.page(page, pages), face.width() - margin, 1.5f * face.scale(), 0.5f * face.scale(), QUIET, face.width() / 4f);
        }

        for (int i = 0; i < shown; i++) {
            ScreenSources.Store store = all.get(first + i);
            float top = title + row * i;
            float left = margin, right = face.width() - margin;
            Component name = ScreenWords.store(store);
            float iconRoom = 0;

            /* A slot store shows its item to the left of the name. */
            if ("slot".equals(store.kind())) {
                // A slot store whose id resolves to no item keeps the full width for its name.
                Item item = ScreenWords.item(store.id());

                if (item != null) {
                    // The icon is 6 row units square and starts 1 unit below the row top; its
                    // width plus a 1-unit gap is taken from the name's room.
                    float size = 6 * r, cx = left + size / 2f, cy = top + 1 * r + size / 2f;

                    icon(screen, pose, buffers, new ItemStack(item), cx, cy - 0.5f * r, size);

                    iconRoom = size + 1 * r;
                }
            }

            switch (kind) {
                case "bar_screen" -> {
                    float lineScale = 0.6f * r;

                    // The name gets 65 percent of the width left after the icon, and the share
                    // gets 30 percent of the full width, so the two stay apart.
                    textLeft(pose, buffers, name, left + iconRoom, top + 1 * r, lineScale, INK, (right - left - iconRoom) * 0.65f);
                    textRight(pose, buffers, ScreenWords.storeShare(store), right, top + 1 * r, lineScale, BRIGHT, (right - left) * 0.3f);

                    /* The track is clamped to its row so it never runs into the next one. */
                    float barTop = top + 7.5f * r;
                    // Example at r = 1 with a 20-unit row: the bar starts 7.5 units down and ends
                    // at the lesser of 18.5 and 16.5, so it is 9 units thick. On a 14-unit row it
                    // ends at 12.5 instead.
                    float barBottom = Math.min(top + row - 1.5f * r, barTop + 9 * r);
                    int width = Math.max(1, (int) (right - left));
                    quad(pose, buffers, left, barTop, right, barBottom, LAYER, TRACK);

                    /* Every store fills to its own capacity in its own colour. */
                    int fill = Math.max(0, ScreenRules.percent(store.value(), store.capacity()));
                    int length = ScreenRules.barFill(fill, width);

                    if (length > 0) {
                        quad(pose, buffers, left, barTop, left + length, barBottom, TEXT, ScreenWords.storeFill(store));
                    }

                    // Row ticks overhang by half a unit and are thinner than on the single bar, to
                    // match the smaller track.
                    marks(screen, pose, buffers, left, width, barTop - 0.5f * r, barBottom + 0.5f * r, 0.3f * r);
                }
                case "percent_screen" -> {
                    float lineScale = 0.7f * r, middle = top + row / 2f;

                    // In the percent list the coloured share is larger than the name and raised
                    // 2.5 units above it to sit level with its middle.
                    textLeft(pose, buffers, name, left + iconRoom, middle - 3 * r, lineScale, INK, (right - left - iconRoom) * 0.55f);
                    textRight(pose, buffers, ScreenWords.storeShare(store), right, middle - 5.5f * r, 1.3f * r,
                            ScreenWords.storeFill(store), (right - left) * 0.4f);
                }
                default -> {
                    float lineScale = 0.7f * r, middle = top + row / 2f;

                    // In the number list the name and the figure each get about half the width.
                    textLeft(pose, buffers, name, left + iconRoom, middle - 3 * r, lineScale, INK, (right - left - iconRoom) * 0.5f);
                    textRight(pose, buffers, ScreenWords.storeFigure(store), right, middle - 3.5f * r, 0.9f * r,
                            BRIGHT, (right - left) * 0.48f);
                }
            }
        }
    }

    /** The low and high marks as ticks across the track, at the same share of it as the fill. */
    private static void marks(ScreenBlockEntity screen, PoseStack pose, MultiBufferSource buffers, float left, int width, float top, float bottom, float half) {
        // Both marks are always drawn, low first, even when they coincide.
        for (int mark : new int[]{screen.lowMark(), screen.highMark()}) {
            // barFill maps the mark's percentage onto the same track width as the fill, so a tick
            // lines up with a fill that reaches that share.
            float x = left + ScreenRules.barFill(mark, width);
            quad(pose, buffers, x - half, top, x + half, bottom, LAYER + TEXT, MARK);
        }
    }

    /** The held items as a grid of icons, each with its count beneath. */
    private void inventory(ScreenBlockEntity screen, Face face, PoseStack pose, MultiBufferSource buffers, boolean filtered, int cols, int rows) {
        text(pose, buffers, ScreenWords.label(screen, filtered), face.mid(), 4 * face.scale(), 0.8f * face.scale(), INK, face.width() - 4 * face.scale());

        if (!reading(screen)) {
            none(screen, face, pose, buffers);

            return;
        }

        List<ScreenSources.Held> found = screen.held();
        // Grid size follows the join's cell counts, not the face size in units.
        int columns = ScreenRules.stackColumns(cols);
        int lines = ScreenRules.stackRows(rows);
        float cell = face.width() / columns;
        float top = 12 * face.scale(), bottom = face.height() - 10 * face.scale();
        float rowHeight = (bottom - top) / lines;
        // Icons take two thirds of the smaller of a cell's width and a row's height, capped at 14
        // units.
        float size = Math.min(14, Math.min(cell, rowHeight) * 0.67f);
        int max = ScreenRules.heldShown(cols, rows);

        // The loop stops at whichever is least: the items held, the grid slots, or heldShown for
        // this join.
        for (int i = 0, n = Math.min(found.size(), Math.min(columns * lines, max)); i < n; i++) {
            ResourceLocation id = ResourceLocation.m_135820_(found.get(i).item());
            Item item = id == null || !ForgeRegistries.ITEMS.containsKey(id) ? null : ForgeRegistries.ITEMS.getValue(id);

            // An id that fails to parse or names no registered item leaves its slot blank; later
            // items keep their own slots, because the position comes from i.
            if (item == null) {
                continue;
            }

            // Example with 4 columns: item 5 goes to column 1 of row 1, centred in its cell, with
            // its icon 45 percent of the way down the row.
            float x = cell * (i % columns) + cell / 2;
            float y = top + rowHeight * (i / columns) + rowHeight * 0.45f;

            icon(screen, pose, buffers, new ItemStack(item), x, y, size);

            // The count is centred just under the icon, at 0.65 of the icon size below its centre.
            text(pose, buffers, Component.m_237113_(ScreenRules.figure(found.get(i).count())), x, y + size * 0.65f, 0.6f, INK, cell - 1);
        }

        // ScreenWords.figure gives the summary line along the bottom edge.
        text(pose, buffers, ScreenWords.figure(screen), face.mid(), face.height() - 8 * face.scale(), 0.6f * face.scale(), QUIET, face.width() - 4 * face.scale());
    }

    /** Four lines of text in the screen's dye colour, each shrunk to fit on its own; black dye glows light instead. */
    private void lines(ScreenBlockEntity screen, Face face, PoseStack pose, MultiBufferSource buffers, boolean filtered) {
        DyeColor dye = screen.colour();
        // Dye colours carry no alpha, so the top byte is forced to full. Black dye gets a light
        // colour instead, since black would vanish on the dark glass.
        int colour = dye == DyeColor.BLACK ? BLACK_GLOW : 0xff000000 | dye.m_41071_();
        // Only a live reading supplies a figure; otherwise null goes to ScreenRules.filled with
        // each line.
        String shown = reading(screen) ? ScreenWords.figure(screen).getString() : null;

        for (int i = 0; i < 4; i++) {
            /* An empty line draws nothing. */
            String line = ScreenRules.filled(screen.line(i, filtered), shown);

            if (!line.isEmpty()) {
                // Lines sit at 9, 28, 47 and 66 units down the single-cell grid, scaled by y() to
                // the face height.
                glow(pose, buffers, Component.m_237113_(line), face.mid(), face.y(9 + i * 19), 1.2f * face.scale(), colour, face.width() - 4 * face.scale());
            }
        }
    }

    private void graph(ScreenBlockEntity screen, Face face, PoseStack pose, MultiBufferSource buffers, boolean filtered) {
        text(pose, buffers, ScreenWords.label(screen, filtered), face.mid(), 3 * face.scale(), 0.8f * face.scale(), INK, face.width() - 4 * face.scale());

        float left = 4 * face.scale(), right = face.width() - 4 * face.scale();
        float top = 14 * face.scale(), bottom = face.height() - 12 * face.scale();
        quad(pose, buffers, left, top, right, bottom, LAYER, TRACK);

        long[] history = screen.history();
        /* One scale for the whole graph, so the samples compare. */
        long scale = ScreenRules.graphTop(history, screen.capacity());
        // The range is at least 1 unit, so graphHeight is never given zero height.
        int range = Math.max(1, (int) (bottom - top));
        /* A fixed window of 60 samples with the newest at the right edge, drawn as line segments. */
        float step = (right - left) / 59f;
        // With exactly 60 samples the first lands on the left edge; with fewer the line starts
        // further right. Example: 10 samples begin 9 steps left of the right edge.
        float first = right - step * (history.length - 1);

        // Each pass joins a sample to the one before it, so a history of zero or one samples draws
        // no line.
        for (int i = 1; i < history.length; i++) {
            // graphHeight gives a height above the bottom, which is subtracted because y runs
            // down.
            float y0 = bottom - ScreenRules.graphHeight(history[i - 1], scale, range);
            float y1 = bottom - ScreenRules.graphHeight(history[i], scale, range);

            segment(pose, buffers, first + step * (i - 1), y0, first + step * i, y1, TEXT, LINE, 0.75f * face.scale());
        }

        // The history line is drawn either way; only the caption changes when there is no live
        // reading.
        if (!reading(screen)) {
            text(pose, buffers, ScreenWords.status(screen.status()), face.mid(), face.height() - 9 * face.scale(), 0.6f * face.scale(), 0xff3c8cf0, face.width() - 4 * face.scale());
            return;
        }

        text(pose, buffers, ScreenWords.share(screen), face.mid(), face.height() - 9 * face.scale(), 0.8f * face.scale(), BRIGHT, face.width() - 4 * face.scale());
    }

    private void title(ScreenBlockEntity screen, Face face, PoseStack pose, MultiBufferSource buffers, boolean filtered) {
        // The title sits 8 units down at the full face scale, shrunk only if it is wider than the
        // face less 4 units.
        text(pose, buffers, ScreenWords.label(screen, filtered), face.mid(), 8 * face.scale(), face.scale(), INK, face.width() - 4 * face.scale());
    }

    /** Shows the offline status and why, never a reading. */
    private void offline(Face face, PoseStack pose, MultiBufferSource buffers) {
        // ScreenWords.status is given 6 here for the offline text and 8 in off() for the
        // switched-off text.
        text(pose, buffers, ScreenWords.status(6), face.mid(), face.height() / 2f - 12 * face.scale(), 2f * face.scale(), OFFLINE_INK, face.width() - 6 * face.scale());
        text(pose, buffers, ScreenWords.offlineWhy(), face.mid(), face.height() / 2f + 14 * face.scale(), 0.7f * face.scale(), QUIET, face.width() - 4 * face.scale());
    }

    private void off(Face face, PoseStack pose, MultiBufferSource buffers) {
        text(pose, buffers, ScreenWords.status(8), face.mid(), face.height() / 2f - 4 * face.scale(), 0.8f * face.scale(), QUIET, face.width() - 4 * face.scale());
    }

    private void none(ScreenBlockEntity screen, Face face, PoseStack pose, MultiBufferSource buffers) {
        // Dashes stand where the value would be, above the status word that explains why.
        text(pose, buffers, Component.m_237113_("--"), face.mid(), face.height() / 2f - 10 * face.scale(), 2.5f * face.scale(), 0xff3c8cf0, face.width() - 6 * face.scale());
        text(pose, buffers, ScreenWords.status(screen.status()), face.mid(), face.height() / 2f + 22 * face.scale(), 0.8f * face.scale(), 0xff3c8cf0, face.width() - 4 * face.scale());
    }

    /** Centred text, shrunk to fit its room rather than cropped. */
    private void text(PoseStack pose, MultiBufferSource buffers, Component text, float centreX, float y, float scale, int colour, float room) {
        // Width of the text in font units at scale 1.
        int units = font.m_92852_(text);

        // Empty text is skipped, which also keeps room / units from dividing by zero.
        if (units <= 0) {
            return;
        }

        // The fit is never larger than the scale asked for. Example: 100 units in 50 units of room
        // at scale 1 gives 0.5, so the string is drawn at half size and exactly fills the room.
        float fit = Math.min(scale, room / units);

        pose.m_85836_();
        // Moving left by half the scaled width centres the string on centreX, and z TEXT lifts it
        // above the tracks.
        pose.m_252880_(centreX - units * fit / 2, y, TEXT);
        pose.m_85841_(fit, fit, 1);

        /* POLYGON_OFFSET pulls the glyphs toward the camera so the glass behind them never wins the depth test. */
        font.m_272077_(text, 0, 0, colour, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, LIGHT);

        pose.m_85849_();
    }

    /** Left-aligned text, fitted like text(). */
    private void textLeft(PoseStack pose, MultiBufferSource buffers, Component text, float x, float y, float scale, int colour, float room) {
        int units = font.m_92852_(text);

        if (units <= 0) {
            return;
        }

        // The fit is the same as in text(), but x here is the left edge, so the string grows
        // rightward from it.
        float fit = Math.min(scale, room / units);

        pose.m_85836_();
        pose.m_252880_(x, y, TEXT);
        pose.m_85841_(fit, fit, 1);

        font.m_272077_(text, 0, 0, colour, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, LIGHT);

        pose.m_85849_();
    }

    private void textRight(PoseStack pose, MultiBufferSource buffers, Component text, float x, float y, float scale, int colour, float room) {
        int units = font.m_92852_(text);

        if (units <= 0) {
            return;
        }

        // x is the right edge, so the start is shifted left by the fitted width. The fitted scale
        // is passed on, and textLeft's own minimum leaves it unchanged.
        textLeft(pose, buffers, text, x - units * Math.min(scale, room / units), y, Math.min(scale, room / units), colour, room);
    }

    /** Centred text with an outline in a darker shade of its own colour. */
    private void glow(PoseStack pose, MultiBufferSource buffers, Component text, float centreX, float y, float scale, int colour, float room) {
        int units = font.m_92852_(text);

        if (units <= 0) {
            return;
        }

        // The fit is the same as in text(), so glowing lines shrink exactly as plain ones do.
        float fit = Math.min(scale, room / units);

        pose.m_85836_();
        pose.m_252880_(centreX - units * fit / 2, y, TEXT);
        pose.m_85841_(fit, fit, 1);

        // The outline colour is darker(colour), two thirds of each channel, so it shares the
        // text's hue.
        font.m_168645_(text.m_7532_(), 0, 0, colour, darker(colour), pose.m_85850_().m_252922_(), buffers, LIGHT);

        pose.m_85849_();
    }

    /** An item drawn flat on the face as in a GUI slot. */
    private void icon(ScreenBlockEntity screen, PoseStack pose, MultiBufferSource buffers, ItemStack stack, float x, float y, float size) {
        pose.m_85836_();
        // The translation puts the icon's centre at (x, y), at text depth.
        pose.m_252880_(x, y, TEXT);
        /* Flattened, with y flipped back up for the item renderer. */
        pose.m_85841_(size, -size, 0.01f);

        // The icon is drawn at the same full LIGHT as the rest of the face, with no damage
        // overlay.
        items.m_269128_(stack, ItemDisplayContext.GUI, LIGHT, OverlayTexture.f_118083_, pose, buffers, screen.m_58904_(), 0);

        pose.m_85849_();
    }

    /** Two triangles with both windings, so the wall's culling never decides whether a face is drawable. */
    private static void quad(PoseStack pose, MultiBufferSource buffers, float x0, float y0, float x1, float y1, float z, int argb) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_269058_());
        Matrix4f m = pose.m_85850_().m_252922_();

        vertex(out, m, x0, y0, z, argb);
        vertex(out, m, x0, y1, z, argb);
        vertex(out, m, x1, y1, z, argb);
        vertex(out, m, x1, y0, z, argb);

        // The second group repeats the same corners in the opposite order.
        vertex(out, m, x0, y0, z, argb);
        vertex(out, m, x1, y0, z, argb);
        vertex(out, m, x1, y1, z, argb);
        vertex(out, m, x0, y1, z, argb);
    }

    private void leak(ScreenBlockEntity screen, Face face, PoseStack pose, MultiBufferSource buffers) {
        BlockState state = screen.m_58900_();
        Direction facing = state.m_61143_(ScreenBlock.FACING);

        /* The face's right and down directions in world space. */
        Vector3f[] axes = axes(facing, screen.turn());
        // These are unit vectors in world space, used below to project world offsets onto the
        // face.
        Vector3f right = axes[0], down = axes[1];

        long leak = screen.leak();

        /* Measure from the centre of the whole joined face, half a block out in front of the block. */
        int wide = screen.leads() ? screen.joinWidth() : 1;
        int tall = screen.leads() ? screen.joinHeight() : 1;
        // Example: the leader of a 3 by 2 join moves 1 block along right and half a block along
        // down from its own centre, which lands on the centre of the whole face.
        double cx = screen.m_58899_().m_123341_() + 0.5 + right.x() * (wide - 1) / 2.0 + down.x() * (tall - 1) / 2.0 + facing.m_122429_() * 0.5;
        double cy = screen.m_58899_().m_123342_() + 0.5 + right.y() * (wide - 1) / 2.0 + down.y() * (tall - 1) / 2.0 + facing.m_122430_() * 0.5;
        double cz = screen.m_58899_().m_123343_() + 0.5 + right.z() * (wide - 1) / 2.0 + down.z() * (tall - 1) / 2.0 + facing.m_122431_() * 0.5;

        // Leak coordinates are block positions, so adding 0.5 measures to the centre of that
        // block.
        double px = ScreenRules.leakX(leak) + 0.5, py = ScreenRules.leakY(leak) + 0.5, pz = ScreenRules.leakZ(leak) + 0.5;
        double dr = px - cx, dd = py - cy, df = pz - cz;
        /* Offsets projected onto the screen's own plane. */
        double rightOf = dr * right.x() + dd * right.y() + df * right.z();
        double belowOf = dr * down.x() + dd * down.y() + df * down.z();
        // total is the straight-line distance in blocks; toward is the part of it that lies across
        // the face.
        double total = Math.sqrt(dr * dr + dd * dd + df * df);
        double toward = Math.sqrt(rightOf * rightOf + belowOf * belowOf);
        float midX = face.mid(), midY = face.height() / 2f - 8 * face.scale();
        /* Animation clock in ticks, for the pulse and the chevron flow. */
        Minecraft mc = Minecraft.m_91087_();
        // The game time wraps at 72000 ticks before the partial tick is added, keeping the float
        // small. 72000 is a multiple of both the 20-tick pulse and the 10-tick chevron cycle, so
        // the wrap causes no visible jump.
        float animationTicks = (mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_() % 72000L) + mc.m_91296_();

        // Example: a leak 10 blocks straight out and half a block to one side gives toward 0.5,
        // which is below 10 × 0.10 = 1, so the target shows. The toward <= 0 test also covers a
        // leak at the centre itself, where total is 0.
        if (toward < total * AHEAD || toward <= 0) {
            /* Straight ahead or behind: a pulsing target instead of an arrow. */
            float breath = 0.5f + 0.5f * (float) Math.sin(animationTicks * 2.0 * Math.PI / 20.0);

            disc(pose, buffers, midX, midY, (14 + 4 * breath) * face.scale(), LAYER, LEAK_INK);
            // A disc in the glass colour cuts the red disc down to a ring around the bright
            // centre.
            disc(pose, buffers, midX, midY, 10 * face.scale(), TEXT, WHOLE_GLASS);
            disc(pose, buffers, midX, midY, 4 * face.scale(), LAYER + TEXT, LEAK_GLOW);
        } else {
            // This is the unit direction across the face; toward is positive here, so nothing
            // divides by zero.
            float ux = (float) (rightOf / toward), uy = (float) (belowOf / toward);

            float reach = ARROW_REACH * face.scale(), half = ARROW_HALF * face.scale(), head = ARROW_HEAD * face.scale();

            float tipX = midX + ux * reach, tipY = midY + uy * reach;
            // The tail sits 0.6 of the reach behind the middle, so the shaft is 1.6 reach long.
            float tailX = midX - ux * reach * 0.60f, tailY = midY - uy * reach * 0.60f;

            segment(pose, buffers, tailX, tailY, tipX, tipY, LAYER, LEAK_INK, half);

            // Turning the direction a quarter turn gives the side vector that spreads the barbs
            // and chevron arms.
            float nx = -uy, ny = ux;

            // Each barb runs back one head length and out 0.6 head lengths to its side.
            segment(pose, buffers, tipX, tipY, tipX - ux * head + nx * head * 0.6f, tipY - uy * head + ny * head * 0.6f, LAYER, LEAK_INK, half);
            segment(pose, buffers, tipX, tipY, tipX - ux * head - nx * head * 0.6f, tipY - uy * head - ny * head * 0.6f, LAYER, LEAK_INK, half);

            /* Chevrons flow from the tail toward the head, stopping short of it. */
            float spacing = CHEVRON_SPACING * face.scale(), feather = CHEVRON * face.scale(), visible = reach * 1.6f - head;
            // advance goes from 0 to 1 over 10 ticks, shifting every chevron by one spacing per
            // cycle, and the row repeats without a jump.
            float advance = (animationTicks % CHEVRON_TICKS) / CHEVRON_TICKS;

            for (float travelled = advance * spacing; travelled < visible; travelled += spacing) {
                float atX = tailX + ux * travelled, atY = tailY + uy * travelled;

                // Each chevron's arms trail back and out from its point, forming a V that points
                // toward the tip.
                segment(pose, buffers, atX, atY, atX - ux * feather + nx * feather, atY - uy * feather + ny * feather, TEXT, LEAK_GLOW, half * 0.6f);
                segment(pose, buffers, atX, atY, atX - ux * feather - nx * feather, atY - uy * feather - ny * feather, TEXT, LEAK_GLOW, half * 0.6f);
            }
        }

        // The distance is rounded to whole blocks and measured from the face centre, whatever the
        // direction.
        text(pose, buffers, Component.m_237113_(ScreenRules.figure(Math.round(total))), midX, face.height() / 2f + 22 * face.scale(), 1.5f * face.scale(), BRIGHT, face.width() - 6 * face.scale());
        text(pose, buffers, ScreenWords.unit(screen), midX, face.height() / 2f + 36 * face.scale(), face.scale(), QUIET, face.width() - 4 * face.scale());
    }

    /** The face's right and down directions in world space, from the same rotation place() applies. */
    static Vector3f[] axes(Direction facing, Direction turn) {
        Quaternionf t = new Quaternionf();

        if (facing.m_122434_().m_122479_()) {
            // These are the same angles as in place(), converted to radians and applied to a
            // quaternion instead of the pose.
            t.rotateY((float) Math.toRadians(-facing.m_122435_()));
        } else {
            t.rotateY((float) Math.toRadians(-turn.m_122424_().m_122435_()));
            t.rotateX((float) Math.toRadians(facing == Direction.UP ? -90 : 90));
        }

        // Down is -y because place() flips y with its negative scale, so face +y maps to world -y
        // before rotation.
        return new Vector3f[]{
                t.transform(new Vector3f(1, 0, 0)), t.transform(new Vector3f(0, -1, 0))
        };
    }

    /** A filled disc as a fan of wedges around its centre, in both windings like {@link #quad}. */
    private static void disc(PoseStack pose, MultiBufferSource buffers, float cx, float cy, float r, float z, int argb) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_269058_());
        Matrix4f m = pose.m_85850_().m_252922_();
        // The circle is made of 40 wedges of 9 degrees each.
        int segments = 40;

        for (int i = 0; i < segments; i++) {
            double a0 = 2 * Math.PI * i / segments, a1 = 2 * Math.PI * (i + 1) / segments;
            float x0 = cx + (float) Math.cos(a0) * r, y0 = cy + (float) Math.sin(a0) * r;
            float x1 = cx + (float) Math.cos(a1) * r, y1 = cy + (float) Math.sin(a1) * r;

            // Each wedge goes out as two four-vertex groups with the centre repeated, so each
            // group collapses to a triangle, one group per winding.
            vertex(out, m, cx, cy, z, argb);
            vertex(out, m, x0, y0, z, argb);
            vertex(out, m, x1, y1, z, argb);

            vertex(out, m, cx, cy, z, argb);
            vertex(out, m, cx, cy, z, argb);
            vertex(out, m, x1, y1, z, argb);
            vertex(out, m, x0, y0, z, argb);
            vertex(out, m, cx, cy, z, argb);
        }
    }

    /** A line of the given half-width, as a quad along its axis, in both windings like {@link #quad}. */
    private static void segment(PoseStack pose, MultiBufferSource buffers, float x0, float y0, float x1, float y1, float z, int argb, float half) {
        float dx = x1 - x0, dy = y1 - y0, length = (float) Math.sqrt(dx * dx + dy * dy);

        // A zero-length segment returns early, because the side vector divides by the length.
        if (length <= 0) {
            return;
        }

        // The side vector is scaled to half, so the drawn band is twice half wide, centred on the
        // line.
        float nx = -dy / length * half, ny = dx / length * half;
        VertexConsumer out = buffers.m_6299_(RenderType.m_269058_());
        Matrix4f m = pose.m_85850_().m_252922_();

        vertex(out, m, x0 + nx, y0 + ny, z, argb);
        vertex(out, m, x0 - nx, y0 - ny, z, argb);
        vertex(out, m, x1 - nx, y1 - ny, z, argb);
        vertex(out, m, x1 + nx, y1 + ny, z, argb);

        vertex(out, m, x0 + nx, y0 + ny, z, argb);
        vertex(out, m, x1 + nx, y1 + ny, z, argb);
        vertex(out, m, x1 - nx, y1 - ny, z, argb);
        vertex(out, m, x0 - nx, y0 - ny, z, argb);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, float x, float y, float z, int argb) {
        // Channels are unpacked from ARGB into red, green, blue and alpha; the unsigned shift
        // takes the top byte as alpha.
        out.m_252986_(m, x, y, z).m_6122_((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, (argb >>> 24) & 0xff).m_85969_(LIGHT).m_5752_();
    }

    /** Two thirds of each colour channel, keeping the alpha: darker without changing the hue. */
    private static int darker(int argb) {
        // Example: 0xff3c8cf0 becomes 0xff285da0, with 60 to 40, 140 to 93 and 240 to 160, since
        // integer division rounds down.
        int r = ((argb >> 16) & 0xff) * 2 / 3, g = ((argb >> 8) & 0xff) * 2 / 3, b = (argb & 0xff) * 2 / 3;

        return (argb & 0xff000000) | (r << 16) | (g << 8) | b;
    }
}
