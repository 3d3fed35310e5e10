/*
 * The block side of the fan. It carries a facing plus four flags (running, fight, open, lit),
 * which FanBlockEntity rewrites each second to show what the fan last did. It also provides a
 * hollow box shape and creates the block entity whose server-only ticker does the work. Placing a
 * fan, removing it or changing its facing tells VentLines the lines changed; flag-only state
 * changes do not. Using the fan on the server asks its block entity to report to the player, and
 * turn reverses a fan's facing from outside.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The fan: a casing between two ends that, while it runs, moves what the vent lines at those
 * ends hold. The work is done once a second by {@link FanBlockEntity} under {@link VentRules}.
 *
 * <p>What the fan did in its last second is kept in the block state, so the model can show it.
 */
public class FanBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    /** Whether the fan ran in its last second. */
    public static final BooleanProperty RUNNING = BooleanProperty.m_61465_("running");

    /** Whether a fight was found on either of the fan's lines in its last second. */
    public static final BooleanProperty FIGHT = BooleanProperty.m_61465_("fight");

    /** Whether the fan opened its line to the void in its last second. */
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;

    /** Whether the fan breathed into the room in its last second. */
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    /** Wall thickness and full size of the casing, in sixteenths: a hollow box with a wall on
     *  every face. */
    private static final int W = 2;
    private static final int F = 16;
    /**
     * The six slabs, each W thick on one face of the F-wide cube, overlap at the edges and leave a
     * 12×12×12 hollow inside. Their union is returned as the shape for every state.
     */
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(0, 0, 0, 16, W, 16),  // bottom
            Block.m_49796_(0, F - W, 0, 16, 16, 16), // top
            Block.m_49796_(0, 0, 0, 16, 16, W),  // north
            Block.m_49796_(0, 0, F - W, 16, 16, 16), // south
            Block.m_49796_(0, 0, 0, W, 16, 16),  // west
            Block.m_49796_(F - W, 0, 0, 16, 16, 16));// east

    /** The fan's grade, as {@link VentRules#grade} makes it. */
    private final int grade;

    public FanBlock(BlockBehaviour.Properties properties, int grade) {
        // The raw grade goes to ImmortalBlocks.guarded, while the field keeps whatever
        // VentRules.grade makes of it.
        super(ImmortalBlocks.guarded(properties, grade));
        this.grade = VentRules.grade(grade);
        // A new fan faces north with all four flags off until its first working second sets them.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH)
                .m_61124_(RUNNING, false).m_61124_(FIGHT, false).m_61124_(OPEN, false)
                .m_61124_(LIT, false));
    }

    public int grade() {
        return this.grade;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, RUNNING, FIGHT, OPEN, LIT);
    }

    /** Whether a face is one of the fan's two ends: its front or its back. */
    public static boolean end(BlockState state, Direction face) {
        // States of other blocks have no FACING, so they have no ends.
        if (!state.m_61138_(FACING)) return false;
        Direction front = state.m_61143_(FACING);
        return face == front || face == front.m_122424_();
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The facing is taken straight from the placement context, not reversed as in
        // FacingMachineBlock.
        return this.m_49966_().m_61124_(FACING, context.m_7820_());
    }

    /**
     * Turns the fan round to face the other way, closed and unlit, and tells the player, if
     * there is one, the new way.
     */
    public static void turn(Level level, BlockPos pos, Player player) {
        BlockState state = level.m_8055_(pos);
        // Does nothing when the block at pos is not a fan.
        if (!(state.m_60734_() instanceof FanBlock)) return;
        Direction now = state.m_61143_(FACING).m_122424_();
        // OPEN and LIT are cleared because they describe the old way round. Flag 3 updates
        // neighbours and sends the state to clients, and the facing change is one of the cases the
        // placement hook reports to VentLines.
        level.m_7731_(pos, state.m_61124_(FACING, now).m_61124_(OPEN, false).m_61124_(LIT, false), 3);
        if (player != null) {
            String ns = "sample_black_tech";
            // The new way is named by the direction's name inside a translation key, which is then
            // wrapped in the turned message.
            player.m_5661_(Component.m_237110_("message." + ns + ".vent_fan.turned",
                    Component.m_237115_("vent." + ns + ".way." + now.m_122433_())), true);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false; // mobs never path through it
    }

    /** A new fan, or one that now faces another way, changes the vent lines. */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState wasBefore, boolean moisturizing) {
        super.m_6807_(state, level, pos, wasBefore, moisturizing);
        // Only a fan appearing where another block stood, or a change of facing, rebuilds the
        // lines. The once-a-second flag updates from FanBlockEntity change neither, so they leave
        // the lines alone.
        if (!wasBefore.m_60713_(state.m_60734_())
                || wasBefore.m_61143_(FACING) != state.m_61143_(FACING)) {
            VentLines.changed(level);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState theNew, boolean moving) {
        super.m_6810_(state, level, pos, theNew, moving);
        // Replacing the fan with another state of the same block keeps the lines; only a different
        // block counts as removal.
        if (!theNew.m_60713_(state.m_60734_())) VentLines.changed(level);
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // On the client the use is reported as handled without doing anything; the server alone
        // sends the report.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof FanBlockEntity fan) fan.tell(player);
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FanBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker is given on the client. On the server it runs every tick, and serverTick
        // itself acts only once every 20 game ticks.
        return level.m_5776_() ? null : (lvl, p, s, be) -> {
            if (be instanceof FanBlockEntity fan) fan.serverTick();
        };
    }

}
