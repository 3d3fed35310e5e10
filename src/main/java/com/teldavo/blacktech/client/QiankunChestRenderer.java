/*
 * Renders a chest block entity as one model spanning its whole multi-block enclosure. The
 * per-frame entry skips every member but the first, picks the grade's texture sheet and a single
 * light value, and hands off to draw. draw centres a pose on the footprint, turns it to the
 * facing, and builds the body, bands, plaque, lid and latch through a Shape. Shape holds the
 * buffer, light, overlay and tile size shared by every face. Faces are tiled in cells the length
 * of the enclosure's least dimension, one 16-pixel texture region per cell, and every face reaches
 * the buffer through quad and vertex.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.BlackTechQiankun;
import com.teldavo.blacktech.content.QiankunChestBlockEntity;
import com.teldavo.blacktech.content.QiankunRules;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws a chest stretched over the whole enclosure it occupies, with a lid hinged along its back edge.
 *
 * <p>The model is built from the enclosure's real dimensions and drawn once, by the first block entity of the enclosure.
 */
public class QiankunChestRenderer implements BlockEntityRenderer<QiankunChestBlockEntity> {

    /** The texture sheet is 64x64; every UV below is in pixels of it. */
    private static final float SHEET = 64;
    // {u, v, w, h} on the sheet
    private static final float[] BODY = {0, 0, 16, 16};        // side of the lower part
    private static final float[] LID_SIDE = {16, 0, 16, 16};   // side of the lid
    private static final float[] LID_TOP = {32, 0, 16, 16};    // top
    private static final float[] BOTTOM = {48, 0, 16, 16};
    private static final float[] INSIDE = {0, 16, 16, 16};
    /**
     * Only 4 pixels tall, yet strips always map its full height onto the band width, so the band
     * texture is squeezed or stretched across and tiled along.
     */
    private static final float[] BAND = {16, 16, 16, 4};
    private static final float[] LATCH = {32, 16, 6, 7};       // front, 6 across x 7 tall as modelled
    private static final float[] PLAQUE = {38, 16, 6, 5};      // the maker's mark, on the front
    /**
     * Used for the latch's sides, top and bottom alike, each drawn once whole.
     */
    private static final float[] LATCH_SIDE = {44, 16, 4, 4};

    /** Share of the height taken by the body; the lid takes the rest. */
    private static final float BODY_SHARE = 0.625f;
    /** Inset of each face from the enclosure's border, in model pixels. */
    private static final float INSET = 1f;
    /** Width of the edge bands, in model pixels. */
    private static final float BAND_WIDTH = 2f;
    /** Separates coplanar faces: the strips and decals on a face, so the depth test never draws between them. */
    private static final float LIFT = 0.01f;

    /**
     * Nothing is kept, so one instance can serve every chest.
     */
    public QiankunChestRenderer(BlockEntityRendererProvider.Context context) {
        // the model is built in code, so nothing is taken from the context
    }

