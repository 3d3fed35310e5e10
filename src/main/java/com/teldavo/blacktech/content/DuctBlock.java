/*
 * Keeps one vent duct block's six face links (WALL, JOIN or OPEN) in step with the blocks around
 * it. Placement, neighbour shape updates and neighbour changes all go through linked: it asks
 * joins about every side, and VentRules turns those answers and a laid axis into six link values.
 * The same links choose a cached shape and decide whether players can climb the duct. Placing or
 * removing a duct reports to VentLines, while the gas itself lives in DuctBlockEntity.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

/**
 * A duct of the vent system. Each of its six faces is a wall, a join or open, derived
 * from the surrounding world; its {@linkplain DuctBlockEntity block entity} holds the gas.
 */
public class DuctBlock extends Block implements EntityBlock {

    public static final EnumProperty<DuctLink> DOWN = EnumProperty.m_61587_("down", DuctLink.class);
    public static final EnumProperty<DuctLink> UP = EnumProperty.m_61587_("up", DuctLink.class);
    public static final EnumProperty<DuctLink> NORTH = EnumProperty.m_61587_("north", DuctLink.class);
    public static final EnumProperty<DuctLink> SOUTH = EnumProperty.m_61587_("south", DuctLink.class);
    public static final EnumProperty<DuctLink> WEST = EnumProperty.m_61587_("west", DuctLink.class);
    public static final EnumProperty<DuctLink> EAST = EnumProperty.m_61587_("east", DuctLink.class);
    /**
     * The index in this array is the face number used by link, WALLS, shapeOf and linked, so it
     * must stay in the order linked uses when it fills joined by each Direction's index.
     */
    public static final EnumProperty<DuctLink>[] LINKS = new EnumProperty[] {DOWN, UP, NORTH, SOUTH, WEST, EAST};

    /**
     * Shapes are in sixteenths of a block, so a wall on a high side spans F - W = 14 to 16.
     */
    private static final int W = 2; // wall thickness
    private static final int F = 16; // full block

    /** One flat wall per face — the piece a WALL face adds to the frame. */
    private static final VoxelShape[] WALLS = new VoxelShape[] {
            Block.m_49796_(0, 0, 0, 16, W, 16),
            Block.m_49796_(0, F - W, 0, 16, 16, 16),
            Block.m_49796_(0, 0, 0, 16, 16, W),
            Block.m_49796_(0, 0, F - W, 16, 16, 16),
            Block.m_49796_(0, 0, 0, W, 16, 16),
            Block.m_49796_(F - W, 0, 0, 16, 16, 16)
    };

    /** The always-present frame: the twelve edges. */
    private static final VoxelShape FRAME = Shapes.m_83124_(
            Block.m_49796_(0, 0, 0, 16, W, W),
            Block.m_49796_(0, F - W, 0, 16, 16, W),
            Block.m_49796_(0, 0, F - W, 16, W, 16),
            Block.m_49796_(0, F - W, F - W, 16, 16, 16),
            Block.m_49796_(0, 0, 0, W, 16, W),
            Block.m_49796_(F - W, 0, 0, 16, 16, W),
            Block.m_49796_(0, 0, F - W, W, 16, 16),
            Block.m_49796_(F - W, 0, F - W, 16, 16, 16),
            Block.m_49796_(0, 0, 0, W, W, 16),
            Block.m_49796_(F - W, 0, 0, 16, W, 16),
            Block.m_49796_(0, F - W, 0, W, 16, 16),
            Block.m_49796_(F - W, F - W, 0, 16, 16, 16));

    /** Cached links-combination shapes — at most 3^6 = 729 — building each on demand. */
    private static final VoxelShape[] SHAPES = new VoxelShape[729];

    /**
     * Both are passed through VentRules when stored; joins compares kind across neighbouring ducts
     * to set sameKind.
     */
    private final int kind;
    private final int grade;

    /**
     * The properties pass through ImmortalBlocks.guarded with the raw grade; every face is set to
     * WALL first, so no face of the default state is left unset.
     */
    public DuctBlock(BlockBehaviour.Properties properties, int kind, int grade) {
        super(ImmortalBlocks.guarded(properties, grade));
        this.kind = VentRules.kind(kind);
        this.grade = VentRules.grade(grade);
        BlockState def = this.f_49792_.m_61090_();
        for (EnumProperty<DuctLink> link : LINKS) {
            def = def.m_61124_(link, DuctLink.WALL);
        }
        // The default state is a north-south run.
        this.m_49959_(
                def.m_61124_(NORTH, DuctLink.OPEN).m_61124_(SOUTH, DuctLink.OPEN));
    }

    public int kind() {
        return this.kind;
    }

    public int grade() {
        return this.grade;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(DOWN, UP, NORTH, SOUTH, WEST, EAST);
    }

    // === Link state ==============================================================================

    /** The stored link on one face. */
    public static int link(BlockState state, int face) {
        // Faces out of range and states lacking the property read as WALL, so callers get a closed
        // face instead of an exception.
        if (face < 0 || face >= LINKS.length || !state.m_61138_(LINKS[face])) {
            return DuctLink.WALL.ordinal();
        }
        return state.m_61143_(LINKS[face]).ordinal();
    }

    /** The six link states, in face order. */
    public static int[] links(BlockState state) {
        int[] out = new int[6];
        for (int face = 0; face < out.length; face++) {
            out[face] = link(state, face);
        }
        return out;
    }

