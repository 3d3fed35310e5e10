/*
 * Defines the screen block: its facing property, its thin-panel or full-cube shape, and the hooks
 * that keep joined screen walls up to date. A screen that changes FACING or becomes another block
 * passes its old state and turn to ScreenJoin.after, so the walls it used to stand in are
 * rejoined. Every call to m_6807_ that passes the side check also schedules this block at its
 * position, and m_213897_ then joins the wall the screen now stands in through ScreenJoin.around.
 * Clicks always act on the lead screen of a joined group, and led_screen blocks give a redstone
 * level read from the block entity. kind, grade and full are set once in the constructor and
 * shared by every state of the block.
 */
package com.teldavo.blacktech.content;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

/**
 * A screen — a thin panel that mounts on any face, or a full block.
 *
 * <p>The kind decides what the screen does; the block entity holds its state and
 * how it is joined to the screens beside it.
 */
public class ScreenBlock extends Block implements EntityBlock, Camo.Wears {

    /**
     * FACING is the only state property, and both SHAPES and the joining code in ScreenJoin key
     * off it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    /** How thick the panel is, in px (1/8 of a block). */
    public static final int THICKNESS = 2;

    /** A whole block, in px. */
    public static final int WHOLE = 16;

    /**
     * Built once when the class loads; it only holds panel shapes, because a full screen never
     * looks it up.
     */
    private static final Map<Direction, VoxelShape> SHAPES = shapes();

    /**
     * Compared by string equality below: "inventory_screen" can open the store menu on click and
     * "led_screen" turns on redstone output, while any other value gets neither.
     */
    private final String kind;
    /**
     * Stored clamped by MachineGrades.Rules.clamp, so it can differ from the grade passed to the
     * constructor.
     */
    private final int grade;
    /** Full-size: the whole block, not a thin panel. */
    private final boolean full;

    public ScreenBlock(BlockBehaviour.Properties properties, String kind, int grade) {
        this(properties, kind, grade, false);
    }

