/*
 * Wraps a camouflage block's baked model so that, going by the look carried in the model data, the
 * block draws nothing, another block's model, its own quads retinted with a paint colour, or its
 * own quads unchanged. getRenderTypes and getQuads must agree. The render types include the
 * translucent layer whenever a showing piece is burnt, and on that pass getQuads adds the scorch
 * quads, returning the piece's own quads there only when its own layers include translucent. The
 * nested Scorch class bakes an enlarged box around the block shape, covered in one sprite, and
 * caches it per shape bounds until the sprite instance changes.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.Camo;
import com.teldavo.blacktech.content.CamoRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;

/**
 * A camouflaged block's model: the game's own, with the model it <em>looks like</em> in
 * place of its texture.
 */
public class CamoModel extends BakedModelWrapper<BakedModel> {

    /**
     * Wrapped by CamoClient.onWrapCamoModels for every camo block state; the wrapped model answers
     * every case that the look does not change.
     */
    public CamoModel(final BakedModel original) {
        super(original);
    }

    /**
     * The worn block state's model, looked up again through Minecraft.m_91087_() on every call; no
     * result is kept here.
     */
    private static BakedModel worn(final Camo.Look look) {
        return Minecraft.m_91087_().m_91289_().m_110910_(look.worn());
    }

    /** The burnt overlay, on the translucent pass only, and only for a piece that is showing.
     *  A hidden piece shows nothing — not its scorch either. */
    @Override
    public List<BakedQuad> getQuads(final BlockState state, final Direction side,
            final RandomSource rand, final ModelData data, final RenderType type) {
        // A null type, any pass other than translucent, an unburnt piece or a hidden one goes
        // straight to drawn, so the scorch is only added where getRenderTypes asked for the
        // translucent layer.
        if (type == null || type != RenderType.m_110466_() || !Camo.burnt(data)
                || Camo.hidden(data)) {
            return drawn(state, side, rand, data, type);
        }
        // The piece's own quads belong to this pass only when its own layers include it.
        final List<BakedQuad> own = this.ownTypes(state, rand, data).contains(type)
            ? drawn(state, side, rand, data, type) : List.of();
        // The scorch quads culled with this side, or the unculled ones when side is null.
        final List<BakedQuad> scorch = Scorch.quads(state, side);
        // An empty shape has no scorch, and the own quads go back as they are, without copying.
        if (scorch.isEmpty()) {
            return own;
        }
        // own and scorch may both be unmodifiable (List.of, or the List.copyOf lists from Scorch),
        // so they are merged into a new list.
        final List<BakedQuad> out = new ArrayList<>(own.size() + scorch.size());
        out.addAll(own);
        out.addAll(scorch);
        return out;
    }

    /** The piece a block is dressed in, whatever pass is asking for it. */
    private List<BakedQuad> drawn(final BlockState state, final Direction side,
            final RandomSource rand, final ModelData data, final RenderType type) {
        // CamoRules.drawn reduces the hidden, wears and painted flags to a case number handled
        // below; which combination gives which case is decided there.
        final Camo.Look look = Camo.look(data);
        return switch (CamoRules.drawn(Camo.hidden(data), look.wears(), look.painted())) {
            // Nothing is drawn.
            case 1 -> List.of();
            // Asks the worn block's model for the worn state's quads on the same side and pass,
            // with empty model data rather than this block's.
            case 2 -> worn(look).getQuads(look.worn(), side, rand, ModelData.EMPTY, type);
            // The block's own faces, retinted with its paint.
            case 3 -> painted(super.getQuads(state, side, rand, data, type));
            // Any other case number falls through to the wrapped model unchanged.
            default -> super.getQuads(state, side, rand, data, type);
        };
    }

    /**
     * The piece's own layers, plus the translucent layer while a showing piece is burnt, so
     * the scorch overlay gets drawn.
     */
    @Override
    public ChunkRenderTypeSet getRenderTypes(final BlockState state, final RandomSource rand,
            final ModelData data) {
        // The translucent layer is added on top of the own layers rather than replacing them, so
        // the piece still draws in its usual passes.
        final ChunkRenderTypeSet own = this.ownTypes(state, rand, data);
        if (Camo.burnt(data) && !Camo.hidden(data)) {
            return ChunkRenderTypeSet.union(own,
                ChunkRenderTypeSet.of(RenderType.m_110466_()));
        }
        return own;
    }

    /**
     * The layers the piece itself is drawn in: the worn block's when a showing piece wears
     * one, otherwise the wrapped model's.
     */
    private ChunkRenderTypeSet ownTypes(final BlockState state, final RandomSource rand,
            final ModelData data) {
        // A hidden piece keeps the wrapped model's layers even when it wears a block.
        final Camo.Look look = Camo.look(data);
        if (!Camo.hidden(data) && look.wears()) {
            return worn(look).getRenderTypes(look.worn(), rand, ModelData.EMPTY);
        }
        return super.getRenderTypes(state, rand, data);
    }

    /**
     * Breaking particles: a block wearing another one crumbles as the worn block.
     */
    @Override
    public net.minecraft.client.renderer.texture.TextureAtlasSprite getParticleIcon(
            final ModelData data) {
        // Only wears() is checked here, so a hidden piece that wears a block still gives that
        // block's particles.
        final Camo.Look look = Camo.look(data);
        if (look.wears()) {
            return worn(look).getParticleIcon(ModelData.EMPTY);
        }
        return super.getParticleIcon(data);
    }