    /**
     * Draws nothing for any member but the first, or when m_58904_ is null; lightInFront reads the
     * level from it, so that null check must stay ahead of it.
     */
    @Override
    public void m_6922_(QiankunChestBlockEntity chest, float partial, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        // one body drawn across the whole enclosure, by its first member only
        if (!chest.first() || chest.m_58904_() == null) return;
        QiankunRules.Box box = chest.box();
        Direction facing = chest.facing();
        // One sheet per grade, named by BlackTechQiankun.name; every sheet must follow the 64x64
        // layout of the constants above.
        ResourceLocation sheet = new ResourceLocation("teldavo_black_tech", "textures/entity/qiankun_chest/"
                + BlackTechQiankun.name(chest.grade()) + ".png");
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110452_(sheet));
        // openness is interpolated with partial, so the lid angle is smooth between ticks.
        draw(buffer, pose, box, facing, chest.openness(partial), lightInFront(chest, box, facing), overlay);
    }

    /** Builds the whole body into one buffer. */
    static void draw(VertexConsumer buffer, PoseStack pose, QiankunRules.Box box, Direction facing,
            float openness, int light, int overlay) {
        // When the chest faces along Z, the box's x extent is the model's width; otherwise x and z
        // swap, because the model is always built facing +Z before it is turned.
        boolean across = facing.m_122434_() == Direction.Axis.Z;
        // the box sits in world coordinates, axis-aligned; the model faces +Z and is spun onto the
        // direction the chest faces
        float width = across ? box.sx() : box.sz();
        float depth = across ? box.sz() : box.sx();
        float height = box.sy();
        // One cell, the enclosure's least dimension, spans 16 model pixels. A least dimension of 2
        // gives px = 0.125, so the 1-pixel inset is 0.125 and a 2-pixel band is 0.25.
        float px = box.least() / 16f;

        pose.m_85836_();
        // Moves the origin to the middle of the footprint, measured from the pose origin, so the
        // rotation below turns the model about its own centre instead of a corner.
        pose.m_252880_(box.sx() / 2f, 0, box.sz() / 2f);
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));

        float e = INSET * px;
        float x0 = -width / 2 + e;
        float x1 = width / 2 - e;
        // The model is centred on the origin, so its bounds run from minus to plus half of each
        // extent, pulled in by the inset.
        float z0 = -depth / 2 + e;
        float z1 = depth / 2 - e;
        // With BODY_SHARE 0.625, a 2-high enclosure puts the seam at 1.25, leaving 0.75 for the
        // lid.
        float seam = height * BODY_SHARE;

        // Pitch and pixel scale are fixed here, so every face shares one tile grid.
        Shape shape = new Shape(buffer, light, overlay, box.least(), px);

        // the body: sides, bottom, and the inside seen from above
        shape.box(pose, x0, 0, z0, x1, seam, z1, BODY, BOTTOM, INSIDE, false);
        // edge bands around the body, including its foot
        shape.bands(pose, x0, 0, z0, x1, seam, z1, true);
        // the maker's mark, high on the front, just proud of it
        float plaqueTop = seam - (PLAQUE_GAP_PX * px);
        // Centred across the front, its top 3 pixels below the seam, and pushed out by LIFT so it
        // never fights the body face for depth.
        shape.decal(pose, -PLAQUE_WIDTH_PX * px / 2, plaqueTop - PLAQUE_HEIGHT_PX * px,
                PLAQUE_WIDTH_PX * px / 2, plaqueTop, z1 + LIFT * px, PLAQUE);

        // the lid swings about its back edge by the open fraction
        float degrees = QiankunRules.lidDegrees(openness);
        // A second pose entry holds the lid's rotation apart from the body. The steps shift the
        // hinge line (y = seam, z = z0) to the origin, rotate about it, then shift back, so the
        // lid pivots on its back edge.
        pose.m_85836_();
        pose.m_252880_(0, seam, z0);
        pose.m_252781_(Axis.f_252529_.m_252977_(-degrees));
        pose.m_252880_(0, -seam, -z0);

        // fromBase is true here so the lid's tiling starts at the seam and lines up with the
        // body's edge instead of being centred on the lid.
        shape.box(pose, x0, seam, z0, x1, height, z1, LID_SIDE, INSIDE, LID_TOP, true);
        // No foot ring: the lid's lower edge meets the body's top.
        shape.bands(pose, x0, seam, z0, x1, height, z1, false);

        // the clasp stands on the lid's front, proud of it
        float lx = LATCH_WIDTH_PX * px / 2;
        // Drawn under the lid's rotation so it lifts with the lid. It spans 2 pixels below the
        // seam to 5 above, 7 in all, matching the LATCH region's 7 rows.
        shape.latch(pose, -lx, seam - (LATCH_BELOW_PX * px), z1,
                lx, seam + (LATCH_ABOVE_PX * px), z1 + LATCH_DEPTH_PX * px);

        // These two calls close the two entries opened in draw, so the caller's pose is left as it
        // was.
        pose.m_85849_();
        pose.m_85849_();
    }

    /** The light of the block just in front of the enclosure's middle, sampled once for the whole chest. */
    private static int lightInFront(QiankunChestBlockEntity chest, QiankunRules.Box box, Direction facing) {
        double cx = box.x() + box.sx() / 2.0;
        double cy = box.y() + box.sy() / 2.0;
        double cz = box.z() + box.sz() / 2.0;
        // Half the depth reaches the front face, and 0.5 more lands mid-way into the next block.
        // Facing north with sz = 3 and the middle at z + 1.5, out = 2 gives z - 0.5, inside the
        // block just north.
        double out = (facing.m_122434_() == Direction.Axis.Z ? box.sz() : box.sx()) / 2.0 + 0.5;
        BlockPos front = BlockPos.m_274561_(cx + facing.m_122429_() * out, cy,
                cz + facing.m_122431_() * out);
        // One sample lights the whole model, so every face of a large chest gets the same
        // brightness.
        return LevelRenderer.m_109541_(chest.m_58904_(), front);
    }

    @Override
    public boolean m_5932_(QiankunChestBlockEntity chest) {
        // True only for the first member of an enclosure that is not a single block, the same
        // member the draw entry accepts.
        return chest.first() && !chest.box().single();
    }

    @Override
    public boolean m_142756_(QiankunChestBlockEntity chest, Vec3 camera) {
        QiankunRules.Box box = chest.box();
        // The same middle as lightInFront, so a large enclosure is judged from its centre, not
        // from its first block.
        Vec3 middle = new Vec3(box.x() + box.sx() / 2.0, box.y() + box.sy() / 2.0, box.z() + box.sz() / 2.0);
        // measured from the enclosure's middle, widened by its largest dimension
        return middle.m_82509_(camera, m_142163_() + Math.max(box.sx(), Math.max(box.sy(), box.sz())));
    }

    /**
     * Sizes in model pixels, scaled by px in draw. 6 across and 2 + 5 tall match the LATCH region;
     * the plaque's 6 by 5 matches PLAQUE, so each texel covers one model pixel.
     */
    private static final float LATCH_WIDTH_PX = 6;
    private static final float LATCH_BELOW_PX = 2;
    private static final float LATCH_ABOVE_PX = 5;
    private static final float LATCH_DEPTH_PX = 1;
    private static final float PLAQUE_WIDTH_PX = 6;
    private static final float PLAQUE_HEIGHT_PX = 5;
    private static final float PLAQUE_GAP_PX = 3;

    /**
     * Made once per draw, it carries the shared buffer, light, overlay and tile size into every
     * face, so the building methods take only geometry.
     */
    private static final class Shape {
        private final VertexConsumer buffer;
        private final int light;
        private final int overlay;
        /**
         * World length of one texture tile; a cell holds one full 16-pixel region, so at px = cell
         * / 16 a texel covers one model pixel.
         */
        private final float cell;
        private final float px;

        Shape(VertexConsumer buffer, int light, int overlay, float cell, float px) {
            this.buffer = buffer;
            this.light = light;
            this.overlay = overlay;
            this.cell = cell;
            this.px = px;
        }

        /**
         * A box tiled in cells: every face repeats its texture once per cell instead of stretching it.
         *
         * <p>{@code fromBase} starts the vertical tiling of the sides at their bottom edge instead of centring it.
         */
        void box(PoseStack pose, float x0, float y0, float z0, float x1, float y1, float z1,
                float[] side, float[] bottom, float[] top, boolean fromBase) {
            float w = x1 - x0;
            float h = y1 - y0;
            float d = z1 - z0;
            // outside
            face(pose, x0, y0, z1,  1,0,0,  0,1,0, w, h, side, fromBase,  0,  0,  1); // south
            face(pose, x1, y0, z0, -1,0,0,  0,1,0, w, h, side, fromBase,  0,  0, -1); // north
            face(pose, x1, y0, z1,  0,0,-1, 0,1,0, d, h, side, fromBase,  1,  0,  0); // east
            face(pose, x0, y0, z0,  0,0, 1, 0,1,0, d, h, side, fromBase, -1,  0,  0); // west
            // The up face steps v toward -Z from the front edge, so its picture's bottom lies at
            // the front; top and bottom always centre their tiling.
            face(pose, x0, y1, z1,  1,0,0,  0,0,-1, w, d, top, false,  0,  1,  0);    // up
            face(pose, x0, y0, z0,  1,0,0,  0,0, 1, w, d, bottom, false,  0, -1,  0); // down
        }

        /**
         * The bands along the edges of a box, just proud of its faces; {@code base} adds the ring along its foot.
         */
        void bands(PoseStack pose, float x0, float y0, float z0, float x1, float y1, float z1, boolean base) {
            // never wider than half of the box in any direction
            float b = Math.min(BAND_WIDTH * px, Math.min((y1 - y0) / 2, Math.min((x1 - x0) / 2, (z1 - z0) / 2)));
            // Strips sit this far outside the faces so they never share a plane with them.
            float l = LIFT * px;
            float w = x1 - x0;
            float d = z1 - z0;
            float h = y1 - y0;
            if (base) {
                // The foot ring: one strip along the bottom of each side, each lifted outward
                // along its own normal.
                strip(pose, x0, y0, z1 + l,  1,0,0,  0,1,0, w, b,  0, 0,  1);
                strip(pose, x1, y0, z0 - l, -1,0,0,  0,1,0, w, b,  0, 0, -1);
                strip(pose, x1 + l, y0, z1,  0,0,-1, 0,1,0, d, b,  1, 0,  0);
                strip(pose, x0 - l, y0, z0,  0,0, 1, 0,1,0, d, b, -1, 0,  0);
            }
            // front
            strip(pose, x0, y1 - b, z1 + l,  1,0,0,  0,1,0, w, b, 0, 0, 1);
            // Vertical strips use u = +Y and v = -X, so the left one, starting at x0 + b, covers
            // x0 to x0 + b, and the right one covers x1 - b to x1.
            strip(pose, x0 + b, y0, z1 + l,  0,1,0, -1,0,0, h, b, 0, 0, 1);
            strip(pose, x1, y0, z1 + l,      0,1,0, -1,0,0, h, b, 0, 0, 1);
            // back
            strip(pose, x1, y1 - b, z0 - l, -1,0,0,  0,1,0, w, b, 0, 0, -1);
            // On the back, v runs +X, so starting at x1 - b covers the right corner and starting
            // at x0 covers x0 to x0 + b.
            strip(pose, x1 - b, y0, z0 - l,  0,1,0,  1,0,0, h, b, 0, 0, -1);
            strip(pose, x0, y0, z0 - l,      0,1,0,  1,0,0, h, b, 0, 0, -1);
            // east
            strip(pose, x1 + l, y1 - b, z1,  0,0,-1, 0,1,0, d, b, 1, 0, 0);
            strip(pose, x1 + l, y0, z0,      0,1,0,  0,0,1, h, b, 1, 0, 0);
            // The east edges run along Z; starting at z0 and at z1 - b puts them on the back and
            // front corners.
            strip(pose, x1 + l, y0, z1 - b,  0,1,0,  0,0,1, h, b, 1, 0, 0);
            // west
            strip(pose, x0 - l, y1 - b, z0,  0,0,1,  0,1,0,  d, b, -1, 0, 0);
            strip(pose, x0 - l, y0, z1,      0,1,0,  0,0,-1, h, b, -1, 0, 0);
            // West mirrors east: v runs -Z, so starting at z1 and at z0 + b covers the front and
            // back corners.
            strip(pose, x0 - l, y0, z0 + b,  0,1,0,  0,0,-1, h, b, -1, 0, 0);
            // top
            strip(pose, x0, y1 + l, z1,      1,0,0,  0,0,-1, w, b, 0, 1, 0);
            // Two strips along X at the front and back edges of the top, then two along Z at the
            // left and right.
            strip(pose, x0, y1 + l, z0 + b,  1,0,0,  0,0,-1, w, b, 0, 1, 0);
            strip(pose, x0 + b, y1 + l, z1,  0,0,-1, -1,0,0, d, b, 0, 1, 0);
            strip(pose, x1, y1 + l, z1,      0,0,-1, -1,0,0, d, b, 0, 1, 0);
        }

        /** The clasp: a small box without a back, each face its whole texture once. */
        void latch(PoseStack pose, float x0, float y0, float z0, float x1, float y1, float z1) {
            // Built between z0 on the lid's front and z1 in front of it; no back face at z0, where
            // it stands against the lid.
            float w = x1 - x0;
            float h = y1 - y0;
            float d = z1 - z0;
            whole(pose, x0, y0, z1, 1,0,0, 0,1,0,  w, h, LATCH, 0, 0, 1);
            whole(pose, x1, y0, z1, 0,0,-1, 0,1,0, d, h, LATCH_SIDE, 1, 0, 0);
            whole(pose, x0, y0, z0, 0,0,1, 0,1,0,  d, h, LATCH_SIDE, -1, 0, 0);
            whole(pose, x0, y1, z1, 1,0,0, 0,0,-1, w, d, LATCH_SIDE, 0, 1, 0);
            whole(pose, x0, y0, z0, 1,0,0, 0,0,1,  w, d, LATCH_SIDE, 0, -1, 0);
        }

        /** A flat picture facing +Z at depth {@code z}. */
        void decal(PoseStack pose, float x0, float y0, float x1, float y1, float z, float[] part) {
            // Uses whole, not face, so the picture is drawn once at any chest size instead of
            // being tiled.
            whole(pose, x0, y0, z, 1,0,0, 0,1,0, x1 - x0, y1 - y0, part, 0, 0, 1);
        }

        /**
         * A face {@code w × h} with width along {@code (ux,uy,uz)} and height along {@code (vx,vy,vz)}, tiled with
         * {@code part} at the cell's pitch; tiles are centred on the face, and clipped where they pass its edges.
         */
        private void face(PoseStack pose, float ox, float oy, float oz, float ux, float uy, float uz,
                float vx, float vy, float vz, float w, float h, float[] part, boolean fromBase,
                float nx, float ny, float nz) {
            // Centres the tiling: a face 3 long with cell 2 has span 4, so a0 = -0.5. The tiles
            // are a = -0.5, clipped to 0 to 1.5 with U from the region's 25% to 100%, and a = 1.5,
            // covering 1.5 to 3 with U from 0% to 75%.
            float a0 = -(span(w) - w) / 2;
            float b0 = fromBase ? 0 : -(span(h) - h) / 2;
            // The 0.0001 margins keep float error from adding a sliver of a tile at the far edge
            // or dropping a whole tile at an exact fit.
            for (float a = a0; a < w - 0.0001f; a += cell) {
                float ca = Math.max(0, a);                    // clip the tile to the face
                float cw = Math.min(w, a + cell) - ca;
                if (cw <= 0.0001f) continue;
                // U is the clipped part's share of the tile, so a cut tile shows the matching
                // slice of the texture rather than a squeezed whole.
                float u0 = part[0] + part[2] * ((ca - a) / cell);
                float u1 = part[0] + part[2] * ((ca - a + cw) / cell);
                for (float b = b0; b < h - 0.0001f; b += cell) {
                    float cb = Math.max(0, b);
                    float ch = Math.min(h, b + cell) - cb;
                    if (ch <= 0.0001f) continue;
                    // V is flipped: the sheet's V grows downward, so the tile's bottom, at cb,
                    // maps toward the region's bottom row.
                    float vb0 = part[1] + part[3] * (1 - (cb - b) / cell);
                    float vb1 = part[1] + part[3] * (1 - (cb - b + ch) / cell);
                    // Clipped position and size go to quad; the cut-off part of each tile is never
                    // emitted.
                    quad(pose, ox + ux * ca + vx * cb, oy + uy * ca + vy * cb, oz + uz * ca + vz * cb,
                            ux, uy, uz, vx, vy, vz, cw, ch, u0, vb0, u1, vb1, nx, ny, nz);
                }
            }
        }

        /** The length of the least number of whole cells that covers {@code length}. */
        private float span(float length) {
            // For length 3 and cell 2, ceil(1.5 - 0.0001) = 2 cells, so 4. The small subtraction
            // keeps an exact 4 from rounding up to 6.
            return (float) Math.ceil(length / cell - 0.0001f) * cell;
        }

        /**
         * A band strip tiled along its length at the cell's pitch; every tile uses the band texture's full height.
         */
        private void strip(PoseStack pose, float ox, float oy, float oz, float ux, float uy, float uz,
                float vx, float vy, float vz, float length, float across, float nx, float ny, float nz) {
            // Unlike face, tiling starts at 0 and only the last tile is cut, its U shortened in
            // proportion.
            for (float a = 0; a < length - 0.0001f; a += cell) {
                float a1 = Math.min(length, a + cell);
                float u0 = BAND[0], vb = BAND[1] + BAND[3];
                float u1 = u0 + BAND[2] * ((a1 - a) / cell);
                float vt = BAND[1];
                quad(pose, ox + ux * a, oy + uy * a, oz + uz * a, ux, uy, uz, vx, vy, vz,
                        a1 - a, across, u0, vb, u1, vt, nx, ny, nz);
            }
        }

        /** A part too small to tile: the whole texture, once. */
        private void whole(PoseStack pose, float ox, float oy, float oz, float ux, float uy, float uz,
                float vx, float vy, float vz, float w, float h, float[] part, float nx, float ny, float nz) {
            // vb is the region's bottom row and vt its top, so the texture stands upright along v.
            quad(pose, ox, oy, oz, ux, uy, uz, vx, vy, vz, w, h,
                    part[0], part[1] + part[3], part[0] + part[2], part[1], nx, ny, nz);
        }

        /**
         * One planar face on the sheet.
         *
         * @param ux/uy/uz the unit direction along the face's width {@code w}
         * @param vx/vy/vz the same for the face's height {@code h}
         * @param vb       the V at the face's origin edge, {@code vt} the V at the opposite edge
         */
        private void quad(PoseStack pose, float ox, float oy, float oz, float ux, float uy, float uz,
                float vx, float vy, float vz, float w, float h, float u0, float vb, float u1, float vt,
                float nx, float ny, float nz) {
            // The matrices are read when each quad is emitted, so whatever pose entries are open
            // at the call, such as the lid's rotation, apply to it.
            com.mojang.blaze3d.vertex.PoseStack.Pose face = pose.m_85850_();
            Matrix4f matrix = face.m_252922_();
            Matrix3f normal = face.m_252943_();
            // Corners run origin, origin plus width, far corner, origin plus height, with UVs
            // (u0,vb), (u1,vb), (u1,vt), (u0,vt), one winding for every face.
            float ax = ox + ux * w;
            float ay = oy + uy * w;
            float az = oz + uz * w;
            float bx = ax + vx * h;
            float by = ay + vy * h;
            float bz = az + vz * h;
            float cx = ox + vx * h;
            float cy = oy + vy * h;
            float cz = oz + vz * h;
            vertex(matrix, normal, ox, oy, oz, u0, vb, nx, ny, nz);
            vertex(matrix, normal, ax, ay, az, u1, vb, nx, ny, nz);
            vertex(matrix, normal, bx, by, bz, u1, vt, nx, ny, nz);
            vertex(matrix, normal, cx, cy, cz, u0, vt, nx, ny, nz);
        }

        private void vertex(Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v,
                float nx, float ny, float nz) {
            // UVs are divided by SHEET, turning pixel coordinates into fractions of the 64-pixel
            // sheet; light and overlay are the same for every vertex.
            buffer.m_252986_(matrix, x, y, z)
                    .m_6122_(255, 255, 255, 255)
                    .m_7421_(u / SHEET, v / SHEET)
                    .m_86008_(overlay)
                    .m_85969_(light)
                    .m_252939_(normal, nx, ny, nz)
                    .m_5752_();
        }
    }
}