    /**
     * Whether this duct should open a port onto the face of {@code pos} toward
     * {@code side}: another duct, a segment with its back on the far face, a fan with an
     * end facing it, or any fluid handler on that side.
     */
    public static boolean joins(BlockGetter level, BlockPos pos, Direction side, int kind) {
        // Only the block directly on side is inspected; a segment's back and a fan's end are
        // tested against the opposite of side, because they must face back toward pos.
        BlockPos other = pos.m_121945_(side);
        BlockState there = level.m_8055_(other);
        boolean duct = there.m_60734_() instanceof DuctBlock;
        boolean sameKind = duct && ((DuctBlock) there.m_60734_()).kind() == kind;
        boolean segment = there.m_60734_() instanceof VentSegmentBlock;
        boolean segmentBack = segment && VentSegmentBlock.back(there) == side.m_122424_();
        boolean fan = there.m_60734_() instanceof FanBlock;
        boolean fanEnd = fan && FanBlock.end(there, side.m_122424_());
        boolean holdsFluid = false;
        // The capability lookup runs only for blocks that are none of the vent types, so a duct,
        // segment or fan that fails its own test never joins through a fluid handler.
        if (!duct && !segment && !fan) {
            BlockEntity be = level.m_7702_(other);
            holdsFluid = be != null
                    && be.getCapability(ForgeCapabilities.FLUID_HANDLER, side.m_122424_()).isPresent();
        }
        return VentRules.joins(duct, sameKind, segment, segmentBack, fan, fanEnd, holdsFluid);
    }

    /** This duct with its links recomputed against the surrounding world. */
    public BlockState linked(BlockState state, BlockGetter level, BlockPos pos, int laidAxis) {
        boolean[] joined = new boolean[6];
        for (Direction side : Direction.values()) {
            joined[side.m_122411_()] = joins(level, pos, side, this.kind);
        }
        // laidAxis filters the requested axis against the current links, so the result depends on
        // both.
        int[] links = VentRules.links(joined, VentRules.laidAxis(links(state), laidAxis));
        BlockState out = state;
        // DuctLink.of turns any out-of-range number from VentRules into WALL.
        for (int face = 0; face < LINKS.length; face++) {
            out = out.m_61124_(LINKS[face], DuctLink.of(links[face]));
        }
        return out;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        int axis = VentRules.axis(context.m_43719_().m_122411_());
        // North and south are reset to WALL so the default north-south run is not fed to laidAxis
        // as existing links; a fresh duct's links come only from its neighbours and the placement
        // axis.
        BlockState fresh = this.m_49966_()
                .m_61124_(NORTH, DuctLink.WALL).m_61124_(SOUTH, DuctLink.WALL);
        return linked(fresh, context.m_43725_(), context.m_8083_(), axis);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // The recomputed state is returned, not set; the offered axis is that of the changed
        // direction, filtered by the stored links.
        return linked(state, level, pos, VentRules.laidAxis(
                links(state), VentRules.axis(direction.m_122411_())));
    }

    // === Change notification =====================================================================

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block,
            BlockPos from, boolean moving) {
        super.m_6861_(state, level, pos, block, from, moving);
        if (level.m_5776_()) {
            return;
        }
        // Here the offered axis is 1 rather than one taken from a direction; the relink runs on
        // the server only.
        BlockState joined = linked(state, level, pos, VentRules.laidAxis(links(state), 1));
        // Block states are shared instances, so an identity check finds an unchanged result and
        // skips the set.
        if (joined != state) {
            level.m_7731_(pos, joined, 3);
        }
        // VentLines is told even when the links stay the same, since the neighbour itself may have
        // changed.
        VentLines.changed(level);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.m_6807_(state, level, pos, old, moved);
        // Only a new block notifies VentLines; a state change of an existing duct, such as a
        // relink, does not.
        if (!old.m_60713_(state.m_60734_())) {
            VentLines.changed(level);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // broken runs before super while the duct's block entity is still present, and only on the
        // server when the block really leaves.
        if (!next.m_60713_(state.m_60734_()) && !level.m_5776_()) {
            VentLines.broken(level, pos, state, this.kind);
        }
        super.m_6810_(state, level, pos, next, moved);
        if (!next.m_60713_(state.m_60734_())) {
            VentLines.changed(level);
        }
    }

    // === Shape ===================================================================================

    private static VoxelShape shapeOf(BlockState state) {
        // Cache index: the six links read as a base-3 number.
        int index = 0;
        // Face 0 is the lowest digit: with only north (face 2) and south (face 3) OPEN (2), index
        // is 2*9 + 2*27 = 72, and all OPEN gives the largest index, 728.
        for (int face = 5; face >= 0; face--) {
            index = index * 3 + link(state, face);
        }
        VoxelShape shape = SHAPES[index];
        // Only WALL faces add a wall; JOIN and OPEN leave just the frame edges, so entities can
        // pass through those faces.
        if (shape == null) {
            shape = FRAME;
            for (int face = 0; face < 6; face++) {
                if (link(state, face) == DuctLink.WALL.ordinal()) {
                    shape = Shapes.m_83110_(shape, WALLS[face]);
                }
            }
            SHAPES[index] = shape;
        }
        return shape;
    }

    /**
     * Collision and outline share one shape, so what can be walked through matches what is
     * outlined.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeOf(state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeOf(state);
    }

    /** Mobs never path through a duct. */
    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }

    /** Players can climb a duct whose down or up face (faces 0 and 1) is not a wall. */
    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) {
        return entity instanceof Player
                && (link(state, 0) != DuctLink.WALL.ordinal()
                || link(state, 1) != DuctLink.WALL.ordinal());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DuctBlockEntity(pos, state);
    }

    /**
     * The same BlackTechVents ticker is returned for every state and block entity type passed in.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return BlackTechVents.ticker(level);
    }
}