    /** The quads retinted with the paint tint index. */
    private static List<BakedQuad> painted(final List<BakedQuad> own) {
        // Each quad is rebuilt from its own parts with only the tint index set to 1000, which
        // CamoClient.colour answers with the paint colour.
        final java.util.List<BakedQuad> out = new ArrayList<>(own.size());
        for (final BakedQuad quad : own) {
            out.add(new BakedQuad(quad.m_111303_(), 1000, quad.m_111306_(),
                quad.m_173410_(), quad.m_111307_(), quad.hasAmbientOcclusion()));
        }
        return out;
    }

    /**
     * The burnt overlay: a box slightly larger than the block shape's bounds, covered in the
     * burnt-out sprite.
     */
    private static final class Scorch {

        /**
         * The sprite name looked up in quads and passed to the face bakery for every scorch face.
         */
        private static final net.minecraft.resources.ResourceLocation PICTURE
            = new net.minecraft.resources.ResourceLocation("teldavo_black_tech", "block/burnt_out");

        /** How far out the scorch stands from the shape, in model pixels. */
        private static final float OUT = 0.08F;

        /** Index of the quads that are not culled with any side. */
        private static final int INSIDE = 6;

        /** The sprite the quads were made for; a resource reload hands back a new instance
         *  and the cache below must follow it. */
        private static volatile net.minecraft.client.renderer.texture.TextureAtlasSprite madeFor;

        /** Baked quads per shape bounds, one list per side plus the unculled ones. */
        private static final Map<AABB, List<List<BakedQuad>>> MADE = new ConcurrentHashMap<>();

        static List<BakedQuad> quads(final BlockState state, final Direction side) {
            // Looked up on every call, so a reloaded sprite is noticed on the next draw.
            final net.minecraft.client.renderer.texture.TextureAtlasSprite sprite
                = Minecraft.m_91087_().m_91258_(
                    net.minecraft.world.inventory.InventoryMenu.f_39692_).apply(PICTURE);
            if (sprite != madeFor) {
                MADE.clear();
                madeFor = sprite;
            }
            // Taken from an empty getter at the origin, so the shape depends on the state alone
            // and the cached quads fit any position.
            final VoxelShape shape = state.m_60808_(
                net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                net.minecraft.core.BlockPos.f_121853_);
            if (shape.m_83281_()) {
                return List.of();
            }
            // Baked once per bounds; a bottom slab, (0,0,0) to (1,0.5,1), has its top face in the
            // INSIDE list because it lies off the boundary.
            return MADE.computeIfAbsent(shape.m_83215_(), box -> bake(box, sprite))
                .get(side == null ? INSIDE : side.m_122411_());
        }

        /** Bakes the six faces of the enlarged box, each kept under the side it is culled
         *  with, or under {@link #INSIDE} when it does not lie on the block's boundary. */
        private static List<List<BakedQuad>> bake(final AABB box,
                final net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
            final net.minecraft.client.renderer.block.model.FaceBakery bakery
                = new net.minecraft.client.renderer.block.model.FaceBakery();
            final List<List<BakedQuad>> faces = new ArrayList<>();
            // Seven lists: 0 to 5 filled through each face's m_122411_, and 6 for faces off the
            // boundary.
            for (int i = 0; i <= INSIDE; i++) {
                faces.add(new ArrayList<>());
            }
            // Block units times 16 give model pixels; a slab's top at 0.5 becomes 8 + OUT = 8.08.
            final org.joml.Vector3f from = new org.joml.Vector3f(
                (float) box.f_82288_ * 16.0F - OUT,
                (float) box.f_82289_ * 16.0F - OUT,
                (float) box.f_82290_ * 16.0F - OUT);
            final org.joml.Vector3f to = new org.joml.Vector3f(
                (float) box.f_82291_ * 16.0F + OUT,
                (float) box.f_82292_ * 16.0F + OUT,
                (float) box.f_82293_ * 16.0F + OUT);
            for (final Direction face : Direction.values()) {
                // A face lying on the block's boundary is culled with that side.
                final boolean edge = switch (face) {
                    // Edges are tested on the box before it is enlarged, so OUT never stops a face
                    // from being culled.
                    case DOWN -> box.f_82289_ <= 0.0;
                    case UP -> box.f_82292_ >= 1.0;
                    case NORTH -> box.f_82290_ <= 0.0;
                    case SOUTH -> box.f_82293_ >= 1.0;
                    case WEST -> box.f_82288_ <= 0.0;
                    case EAST -> box.f_82291_ >= 1.0;
                };
                // The UV covers the whole sprite.
                final net.minecraft.client.renderer.block.model.BlockElementFace element
                    = new net.minecraft.client.renderer.block.model.BlockElementFace(
                        edge ? face : null, -1, "#scorch",
                        new net.minecraft.client.renderer.block.model.BlockFaceUV(
                            new float[] { 0.0F, 0.0F, 16.0F, 16.0F }, 0));
                // Baked with no extra rotation and with shading on, then filed under its side's
                // list or under INSIDE.
                faces.get(edge ? face.m_122411_() : INSIDE).add(
                    bakery.m_111600_(from, to, element, sprite, face,
                        net.minecraft.client.resources.model.BlockModelRotation.X0_Y0,
                        null, true, PICTURE));
            }
            // Every list is made unmodifiable, since one cached result is handed to every caller
            // on every thread.
            final List<List<BakedQuad>> kept = new ArrayList<>();
            for (final List<BakedQuad> list : faces) {
                kept.add(List.copyOf(list));
            }
            return List.copyOf(kept);
        }
    }
}
