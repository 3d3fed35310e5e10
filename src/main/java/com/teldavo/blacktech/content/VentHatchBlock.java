/*
 * Adds an openable hatch to the vent segment block: SWUNG records open or closed, and POWERED
 * records the last redstone level seen. When VentRules.hatchPasses accepts the open state, the
 * shape becomes a tube of four walls around the FACING axis; otherwise the parent shape is used,
 * for collision too. A non-sneaking click or a change in redstone calls swing, which stores the
 * state with neighbour updates, plays a sound and, when VentRules.lowersLadder allows, lays rungs
 * under the hatch; the block entity animates the panel on the client.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 可开合的检修口：SWUNG 态下只剩与 {@link VentSegmentBlock#FACING} 轴向不同的四面壁（{@link #SIDES}），人能穿过或攀爬；
 * 关着时用父类的形状。手点（非潜行）或红石信号切换开合，开时按朝向可能向下放检修梯。
 */
public class VentHatchBlock extends VentSegmentBlock {
    public static final BooleanProperty SWUNG = BooleanProperty.m_61465_("swung");
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    /** 壁厚与整格边长（像素）。 */
    private static final int W = 2, F = 16;
    /**
     * Built once and indexed by m_122411_ of FACING, in the same order as the wall table in sides.
     */
    private static final VoxelShape[] SIDES = sides();
    private final int grade;

    public VentHatchBlock(BlockBehaviour.Properties properties, int grade) {
        super(ImmortalBlocks.guarded(properties, grade));
        this.grade = VentRules.grade(grade);
        m_49959_(m_49966_().m_61124_(SWUNG, false).m_61124_(POWERED, false));
    }

    public int grade() { return grade; }

    /**
     * Each direction gets the union, built up from an empty shape, of the walls whose axis differs
     * from its own: FACING NORTH (axis Z) joins the DOWN, UP, WEST and EAST walls and leaves the
     * north and south faces open.
     */
    private static VoxelShape[] sides() {
        VoxelShape[] wall = {
            Block.m_49796_(0, 0, 0, F, W, F),        // DOWN
            Block.m_49796_(0, F - W, 0, F, F, F),    // UP
            Block.m_49796_(0, 0, 0, F, F, W),        // NORTH
            Block.m_49796_(0, 0, F - W, F, F, F),    // SOUTH
            Block.m_49796_(0, 0, 0, W, F, F),        // WEST
            Block.m_49796_(F - W, 0, 0, F, F, F)     // EAST
        };
        VoxelShape[] out = new VoxelShape[6];
        for (Direction dir : Direction.values()) {
            VoxelShape shape = Shapes.m_83040_();
            for (Direction side : Direction.values()) {
                if (side.m_122434_() != dir.m_122434_()) shape = Shapes.m_83110_(shape, wall[side.m_122411_()]);
            }
            out[dir.m_122411_()] = shape;
        }
        return out;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super first keeps the parent's properties, FACING among them, in the state
        // definition alongside SWUNG and POWERED.
        super.m_7926_(builder);
        builder.m_61104_(SWUNG, POWERED);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        /// 放下时有红石信号就直接开着。
        boolean powered = context.m_43725_().m_276867_(context.m_8083_());
        BlockState state = super.m_5573_(context);
        // A null from the parent falls back to the default state. A powered placement starts open
        // with POWERED already true, so the next neighbour update sees no change and does not
        // toggle the hatch.
        return (state == null ? m_49966_() : state)
            .m_61124_(POWERED, powered).m_61124_(SWUNG, powered);
    }

    public static boolean swung(BlockState state) {
        // The property check returns false for a state that lacks SWUNG instead of reading a
        // property that is not there.
        return state.m_61138_(SWUNG) && state.m_61143_(SWUNG);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (!VentRules.hatchPasses(swung(state))) return super.m_5940_(state, level, pos, context);
        return SIDES[state.m_61143_(FACING).m_122411_()];
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision reuses the shape above, so an open hatch blocks movement only at its walls.
        return m_5940_(state, level, pos, context);
    }

    @Override
    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) {
        return entity instanceof Player
            && VentRules.hatchClimbed(state.m_61143_(FACING).m_122411_(), swung(state));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player.m_36341_()) return super.m_6227_(state, level, pos, player, hand, hit);
        // The client only reports success; the server flips SWUNG and returns CONSUME.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        swing(level, pos, state, !swung(state), player);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        super.m_6861_(state, level, pos, block, from, moving);
        if (level.m_5776_()) return;
        boolean powered = level.m_276867_(pos);
        boolean was = state.m_61143_(POWERED);
        // Only a change in the redstone level acts; a steady signal leaves both the hatch and its
        // stored state alone.
        if (powered == was) return;
        BlockState held = state.m_61124_(POWERED, powered);
        boolean open = VentRules.poweredOpen(was, powered, swung(state));
        // held already carries the new POWERED, so both branches save it; without a swing it is
        // written with flag 2, which syncs clients without notifying neighbours.
        if (open != swung(state)) swing(level, pos, held, open, null);
        else level.m_7731_(pos, held, 2);
    }

    void swing(Level level, BlockPos pos, BlockState state, boolean open, Player by) {
        BlockState next = state.m_61124_(SWUNG, open);
        /// 标志 3：通知邻居并同步客户端。
        level.m_7731_(pos, next, 3);
        level.m_5594_(null, pos, open ? SoundEvents.f_12012_ : SoundEvents.f_12011_,
            SoundSource.BLOCKS, 1.0F, 1.0F);
        // Closing also writes with flag 3, which lets the rungs below drop, because the ladder
        // block rechecks its support when the cell above it changes.
        if (VentRules.lowersLadder(next.m_61143_(FACING).m_122411_(), open)) lowerLadder(level, pos);
    }

    /// 往下检查 10 格是否已加载、在建筑高度内且是空气，由 VentRules 定下放几格梯子，从口下一格往下铺。
    static void lowerLadder(Level level, BlockPos pos) {
        boolean[] clear = new boolean[10];
        for (int i = 0; i < clear.length; i++) {
            // Index i tests the cell i + 1 below the hatch, so clear[0] is the cell directly under
            // it.
            BlockPos air = pos.m_6625_(i + 1);
            clear[i] = level.m_46749_(air) && !level.m_151570_(air) && level.m_8055_(air).m_60795_();
        }
        int rungs = VentRules.ladderRungs(clear);
        BlockState ladder = BlackTechVents.HATCH_LADDER.get().m_49966_();
        // Rungs go in from the cell under the hatch downward, each written with flag 3, and
        // replace whatever is there without a further check.
        for (int i = 0; i < rungs; i++) level.m_7731_(pos.m_6625_(i + 1), ladder, 3);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new VentHatchBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The server uses the shared ticker from BlackTechVents; the client ticker only advances
        // the swing animation of hatch entities.
        if (!level.m_5776_()) return BlackTechVents.ticker(level);
        return (lvl, pos, st, entity) -> {
            if (entity instanceof VentHatchBlockEntity vent) vent.clientTick();
        };
    }
}