    public ScreenBlock(BlockBehaviour.Properties properties, String kind, int grade, boolean full) {
        // ImmortalBlocks.guarded receives the raw grade, because the super call must come before
        // this.grade can be set.
        super(ImmortalBlocks.guarded(properties, grade));
        this.kind = kind;
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
        this.full = full;
        // NORTH is only the default; m_5573_ picks the real facing when the block is placed.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    /**
     * Each panel lies flush against the side of its cell opposite its facing; for example, NORTH
     * spans z from WHOLE - t = 14 up to 16, and UP spans y from 0 to 2.
     */
    private static Map<Direction, VoxelShape> shapes() {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        double t = THICKNESS;
        out.put(Direction.NORTH, Block.m_49796_(0, 0, WHOLE - t, WHOLE, WHOLE, WHOLE));
        out.put(Direction.SOUTH, Block.m_49796_(0, 0, 0, WHOLE, WHOLE, t));
        out.put(Direction.EAST, Block.m_49796_(0, 0, 0, t, WHOLE, WHOLE));
        out.put(Direction.WEST, Block.m_49796_(WHOLE - t, 0, 0, WHOLE, WHOLE, WHOLE));
        out.put(Direction.UP, Block.m_49796_(0, 0, 0, WHOLE, t, WHOLE));
        out.put(Direction.DOWN, Block.m_49796_(0, WHOLE - t, 0, WHOLE, WHOLE, WHOLE));
        return out;
    }

    public String kind() {
        return kind;
    }

    public int grade() {
        return grade;
    }

    public boolean full() {
        return full;
    }

    /** How deep the screen is, in px. */
    public int depth() {
        // 16 for a full screen and 2 for a panel.
        return full ? WHOLE : THICKNESS;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    /** A full screen faces the placer; a panel faces out of the clicked face. */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // A full screen and a panel take their facing from different context values, so the same
        // click can face them differently.
        Direction facing = full ? context.m_7820_().m_122424_() : context.m_43719_();
        return m_49966_().m_61124_(FACING, facing);
    }

    /** The screen's turn follows the way the placer faces. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity player, ItemStack stack) {
        super.m_6402_(level, pos, state, player, stack);
        // The turn is set only when a placer exists and the block entity is a ScreenBlockEntity;
        // otherwise the entity keeps whatever turn it already holds.
        if (player != null && level.m_7702_(pos) instanceof ScreenBlockEntity screen) {
            screen.turn(player.m_6350_());
        }
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState was, boolean moving) {
        super.m_6807_(state, level, pos, was, moving);
        // All join work needs a ServerLevel, so nothing is done when level.m_5776_() is true.
        if (level.m_5776_()) {
            return;
        }
        // A change to this same block with a new FACING takes the screen out of its old wall, so
        // that wall is rejoined from the old state and the entity's current turn; the new wall is
        // left to the scheduled call below.
        if (was.m_60734_() == this && was.m_61143_(FACING) != state.m_61143_(FACING)
                && level instanceof ServerLevel server && level.m_7702_(pos) instanceof ScreenBlockEntity screen) {
            ScreenJoin.after(server, pos, was, screen.turn());
        }
        // The delay of 1 means the join of the wall the screen now stands in is done later by
        // m_213897_, not here.
        level.m_186460_(pos, this, 1);
    }

    /** Rejoins the wall this screen stands in. */
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        ScreenJoin.around(level, pos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        // Read the turn before the block entity goes away.
        Direction turn = level.m_7702_(pos) instanceof ScreenBlockEntity s ? s.turn() : Direction.NORTH;
        // The turn has to be read before this call, since the block entity is gone after it; NORTH
        // is used when none is found, and it only matters for floor and ceiling screens.
        super.m_6810_(state, level, pos, now, moving);
        // Changes to the same block, such as a new facing, are skipped here because m_6807_
        // already handles them, so the old wall is not rejoined twice.
        if (level instanceof ServerLevel server && now.m_60734_() != this) {
            ScreenJoin.after(server, pos, state, turn);
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // SHAPES has an entry for every direction, so the panel lookup never returns null.
        return full ? Shapes.m_83144_() : SHAPES.get(state.m_61143_(FACING));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation and mirroring change only FACING; the turn stored on the block entity is not
        // touched by either method.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Every state gets a ScreenBlockEntity; the other methods still check with instanceof and
        // skip quietly when none is found.
        return new ScreenBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is given where level.m_5776_() is true; the returned lambda calls serverTick
        // only when both the entity and level casts succeed.
        if (level.m_5776_()) {
            return null;
        }
        return (lvl, pos, st, be) -> {
            if (be instanceof ScreenBlockEntity s && lvl instanceof ServerLevel server) {
                s.serverTick(server);
            }
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof ScreenBlockEntity clicked && player instanceof ServerPlayer serverPlayer) {
            // Clicking any tile of a joined group acts on lead(), so the whole group opens one
            // menu and one store.
            ScreenBlockEntity screen = clicked.lead();
            // The store menu is tried only for inventory screens when player.m_36341_() is false;
            // if ScreenStoreMenu.open returns false, the normal screen menu opens instead.
            if ("inventory_screen".equals(kind) && !player.m_36341_() && ScreenStoreMenu.open(serverPlayer, screen)) {
                return InteractionResult.CONSUME;
            }
            screen.m_155713_(player.m_20148_());
            // The lead's position is the extra open data, which ScreenMenu's client constructor
            // reads back with m_130135_.
            NetworkHooks.openScreen(serverPlayer, screen, screen.m_58899_());
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    // ---- redstone -----------------------------------------------------------

    @Override
    public boolean m_7899_(BlockState state) {
        // Only led_screen reports itself as a signal source, which matches m_6378_ returning 0 for
        // every other kind.
        return "led_screen".equals(kind);
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        if (!"led_screen".equals(kind)) {
            return 0;
        }
        // The direction is ignored, so every side gets the same level: ScreenRules.ledSignal of
        // the entity's signalLed(), or 0 when no screen entity is present.
        return level.m_7702_(pos) instanceof ScreenBlockEntity screen
            ? ScreenRules.ledSignal(screen.signalLed()) : 0;
    }
}
